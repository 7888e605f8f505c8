package app.common;

import android.os.Build;

import com.google.android.gms.ads.c_2;

public class AdsConfig {

    public static class AdHelper {
        public static final String TEST_DEVICE_IDS[] = new String[]{
                "784D1D621525543268065F3009C2741A",

                "1CA34E41D21B5418CF8CB26132818310"
        };

        public static boolean isAdsSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static c_2 buildAdRequest() {
            c_2.a requestBuilder = new c_2.a().b(c_2.a_4);
            for (String deviceId : TEST_DEVICE_IDS)
                requestBuilder.b(deviceId);
            return requestBuilder.a();
        }
    }
}
