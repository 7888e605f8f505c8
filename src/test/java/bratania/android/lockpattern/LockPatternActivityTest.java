/*
 * Tests the lock pattern screen's create, compare and captcha actions, its number picker and
 * setting ranges, and stealth drawing. Patterns are drawn with MainFragmentTest helpers that take
 * dot indices starting at 0, and info() reads the screen's message. Settings are written to
 * LockPatternPrefs before a screen is started.
 */
package bratania.android.lockpattern;

import static app.MainFragmentTest.draw;
import static app.MainFragmentTest.idle;
import static app.MainFragmentTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import app.widgets.NumberPickerView;

import bratania.android.lockpattern.prefs.LockPatternPrefs;
import bratania.android.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private LockPatternActivity start(String action) {
        // Builds the intent for the given action and runs the activity through setup(), so it is
        // visible and ready for touches.
        return Robolectric.buildActivity(LockPatternActivity.class,
                new LockPatternActivity.IntentBuilder(context, LockPatternActivity.class, action).getIntent()).setup().get();
    }

    @Test
    public void createNeedsMinWiredDotsAndTheSamePatternTwice() throws Exception {
        LockPatternActivity screen = start(LockPatternActivity.ACTION_CREATE_PATTERN);
        // Three dots are under the minimum of four, so the first draw is refused.
        draw(screen, 0, 1, 2);
        assertEquals("Connect at least 4 dots, then draw again", info(screen));
        draw(screen, 0, 1, 2, 3);
        assertEquals("Draw the pattern again to confirm", info(screen));
        // Dot 4 replaces dot 3, a mismatch that keeps the screen open for another try.
        draw(screen, 0, 1, 2, 4);
        assertEquals("Not the same pattern: draw it again to confirm", info(screen));
        assertFalse(screen.isFinishing());

        draw(screen, 0, 1, 2, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Dots are numbered from 1 in the result, so indices 0, 1, 2, 3 become 1-2-3-4.
        assertEquals("1-2-3-4", new String(result.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        // The mismatch while confirming a new pattern did not count as a retry.
        assertEquals(0, result.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, -1));
    }

    @Test
    public void compareCountsRetriesUntilFailed() throws Exception {
        LockPatternPrefs.DisplayPrefs.setMaxRetries(context, 2);
        LockPatternPrefs.PatternPrefs.savePattern(context, "1-2-3".toCharArray());
        LockPatternActivity screen = start(LockPatternActivity.ACTION_COMPARE_PATTERN);
        // The intent holds no pattern, so the saved 1-2-3 is compared, and 0, 1, 2 matches it.
        draw(screen, 0, 1, 2);
        assertEquals("the saved pattern is used without one in the intent", Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The pattern in the intent, 7-8-9, is compared instead of the saved one.
        Intent intent = CustomLockPatternActivity.IntentBuilder.newPatternComparator(context)
                .setPattern("7-8-9".toCharArray()).getIntent();
        screen = Robolectric.buildActivity(CustomLockPatternActivity.class, intent).setup().get();
        draw(screen, 0, 1, 2);
        assertEquals("Wrong pattern, try again", info(screen));
        assertFalse(screen.isFinishing());
        // The second wrong pattern with max retries 2 finishes the screen as failed, and it
        // reports 2 retries.
        draw(screen, 3, 4, 5);
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(screen).getResultCode());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra(CustomLockPatternActivity.EXTRA_RETRY_COUNT, -1));
    }

    @Test
    public void captchaShowsItsWiredDotsAndFails() throws Exception {
        LockPatternPrefs.DisplayPrefs.setMaxRetries(context, 1);
        LockPatternPrefs.DisplayPrefs.setCaptchaWiredDots(context, 2);
        LockPatternActivity screen = start(LockPatternActivity.ACTION_VERIFY_CAPTCHA);
        LockPatternView view = screen.findViewById(R.id.alp_42447968_view_lock_pattern);
        // The captcha shown at start has as many dots as were set for captcha wired dots.
        assertEquals(2, view.getPattern().size());
        // All nine dots cannot match a 2-dot captcha, and with one retry allowed the first wrong
        // answer fails.
        draw(screen, 0, 1, 2, 5, 4, 3, 6, 7, 8);
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, -1));
    }

    @Test
    public void settingsStayInTheirRanges() {
        NumberPickerView picker = new NumberPickerView(context, null);
        final List<Integer> changes = new ArrayList<>();
        picker.setOnValueChangeListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView numberPickerView, int oldValue, int newValue) {
                // old * 10 + new records each change as one number, e.g. 9 to 8 becomes 98.
                changes.add(oldValue * 10 + newValue);
            }
        });
        picker.setMinValue(1);
        picker.setMaxValue(9);
        // 12 is above the max of 9 and is held at 9; the two clicks then leave a single change, 9
        // to 8.
        picker.setValue(12);
        picker.getChildAt(2).performClick();
        picker.getChildAt(0).performClick();
        assertEquals("8", ((TextView) picker.getChildAt(1)).getText().toString());
        assertEquals("[98]", changes.toString());

        LockPatternPrefs.DisplayPrefs.setMinWiredDots(context, 12);
        LockPatternPrefs.DisplayPrefs.setCaptchaWiredDots(context, 0);
        LockPatternPrefs.DisplayPrefs.setMaxRetries(context, 0);
        // Values set outside their ranges read back as 4, 4 and 5 instead of the values set.
        assertEquals(4, LockPatternPrefs.DisplayPrefs.getMinWiredDots(context));
        assertEquals(4, LockPatternPrefs.DisplayPrefs.getCaptchaWiredDots(context));
        assertEquals(5, LockPatternPrefs.DisplayPrefs.getMaxRetries(context));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stealthModeDrawsNoPath() {
        // Runs once without and once with stealth mode, and expects coloured pixels only without
        // it.
        for (boolean stealth : new boolean[]{false, true}) {
            LockPatternPrefs.DisplayPrefs.setStealthMode(context, stealth);
            LockPatternView view = start(LockPatternActivity.ACTION_CREATE_PATTERN)
                    .findViewById(R.id.alp_42447968_view_lock_pattern);
            idle();
            long time = SystemClock.uptimeMillis();
            // The down point at one sixth of the width and height is the centre of the top-left
            // cell of a 3×3 grid, and the move to half the width is the centre of the top-middle
            // cell.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 6f, view.getHeight() / 6f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 6f, 0));
            // The view is drawn into an ARGB bitmap; NATIVE graphics mode makes Robolectric draw
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            int coloured = 0;
            for (int x = 0; x < bitmap.getWidth(); x++)
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixel = bitmap.getPixel(x, y);
                    // A pixel counts as coloured when its red, green and blue values differ, so
                    // greys, black and white never count.
                    if (Color.red(pixel) != Color.green(pixel) || Color.green(pixel) != Color.blue(pixel))
                        coloured++;
                }
            // Stealth must leave no coloured pixel at all, while without it the drawn path must
            // leave some.
            assertEquals("stealth " + stealth, stealth, coloured == 0);
        }
    }
}
