package bratania.android.fad7.utils;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Helps with toolbars that activities use as their action bars.
 */
public final class Toolbars {

    private Toolbars() {
    }

    /**
     * Shows the activity's title on the toolbar.
     */
    public static void setUp(Activity activity, Toolbar toolbar) {
        toolbar.setTitle(activity.getTitle());
    }

}
