package bratania.android.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * This is the kind {@link bratania.android.intent.IntentBuilder} for
 * {@link Activity activities}.
 */
public class ActivityIntent extends IntentBuilder {

    /**
     * Class tag.
     */
    @SuppressWarnings("hiding")
    private static final String TAG = ActivityIntent.class.getName();

    /**
     * Use {@link #setTitleResId(int)} to set it.
     */
    public static final String EXTRA_TITLE = TAG + ".TITLE";

    /**
     * Extra key for the theme.
     */
    public static final String EXTRA_THEME = TAG + ".THEME";

    /**
     * Extra key for the styles.
     */
    public static final String EXTRA_STYLES = TAG + ".STYLES";

    /**
     * Extra key for the attribute styles.
     */
    public static final String EXTRA_ATTR_STYLES = TAG
            + ".ATTR_STYLES";

    /**
     * Create new {@link ActivityIntent}.
     *
     * @param context see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     * @param intent  see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     */
    public ActivityIntent(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * Calls {@link #ActivityIntent(Context, Intent)} with a new
     * {@link Intent Intent(context, activityClass)}.
     *
     * @param context       see {@link IntentBuilder#IntentBuilder(Context, Intent)}.
     * @param activityClass the class of the activity to be invoked.
     */
    public ActivityIntent(Context context, Class<? extends Activity> activityClass) {
        this(context, new Intent(context, activityClass));
    }

    /**
     * Sets title resource id of the activity. If the
     * {@code resId} is {@code 0}, it will be removed from the underlying
     * {@link Intent}.
     *
     * @param resId resource id to set.
     * @param <T>   the kind of you.
     * @return you.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityIntent> T setTitleResId(int resId) {
        if (resId != 0)
            getIntent().putExtra(EXTRA_TITLE, resId);
        else getIntent().removeExtra(EXTRA_TITLE);
        return (T) this;
    }

    /**
     * Just calls {@link #start()}.
     */
    public void launch() {
        start();
    }

    /**
     * Adds flags {@link Intent#FLAG_ACTIVITY_NEW_TASK},
     * {@link Intent#FLAG_ACTIVITY_CLEAR_TOP} and
     * {@link Intent#FLAG_ACTIVITY_CLEAR_TASK} to the intent. This
     * method is convenience when you want to start an activity as task root,
     * for example: start the home activity.
     *
     * @param <T> type of this instance.
     * @return this instance
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityIntent> T withClearTopFlags() {
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
