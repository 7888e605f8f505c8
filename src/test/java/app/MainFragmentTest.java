/*
 * Drives the main screen's buttons end to end. Each test clicks a button on the demo activity and
 * builds the screen from the intent that the click started for a result. It draws on that screen
 * with simulated touches, then hands the result back and reads the snackbar. open() and report()
 * bracket each screen. draw(), info() and idle() are public and static, so other tests can reuse
 * them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.AppSettings;
import app.settings.MainFragment;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.intent.ActivityIntent;
import bratania.android.lockpattern.CustomLockPatternActivity;
import bratania.android.lockpattern.LockPatternActivity;
import bratania.android.lockpattern.prefs.LockPatternPrefs;
import bratania.android.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The main screen's buttons: the lock pattern screen in its three modes, pattern recovery and the
 * settings panel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * Idles only the main looper. Work on other threads is waited for in draw().
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the cells (0 to 8) with one touch, straight from centre to centre, then waits for the encrypter's task to end.
     */
    public static void draw(Activity activity, int... cells) throws InterruptedException {
        // Idling before reading the size lets the layout settle, since the cell centres are
        // computed from the view's width and height.
        LockPatternView view = activity.findViewById(R.id.alp_42447968_view_lock_pattern);
        idle();
        // All events share one down time and event time.
        long time = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            float fromX = x, fromY = y;
            // Cell n sits in column n % 3 and row n / 3. On a 300×300 view, cell 5 is in column 2,
            // row 1, with its centre at x = 2.5·100 = 250 and y = 1.5·100 = 150.
            x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
            y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            // The first cell gets a single ACTION_DOWN at step 10, right on its centre. Each later
            // cell gets ten ACTION_MOVE events spaced evenly from the previous centre, so the
            // finger passes over the cells on the straight line between them.
            for (int step = i == 0 ? 10 : 1; step <= 10; step++)
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                        fromX + (x - fromX) * step / 10, fromY + (y - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // Polls up to 500 times at 10 ms intervals, about 5 seconds, until the view is enabled
        // again. Each idle lets results posted from the task's thread reach the main looper.
        for (int i = 0; i < 500 && !view.isEnabled(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    public static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.alp_42447968_textview_info)).getText().toString();
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up demo.
     */
    private final DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();

    /**
     * Clicks a main screen button and opens the lock pattern screen that it starts for a result.
     */
    private LockPatternActivity open(int buttonId, Class<? extends LockPatternActivity> cls) {
        idle();
        demo.findViewById(buttonId).performClick();
        // peek leaves the start in the queue, so report() can take it later with its request code.
        Intent intent = shadowOf(demo).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the screen from the started intent itself, so its extras, such as the theme, are
        // the ones the button chose.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Hands the lock pattern screen's result back to the main screen; returns the snackbar.
     */
    private String report(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Takes the queued start so that the result goes back with the same request code and is
        // routed to the handler that started the screen.
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
        return ((TextView) demo.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void createPattern() throws Exception {
        LockPatternActivity screen = open(R.id.button_create_pattern, LockPatternActivity.class);
        assertEquals(R.style.Alp_42447968_Theme_Dialog_Light, screen.getIntent().getIntExtra(ActivityIntent.EXTRA_THEME, 0));
        // Creating a pattern takes two identical draws. Cells are 0-based, but the pattern is
        // reported 1-based, so cells 0, 1, 2, 5 read as 1-2-3-6.
        draw(screen, 0, 1, 2, 5);
        draw(screen, 0, 1, 2, 5);
        assertEquals("New pattern: 1-2-3-6 (0 tries)", report(screen, demo));
        assertEquals("1-2-3-6", new String(MainFragment.getDefaultPattern(demo)));
    }

    @Test
    public void comparePattern() throws Exception {
        // 1-5-9-8 is cells 0, 4, 8, 7. The first draw ends on cell 6 and misses, the second
        // matches, hence "1 try".
        LockPatternPrefs.PatternPrefs.savePattern(demo, "1-5-9-8".toCharArray());
        LockPatternActivity screen = open(R.id.button_compare_pattern, LockPatternActivity.class);
        draw(screen, 0, 4, 8, 6);
        draw(screen, 0, 4, 8, 7);
        assertEquals("Pattern matched (1 try)", report(screen, demo));
    }

    @Test
    public void verifyCaptcha() throws Exception {
        // Each captcha is random: a finger that follows any of them takes no dot that is not in it.
        for (int n = 0; n < 20; n++) {
            LockPatternActivity screen = open(R.id.button_verify_captcha, LockPatternActivity.class);
            List<LockPatternView.Cell> captcha = ((LockPatternView) screen.findViewById(R.id.alp_42447968_view_lock_pattern)).getPattern();
            assertEquals(4, captcha.size());
            int[] cells = new int[captcha.size()];
            for (int i = 0; i < cells.length; i++)
                cells[i] = captcha.get(i).getIndex();
            draw(screen, cells);
            assertEquals(captcha.toString(), "Captcha passed (0 tries)", report(screen, demo));
        }
    }

    @Test
    public void recoverPattern() throws Exception {
        LockPatternPrefs.PatternPrefs.savePattern(demo, "1-2-3-6".toCharArray());
        idle();
        demo.findViewById(R.id.button_recover_pattern).performClick();
        Intent intent = shadowOf(demo).getNextStartedActivity();
        // The recovery screen starts the lock pattern screen for a result, and the result goes
        // back to it rather than to the demo.
        PatternRecoveryActivity recovery = Robolectric.buildActivity(PatternRecoveryActivity.class, intent).setup().get();
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class,
                shadowOf(recovery).peekNextStartedActivityForResult().intent).setup().get();
        draw(screen, 0, 1, 2, 5);
        String snackbar = report(screen, recovery);
        String pattern = new String(MainFragment.getDefaultPattern(demo));
        // The reset pattern is a single digit from 1 to 9. Its value is random, so the snackbar is
        // built from whatever was stored.
        assertTrue(pattern, pattern.matches("[1-9]"));
        assertEquals("Pattern reset to " + pattern, snackbar);
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void settingsPanelChangesTheScreens() throws Exception {
        idle();
        View panel = demo.findViewById(R.id.view_group_settings);
        demo.findViewById(R.id.button_settings).performClick();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, demo.findViewById(R.id.fab_code_book).getVisibility());

        ((Spinner) demo.findViewById(R.id.spinner_base_themes)).setSelection(1);
        demo.findViewById(R.id.radio_use_dialog_when_large_theme).performClick();
        demo.findViewById(R.id.checkbox_use_light_theme).performClick();
        demo.findViewById(R.id.checkbox_stealth_mode).performClick();
        ((ViewGroup) demo.findViewById(R.id.numberpicker_max_retries)).getChildAt(0).performClick();
        idle();
        assertEquals(1, AppSettings.ThemeSettings.getBaseTheme(demo));
        assertTrue(LockPatternPrefs.DisplayPrefs.isStealthMode(demo));
        assertEquals(4, LockPatternPrefs.DisplayPrefs.getMaxRetries(demo));

        // With the settings panel open, back hides the panel and brings back the codebook button
        // instead of finishing.
        demo.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, demo.findViewById(R.id.fab_code_book).getVisibility());
        assertTrue(!demo.isFinishing());

        // With these settings, the compare button opens CustomLockPatternActivity with the dark
        // DialogWhenLarge theme.
        LockPatternActivity screen = open(R.id.button_compare_pattern, CustomLockPatternActivity.class);
        assertEquals(R.style.Alp_42447968_Theme_DialogWhenLarge_Dark, screen.getIntent().getIntExtra(ActivityIntent.EXTRA_THEME, 0));
        // Cancelling with no draw reports zero tries.
        screen.findViewById(R.id.alp_42447968_button_cancel).performClick();
        assertEquals("Cancel (0 tries)", report(screen, demo));
    }
}
