/*
 * Lets a caller describe an activity's layout, action bar mode and initial fragments as intent
 * extras through Builder, then applies them in onCreate. Fragments and their container ids are
 * kept as two parallel lists matched by index. The fragments are added only on first creation.
 */
package bratania.android.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.util.ArrayList;

/**
 * An activity whose layout and fragments are set in its own intent, through {@link Builder},
 * before {@link #onCreate(Bundle)} applies them.
 */
public class ActivityWithFragments extends AppCompatActivity {

    private static final String CLASS_NAME = ActivityWithFragments.class.getName();

    public static final String EXTRA_LAYOUT = CLASS_NAME + ".LAYOUT";
    public static final String EXTRA_FRAGMENTS = CLASS_NAME + ".FRAGMENTS";
    public static final String EXTRA_CONTAINERS = CLASS_NAME + ".CONTAINERS";

    /**
     * Whether the window keeps its own action bar; {@code false} leaves room for a toolbar that
     * the activity sets as its action bar.
     */
    public static final String EXTRA_USE_WINDOW_ACTION_BAR = CLASS_NAME + ".USE_WINDOW_ACTION_BAR";

    /**
     * Stores the settings in an intent.
     */
    public static class Builder {

        private final Intent intent;

        public Builder(Intent intent) {
            this.intent = intent;
        }

        public Builder setLayout(int layoutResId) {
            intent.putExtra(EXTRA_LAYOUT, layoutResId);
            return this;
        }

        /**
         * Appends to both lists together, so fragment i goes to container i. The lists are read
         * from the intent, extended and put back, so any number of calls can be chained. A
         * fragment class needs a public no-argument constructor, since onCreate builds it by name.
         */
        public Builder addFragment(Class<? extends Fragment> fragmentClass, int containerId) {
            ArrayList<String> fragments = intent.getStringArrayListExtra(EXTRA_FRAGMENTS);
            ArrayList<Integer> containers = intent.getIntegerArrayListExtra(EXTRA_CONTAINERS);
            // Both lists are created when the fragment list is absent, as addFragment is the only
            // writer of either.
            if (fragments == null) {
                fragments = new ArrayList<>();
                containers = new ArrayList<>();
            }
            fragments.add(fragmentClass.getName());
            containers.add(containerId);
            intent.putStringArrayListExtra(EXTRA_FRAGMENTS, fragments);
            intent.putIntegerArrayListExtra(EXTRA_CONTAINERS, containers);
            return this;
        }

        public Builder setUseWindowActionBar(boolean value) {
            intent.putExtra(EXTRA_USE_WINDOW_ACTION_BAR, value);
            return this;
        }
    }

    public static Builder with(Activity activity, Intent intent) {
        return new Builder(intent);
    }

    /**
     * Builder on this activity's own intent.
     */
    public Builder with() {
        return new Builder(getIntent());
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The no-title feature is requested before setContentView, since window features must be
        // set before content is added; a missing extra keeps the window action bar.
        if (!intent.getBooleanExtra(EXTRA_USE_WINDOW_ACTION_BAR, true))
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (intent.hasExtra(EXTRA_LAYOUT))
            setContentView(intent.getIntExtra(EXTRA_LAYOUT, 0));

        final ArrayList<String> fragments = intent.getStringArrayListExtra(EXTRA_FRAGMENTS);
        // Skipped on re-creation because the fragment manager restores the fragments itself;
        // adding them again would duplicate them.
        if (savedInstanceState == null && fragments != null) {
            final ArrayList<Integer> containers = intent.getIntegerArrayListExtra(EXTRA_CONTAINERS);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.size(); i++)
                transaction.add(containers.get(i), Fragment.instantiate(this, fragments.get(i)));
            transaction.commit();
        }
    }
}
