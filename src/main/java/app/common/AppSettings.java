/*
 * Reads and writes app preferences through a key-value settings provider. Each accessor pairs a
 * fixed string key with a default that is returned when nothing is stored. The ad switch sits at
 * the top level. The nested ThemeSettings group holds the theme and encrypter options that the
 * settings screen loads and saves. Setters write at once, and the encrypter-delay setter also
 * updates the encrypter while the app runs, so that change should go through it rather than
 * through a raw key write.
 */
package app.common;

import android.content.Context;

import app.LPEncrypter;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public class AppSettings {

    private static final String CLASS_NAME = AppSettings.class.getName();

    public static final byte SIGNATURE_KEY[][] = {
            new byte[64]
    };

    /**
     * Private, so the class is used only through its static members.
     */
    private AppSettings() {
    }

    public static void setNoAds(Context context, boolean noAds) {
        SimpleSettingsProvider.Settings.put(context, "security.no_ads", noAds);
    }

    public static boolean isNoAds(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "security.no_ads", false);
    }

    public static class ThemeSettings {

        public static int getBaseTheme(Context context) {
            return SimpleSettingsProvider.Settings.getInt(context, "lib_alp.base_theme", 0);
        }

        public static void setBaseTheme(Context context, int value) {
            // Only 0 and 1 are stored; any other value, such as 2, is ignored and the previous
            // setting stays.
            switch (value) {
                case 0:
                case 1:
                    SimpleSettingsProvider.Settings.put(context, "lib_alp.base_theme", value);
                    break;
            }
        }

        public static void setUseDialogTheme(Context context, boolean value) {
            SimpleSettingsProvider.Settings.put(context, "lib_alp.use_dialog_theme", value);
        }

        public static boolean isUseDialogTheme(Context context) {
            // Defaults to true while the dialog-when-large flag defaults to false, so with nothing
            // stored the plain dialog theme is the one in effect.
            return SimpleSettingsProvider.Settings.getBoolean(context, "lib_alp.use_dialog_theme", true);
        }

        public static void setUseDialogWhenLargeTheme(Context context, boolean value) {
            SimpleSettingsProvider.Settings.put(context, "lib_alp.use_dialog_when_large_theme", value);
        }

        public static boolean isUseDialogWhenLargeTheme(Context context) {
            return SimpleSettingsProvider.Settings.getBoolean(context, "lib_alp.use_dialog_when_large_theme", false);
        }

        public static void setUseLightTheme(Context context, boolean value) {
            SimpleSettingsProvider.Settings.put(context, "lib_alp.use_light_theme", value);
        }

        public static boolean isUseLightTheme(Context context) {
            return SimpleSettingsProvider.Settings.getBoolean(context, "lib_alp.use_light_theme", true);
        }

        public static void setUseDarkActionBar(Context context, boolean value) {
            SimpleSettingsProvider.Settings.put(context, "lib_alp.use_dark_action_bar", value);
        }

        public static boolean isUseDarkActionBar(Context context) {
            return SimpleSettingsProvider.Settings.getBoolean(context, "lib_alp.use_dark_action_bar", false);
        }

        public static void setAddDelayToEncrypter(Context context, boolean value) {
            SimpleSettingsProvider.Settings.put(context, "lib_alp.add_delay_to_encrypter", value);
            // Besides persisting the flag, forwards it straight to LPEncrypter; writing the key
            // directly would skip this runtime update.
            LPEncrypter.setAddDelay(value);
        }

        public static boolean isAddDelayToEncrypter(Context context) {
            return SimpleSettingsProvider.Settings.getBoolean(context, "lib_alp.add_delay_to_encrypter", false);
        }
    }
}
