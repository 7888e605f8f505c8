/*
 * Runs the lock pattern screen as a subclass, so the parent's class-name based keys give it its
 * own extras, and lays a custom style overlay over whatever theme is applied.
 */
package bratania.android.lockpattern;

import android.content.Context;
import android.content.res.Resources;

/**
 * The lock pattern screen with the custom look (the codebook's themes), under its own extra keys.
 */
public class CustomLockPatternActivity extends LockPatternActivity {

    private static final String CLASS_NAME = CustomLockPatternActivity.class.getName();

    public static final String EXTRA_PATTERN = CLASS_NAME + ".PATTERN";
    public static final String EXTRA_RETRY_COUNT = CLASS_NAME + ".RETRY_COUNT";

    public static class IntentBuilder extends LockPatternActivity.IntentBuilder {

        private IntentBuilder(Context context, String action) {
            super(context, CustomLockPatternActivity.class, action);
        }

        public static IntentBuilder newPatternComparator(Context context) {
            return new IntentBuilder(context, ACTION_COMPARE_PATTERN);
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        // Applied after the base theme with force set to true, so the overlay's attributes win
        // over those of the theme passed in.
        theme.applyStyle(R.style.Alp_42447968_ThemeOverlay_Custom, true);
    }

}
