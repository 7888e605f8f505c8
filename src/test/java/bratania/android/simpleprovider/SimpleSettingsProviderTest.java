/*
 * Robolectric tests for settings stored through SimpleSettingsProvider. They write values through
 * the settings helpers and the typed Settings methods, then read them back. Keys written under
 * different settings classes are kept apart, and a second write to a key replaces the first.
 * Queries on URIs other than a settings table's plain content URI must throw
 * IllegalArgumentException.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import app.common.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.hbprofile.utils.HbpSettings;
import bratania.android.hutieu.utils.HutieuSettings;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.Settings;
import bratania.android.uyenkha.UkSettings;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    /**
     * Robolectric gives each test a new application, so every test starts with no stored settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appSettingsAreStoredAndReadBack() {
        // Nothing has been stored yet, so this reads the default of false.
        assertFalse(AppSettings.isNoAds(context));
        AppSettings.setNoAds(context, true);
        assertTrue(AppSettings.isNoAds(context));

        AppSettings.ThemeSettings.setBaseTheme(context, 1);
        // After writing 1 and then 7, the read expects 1, so a value other than 0 or 1 must not be
        // stored as given.
        AppSettings.ThemeSettings.setBaseTheme(context, 7);
        assertEquals("only 0 and 1 are base themes", 1, AppSettings.ThemeSettings.getBaseTheme(context));
    }

    @Test
    public void typedValuesAreKeptPerProviderClass() {
        // Before any write, these read the defaults: 10 threads, and -1 for an app with no
        // recorded promotion.
        assertEquals(10, HutieuSettings.getMaxConcurrentThreads(context));
        assertEquals(-1L, HbpSettings.getAppLastPromotion(context, "app"));

        // The same key is written under the default class, UkSettings and HbpSettings. The reads
        // at 52 to 54 each expect their own value, so the class is part of a value's identity.
        Settings.put(context, "key", true);
        Settings.put(context, UkSettings.class, "key", false);
        // Long.MAX_VALUE checks that a long comes back whole rather than cut to an int.
        Settings.putLong(context, HbpSettings.class, "key", Long.MAX_VALUE);
        Settings.put(context, HutieuSettings.class, "server.max_idle_time", true);
        // This second write to the same key must replace the first; the read at 55 expects false.
        Settings.put(context, HutieuSettings.class, "server.max_idle_time", false);

        assertTrue(Settings.getBoolean(context, "key", false));
        assertFalse(Settings.getBoolean(context, UkSettings.class, "key", true));
        assertEquals(Long.MAX_VALUE, Settings.getLong(context, HbpSettings.class, "key", 0));
        assertFalse("a key keeps one row", Settings.getBoolean(context, HutieuSettings.class, "server.max_idle_time", true));

        HbpSettings.setAppLastPromotion(context, "app", 5);
        assertEquals(5, HbpSettings.getAppLastPromotion(context, "app"));
        // Promotions are kept per app name, so an app never written still reads -1.
        assertEquals(-1L, HbpSettings.getAppLastPromotion(context, "other"));
    }

    @Test
    public void otherUrisAreRefused() {
        Uri settings = SimpleContract.getContentUri(context, UkSettings.class, Settings.class);
        // The first URI adds a "/1" segment to the Settings URI, and the second is built with the
        // provider class in place of Settings.
        for (Uri uri : new Uri[]{settings.buildUpon().appendPath("1").build(),
                SimpleContract.getContentUri(context, UkSettings.class, SimpleSettingsProvider.class)})
            try {
                context.getContentResolver().query(uri, null, null, null, null);
                // This is reached only if the query did not throw; the URI becomes the failure
                // message.
                fail(uri.toString());
            } catch (IllegalArgumentException expected) {
            }
    }
}
