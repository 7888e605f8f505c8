package bratania.android.uyenkha;

import android.content.Context;
import android.util.Log;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Settings provider that stores the "Pirate" mode flag.
 */
public class UkSettings extends SimpleSettingsProvider
{
    private static final String className = UkSettings.class.getName();

    /*
     * Values: Boolean
     */
    private static final String TABLE_ROW_PIRATE_MODE = "security.pirate_mode";

    /**
     * Sets "Pirate" mode.
     * 
     * @param context
     *            the context.
     * @param pirateMode
     *            the new value.
     */
    public static void setPirateMode(
            Context context,
            boolean pirateMode)
    {
        // Failures are only logged, so callers cannot tell whether the flag was stored.
        try {
            SimpleSettingsProvider.Settings.put(context,
                                                UkSettings.class,
                                                TABLE_ROW_PIRATE_MODE,
                                                pirateMode);
        } catch (Throwable e) {
            Log.e("UK_633E9B67_21.0.0", e.getMessage(), e);
        }
    }

    /**
     * Checks whether "Pirate" mode is on or not.
     * 
     * @param context
     *            the context.
     * @return {@code true} if it is. {@code true} when catching {@link Throwable}, even if the value is {@code false}.
     */
    public static boolean isPirateMode(Context context)
    {
        boolean pirateMode;
        try {
            // Returns false when the row was never written.
            pirateMode = SimpleSettingsProvider.Settings.getBoolean(context,
                                                                    UkSettings.class,
                                                                    TABLE_ROW_PIRATE_MODE,
                                                                    false);
        } catch (Throwable e) {
            Log.e("UK_633E9B67_21.0.0", e.getMessage(), e);
            pirateMode = true; /*
                                * Always return TRUE if any exception happens.
                                */
        }

        return pirateMode;
    }

    @Override
    protected String getAuthority()
    {
        // Must equal the authority declared for this provider in the manifest, or settings reads
        // and writes fail.
        return "uyen-kha.settings.9bb14fb9-a92d-497e-8147-7cc41bdd8305";
    }
}
