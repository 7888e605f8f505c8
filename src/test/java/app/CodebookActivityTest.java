/*
 * Checks the codebook screen. Its two tabs load bundled HTML pages whose titles match the tab
 * labels, and its navigation menu shares the two sample sources through a chooser. The home and
 * back buttons drive the drawer. start() builds the activity and drains the main looper. read()
 * turns a content URI into its text, and shared() uses it on the stream of the send intent that a
 * menu item starts inside a chooser.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.hutieu.ShareProviderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CodebookActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityCodebook start() {
        ActivityCodebook activity = Robolectric.buildActivity(ActivityCodebook.class, ActivityCodebook.newIntent(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String read(Uri uri) throws Exception {
        // openCopied gives a stream that read() must close, which it does in finally even when
        // reading fails.
        InputStream in = ShareProviderTest.openCopied(app.getContentResolver(), uri);
        try {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token. An empty stream would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private String shared(NavigationView navigation, int itemId) throws Exception {
        navigation.getMenu().performIdentifierAction(itemId, 0);
        // The menu action starts a chooser, and the send intent it offers sits in its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void codebookShowsBothPagesAndSharesBothSources() throws Exception {
        ActivityCodebook activity = start();

        TabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals(2, tabs.getTabCount());
        String pages = "";
        for (int i = 0; i < 2; i++) {
            // Takes the fragment at index i as the page of tab i, so the fragment manager must
            // list the pages in tab order.
            Fragment page = activity.getSupportFragmentManager().getFragments().get(i);
            String html = read(Uri.parse(shadowOf((WebView) page.getView()).getLastLoadedUrl()));
            // The regex keeps only the title: a page with <title>Custom themes</title> under the
            // tab Custom themes adds "Custom themes|Custom themes;".
            pages += html.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + "|" + tabs.getTabAt(i).getText() + ";";
        }
        assertEquals("Custom lock pattern activity|Custom lock pattern activity;Custom themes|Custom themes;", pages);

        NavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(shared(navigation, R.id.action_extract_custom_lock_pattern_activity_java)
                .contains("class CustomLockPatternActivity extends LockPatternActivity"));
        assertTrue(shared(navigation, R.id.action_extract_custom_themes_xml).contains("<style name=\"Theme.CustomLockPattern\""));
    }

    /**
     * Presses home or back, lets the drawer finish sliding, and returns whether the left drawer
     * ends up open.
     */
    private boolean homeOrBack(ActivityCodebook activity, DrawerLayout drawer, boolean home) {
        if (home) activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        else activity.onBackPressed();
        // The drawer slides as it is drawn: let the time pass and the slide end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll is called by hand after the time has passed, so the drawer takes the
        // position its slide has reached.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    @Test
    public void homeTogglesTheDrawerAndBackClosesItFirst() {
        ActivityCodebook activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);

        // Home opens the drawer, home closes it, and home opens it again. The first back only
        // closes it, and the second back, with the drawer closed, finishes the activity.
        assertTrue(homeOrBack(activity, drawer, true));
        assertFalse(homeOrBack(activity, drawer, true));
        assertTrue(homeOrBack(activity, drawer, true));
        assertFalse(homeOrBack(activity, drawer, false));
        assertFalse(activity.isFinishing());
        homeOrBack(activity, drawer, false);
        assertTrue(activity.isFinishing());
    }
}
