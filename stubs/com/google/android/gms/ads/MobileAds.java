// Stand-in for the ads SDK's MobileAds, which is not served: there is no ad network to reach.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
