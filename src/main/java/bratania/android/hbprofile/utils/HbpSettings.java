package bratania.android.hbprofile.utils;

import android.content.Context;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.security.NoSuchAlgorithmException;

/**
 * Settings of the profile module, stored in their own database.
 */
public final class HbpSettings extends SimpleSettingsProvider {

    /**
     * The main owner class to save values.
     */
    private static final Class ownerClass = HbpSettings.class;

    /**
     * Gets last promotion time of an app, or {@code -1} if there is none.
     */
    public static long getAppLastPromotion (Context context, String appID) {
        // -1 is kept when SHA-1 is unavailable, so callers see "no promotion" instead of an
        // exception.
        long result = -1;
        try {
            // The app ID is hashed so every key has the same length. The same key must be built in
            // setAppLastPromotion, or reads and writes miss each other.
            result = SimpleSettingsProvider.Settings.getLong (
                    context,
                    ownerClass,
                    "3ec10b4d-0cac-4b5a-b824-01f9250f3f38.app_last_promotion." + Crypto.digestHex ("SHA-1", appID.getBytes ()),
                    -1L);
        } catch (NoSuchAlgorithmException e) {
            Log.e ("HBP_487C6EC2_15.0.0", e.getMessage (), e);
        }
        return result;
    }//getAppLastPromotion()

    /**
     * Sets last promotion time of an app.
     */
    public static void setAppLastPromotion (Context context, String appID, long time) {
        // If the digest fails, nothing is stored and the failure is only logged.
        try {
            SimpleSettingsProvider.Settings.putLong (
                    context,
                    ownerClass,
                    "3ec10b4d-0cac-4b5a-b824-01f9250f3f38.app_last_promotion." + Crypto.digestHex ("SHA-1", appID.getBytes ()),
                    time);
        } catch (NoSuchAlgorithmException e) {
            Log.e ("HBP_487C6EC2_15.0.0", e.getMessage (), e);
        }
    }//setAppLastPromotion()

    @Override
    protected String getDatabaseName () {
        // This file name keeps these settings apart from other SimpleSettingsProvider databases.
        return "hb-profile-settings.3ec10b4d-0cac-4b5a-b824-01f9250f3f38.sqlite";
    }

}//HbpSettings
