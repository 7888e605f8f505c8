/*
 * Reads the array resource of the "my apps" tab and, for each entry, builds a ProfileTabItem from
 * its resource id and launches a PromotionService for that tab with the notification icon.
 */
package app.receivers;

import android.content.Context;
import android.content.res.TypedArray;

import bratania.android.hbprofile.ProfileTabItem;
import bratania.android.hbprofile.PromotionService;

import group.pals.android.lib.ui.lockpattern.demo.R;

/**
 * Starts the app's background work.
 */
public final class MainReceiver {

    private MainReceiver() {
    }

    /**
     * Has {@link PromotionService} promote each app of the "my apps" tab.
     */
    public static void init(Context context) {
        final TypedArray ta = context.getResources().obtainTypedArray(R.array.hbp_487c6ec2__hbp_activity__tab__my_apps);
        try {
            for (int ix = 0; ix < ta.length(); ++ix) {
                final ProfileTabItem item = new ProfileTabItem(context, ta.getResourceId(ix, 0));
                PromotionService.PromotionBuilder.create(context, item.tabId, R.drawable.hbp_487c6ec2__ic__notification)
                        .launchService();
            }
        } finally {
            // Recycled in finally so the typed array is released even when building an item or
            // launching the service throws.
            ta.recycle();
        }
    }

}
