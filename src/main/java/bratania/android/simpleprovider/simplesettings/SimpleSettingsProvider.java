/*
 * Stores key/value settings as text in one SQLite table behind a content provider, with typed
 * helpers that go through the ContentResolver. Writes turn any value into text with String.valueOf
 * and insert it; the unique key column with replace-on-conflict makes a second put overwrite the
 * first. Reads query the value column by key and parse it back, returning the caller's default
 * when no row exists. Each provider class gets its own database file named after the class, and
 * its URI matcher uses the authority the manifest declares for that class.
 */
package bratania.android.simpleprovider.simplesettings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUtils;
import bratania.android.simpleprovider.SimpleContract;

/**
 * Keeps key/value settings in one SQLite table. Each subclass is a provider of its own, with its
 * own database; {@link Settings} reads and writes typed values through the provider of a class.
 */
public class SimpleSettingsProvider extends ContentProvider {

    /**
     * The settings table, and the typed values kept in it.
     */
    public static final class Settings {

        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE = "value";

        private Settings() {
        }

        private static Uri getUri(Context context, Class<? extends SimpleSettingsProvider> providerClass) {
            return SimpleContract.getContentUri(context, providerClass, Settings.class);
        }

        private static void putValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                     String key, Object value) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            // Every type is stored as text, e.g. true becomes "true" and 42 becomes "42"; a value
            // must be read back with the getter of the same type.
            values.put(COLUMN_VALUE, String.valueOf(value));
            // Because the key is UNIQUE and insert uses CONFLICT_REPLACE, putting an existing key
            // replaces its row (with a new _id) instead of adding another.
            context.getContentResolver().insert(getUri(context, providerClass), values);
        }

        /**
         * @return the stored text, or {@code null} if the key has no row.
         */
        private static String getValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                       String key) {
            // The key is passed as a bound ? argument, not built into the SQL text.
            final Cursor cursor = context.getContentResolver().query(getUri(context, providerClass),
                    new String[]{COLUMN_VALUE}, COLUMN_KEY + "=?", new String[]{key}, null);
            try {
                // Only the first row is read; the UNIQUE key allows at most one.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        public static void put(Context context, String key, boolean value) {
            // Without a provider class, the base class's own database is used.
            put(context, SimpleSettingsProvider.class, key, value);
        }

        public static void put(Context context, String key, int value) {
            putValue(context, SimpleSettingsProvider.class, key, value);
        }

        public static void put(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                               String key, boolean value) {
            putValue(context, providerClass, key, value);
        }

        public static void putLong(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                   String key, long value) {
            putValue(context, providerClass, key, value);
        }

        public static boolean getBoolean(Context context, String key, boolean defaultValue) {
            return getBoolean(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static boolean getBoolean(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                         String key, boolean defaultValue) {
            final String value = getValue(context, providerClass, key);
            // parseBoolean yields false for any stored text other than "true", ignoring case.
            return value != null ? Boolean.parseBoolean(value) : defaultValue;
        }

        public static int getInt(Context context, String key, int defaultValue) {
            return getInt(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                 String key, int defaultValue) {
            final String value = getValue(context, providerClass, key);
            // parseInt throws NumberFormatException if the stored text isn't an int, e.g. "true"
            // stored under the same key.
            return value != null ? Integer.parseInt(value) : defaultValue;
        }

        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                   String key, long defaultValue) {
            final String value = getValue(context, providerClass, key);
            return value != null ? Long.parseLong(value) : defaultValue;
        }
    }

    private static final int MATCH_SETTINGS = 1;

    private SQLiteOpenHelper databaseHelper;
    private UriMatcher uriMatcher;

    /**
     * @return an id that sets this provider's data apart from other providers'.
     */
    protected String getUniqueId() {
        // The class name keeps each subclass's database file apart from the others'.
        return getClass().getName();
    }

    protected String getDatabaseName() {
        return getUniqueId() + ".sqlite";
    }

    protected String getAuthority() {
        return ProviderUtils.getAuthority(getContext(), getClass());
    }

    @Override
    public boolean onCreate() {
        final String table = SimpleContract.getTableName(Settings.class);
        // Database version 1; onUpgrade does nothing.
        databaseHelper = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraint on the key column is what makes insert's replace act as an
                // overwrite.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Settings.COLUMN_KEY + " TEXT NOT NULL UNIQUE, " + Settings.COLUMN_VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(), table, MATCH_SETTINGS);
        return true;
    }

    /**
     * @return the table that {@code uri} names.
     * @throws IllegalArgumentException if the URI is not this provider's settings table.
     */
    private String getTable(Uri uri) {
        if (uriMatcher.match(uri) != MATCH_SETTINGS)
            throw new IllegalArgumentException("Unknown URI: " + uri);
        // The last segment is the table name, as the matcher accepts only that one path.
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return databaseHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // E.g. "vnd.android.cursor.dir/settings".
        return "vnd.android.cursor.dir/" + getTable(uri);
    }

    /**
     * Inserts the row, or replaces the one with the same key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertWithOnConflict returns -1 on failure, which becomes a null URI; otherwise the row
        // id is appended to the table URI.
        final long id = databaseHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : uri.buildUpon().appendPath(Long.toString(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and arguments go straight to SQLite; a null selection deletes every row.
        return databaseHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return databaseHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }
}
