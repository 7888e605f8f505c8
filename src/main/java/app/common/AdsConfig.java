/*
 * Builds ad requests that register the emulator and a fixed list of device IDs as test devices. It
 * also reports whether the running Android version is Gingerbread or newer.
 */
package app.common;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;

public class AdsConfig {

    public static class AdHelper {
        public static final String TEST_DEVICE_IDS[] = new String[]{
                "784D1D621525543268065F3009C2741A",

                "1CA34E41D21B5418CF8CB26132818310"
        };

        public static boolean isAdsSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static AdRequest buildAdRequest() {
            // The emulator is registered first, then each ID in TEST_DEVICE_IDS in array order.
            AdRequest.Builder requestBuilder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            for (String deviceId : TEST_DEVICE_IDS)
                requestBuilder.addTestDevice(deviceId);
            return requestBuilder.build();
        }
    }
}
