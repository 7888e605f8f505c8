/*
 * Checks the demo's main screen. It hosts MainFragment, an ad banner and snackbars. Its codebook
 * button opens the codebook only after an interstitial closes, and with the no-ads setting it
 * shows no banner and opens the codebook at once. start() builds and idles the activity.
 * nextStartedActivity() idles, then returns the class name of the next started activity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AppSettings;
import app.common.SnackbarBroadcaster;
import app.settings.MainFragment;

import com.google.android.gms.ads.AdView;

import group.pals.android.lib.ui.lockpattern.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private DemoActivity start() {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idling first lets a start posted from a callback land. If nothing started,
     * getNextStartedActivity returns null and this throws.
     */
    private String nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainScreenHostsMainFragmentBannerAndSnackbars() {
        DemoActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof MainFragment);
        assertTrue(((ViewGroup) activity.findViewById(R.id.view_group_ads)).getChildAt(0) instanceof AdView);

        SnackbarBroadcaster.show(activity, "Hello", Snackbar.LENGTH_SHORT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabShowsTheInterstitialThenTheCodebook() {
        DemoActivity activity = start();
        // Clears the starts made during setup, so the checks that follow see only what the click
        // starts.
        shadowOf(app).clearNextStartedActivities();

        activity.findViewById(R.id.fab_code_book).performClick();
        assertNull("the codebook waits for the interstitial to close", shadowOf(app).getNextStartedActivity());
        // Idling lets the interstitial's close run, which then starts the codebook.
        assertEquals(ActivityCodebook.class.getName(), nextStartedActivity());
    }

    @Test
    public void withNoAdsThereIsNoBanner() {
        // Set before start(), so the activity already reads the setting while it builds its
        // screen.
        AppSettings.setNoAds(app, true);
        DemoActivity activity = start();
        shadowOf(app).clearNextStartedActivities();

        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.view_group_ads)).getChildCount());
        activity.findViewById(R.id.fab_code_book).performClick();
        assertEquals(ActivityCodebook.class.getName(), nextStartedActivity());
    }
}
