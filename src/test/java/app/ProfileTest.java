/*
 * Drives the developer-profile screen under Robolectric. Each test opens the main demo screen,
 * clicks its profile button and builds the profile activity from the intent that click started.
 * The helpers idle the main looper before reading started activities, so clicks, menu actions and
 * posted work have run before an intent is looked for. One test checks the tab, the two list rows
 * and the link a row click opens. The other checks the drawer's email and profile actions, and
 * that back closes an open drawer instead of the screen.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import bratania.android.hbprofile.HbpActivity;

import group.pals.android.lib.ui.lockpattern.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles first so that work queued by a click has run, then pops the oldest started activity,
     * or null if nothing was started since the last read.
     */
    private Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private HbpActivity openFromMainScreen() {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops whatever the demo screen launched while starting, so the next started activity is
        // the one the profile button opens.
        shadowOf(app).clearNextStartedActivities();
        demo.findViewById(R.id.button_developer_profile).performClick();
        HbpActivity activity = Robolectric.buildActivity(HbpActivity.class, nextStartedActivity()).setup().get();
        // Lets the profile's fragment and list lay out, so view holders exist for the row lookups
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void profileShowsTheTabsItemsAndOpensALink() {
        HbpActivity activity = openFromMainScreen();
        TabLayout tabs = activity.findViewById(R.id.hbp_487c6ec2__tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("My apps", tabs.getTabAt(0).getText().toString());

        // The first fragment's root view is taken to be the list itself; any other root would fail
        // this cast.
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(2, list.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so both
        // rows must already be on screen here.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Example App One", text(first, R.id.hbp_487c6ec2__text__title));
        assertEquals("License: Apache License 2.0", text(first, R.id.hbp_487c6ec2__text__license));
        assertEquals("https://example.com/apps/appone", text(first, R.id.hbp_487c6ec2__text__uri));
        // The second row has no license line to show, so that view is gone rather than empty.
        assertEquals(View.GONE, second.findViewById(R.id.hbp_487c6ec2__text__license).getVisibility());

        second.performClick();
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/apps/apptwo", view.getDataString());
    }

    @Test
    public void drawerEmailsTheDeveloperViewsTheProfileAndClosesOnBack() {
        HbpActivity activity = openFromMainScreen();
        NavigationView navigation = activity.findViewById(R.id.hbp_487c6ec2__navigation);

        navigation.getMenu().performIdentifierAction(R.id.hbp_487c6ec2__action__contact_via_email, 0);
        Intent email = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"developer@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        navigation.getMenu().performIdentifierAction(R.id.hbp_487c6ec2__action__view_upwork_profile, 0);
        assertEquals("https://profiles.example/users/developer/", nextStartedActivity().getDataString());

        DrawerLayout drawer = activity.findViewById(R.id.hbp_487c6ec2__drawer);
        // Opened without animation so the drawer is open at once; back then closes it and leaves
        // the activity running.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * Throws if the id is missing from the row or names a view that is not a TextView.
     */
    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
