package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;

/**
 * Content URIs of the tables that simple providers hold.
 */
public final class SimpleContract {

    private SimpleContract() {
    }

    /**
     * @return the table's name: its class's simple name, in lower case.
     */
    public static String getTableName(Class<?> tableClass) {
        return tableClass.getSimpleName().toLowerCase();
    }

    /**
     * @return {@code content://<provider's authority>/<table's name>}.
     */
    public static Uri getContentUri(Context context, Class<? extends ContentProvider> providerClass,
                                    Class<?> tableClass) {
        return new Uri.Builder().scheme("content")
                .authority(ProviderUtils.getAuthority(context, providerClass))
                .appendPath(getTableName(tableClass)).build();
    }
}
