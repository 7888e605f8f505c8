package app;

import android.content.Context;

import app.common.AppSettings;

import bratania.android.lockpattern.a.a;
import bratania.android.lockpattern.prefs.b;
import bratania.android.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * Implementation of {@link b} to encrypt/decrypt a list of
 * {@link LockPatternView.a}s, written as 1-based cell numbers joined
 * with {@code '-'}.
 */
public class LPEncrypter implements b {

    private static final long DELAY_TIME = 3000L;

    /**
     * Null means the setting has not been read yet; the first use caches it, and setAddDelay()
     * overrides it for every instance.
     */
    private static Boolean delay = null;

    private static boolean isAddedDelay(Context context) {
        if (LPEncrypter.delay == null)
            LPEncrypter.delay = AppSettings.ThemeSettings.isAddDelayToEncrypter(context);
        return LPEncrypter.delay;
    }

    public static void setAddDelay(boolean delay) {
        LPEncrypter.delay = delay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LockPatternView.a> decrypt(Context context, char[] encryptedPattern) {
        // Splits on any non-digit, e.g. "1-5-9" gives cells 0, 4 and 8. An empty array gives one
        // empty token, which Integer.parseInt rejects.
        List<LockPatternView.a> result = a.a();
        String[] nums = new String(encryptedPattern).split("[^0-9]");

        for (String num : nums)
            result.add(LockPatternView.a.a(Integer.parseInt(num) - 1));

        if (isAddedDelay(context))
            // Simulates a long-running action.
            try {
                // Blocks the calling thread for 3 seconds; if interrupted, the trace is printed
                // and the result is still returned.
                Thread.sleep(DELAY_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char[] encrypt(Context context, List<LockPatternView.a> pattern) {
        // E.g. cells 0, 4 and 8 build "1-5-9-", trimmed to "1-5-9". The pattern must hold at least
        // one cell, or the trim's end index is -1.
        StringBuilder result = new StringBuilder();

        for (LockPatternView.a cell : pattern)
            result.append(Integer.toString(cell.a() + 1))
                    .append('-');

        if (isAddedDelay(context))
            // Simulates a long-running action.
            try {
                Thread.sleep(DELAY_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        return result.substring(0, result.length() - 1/* removing last '-' */).toCharArray();
    }

}
