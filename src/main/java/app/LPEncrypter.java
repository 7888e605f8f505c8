/*
 * Turns a pattern into text by numbering each cell one higher than its index. decrypt parses such
 * text back into cells. Both methods can sleep three seconds on the calling thread when the
 * add-delay setting is on. That setting is read once and then shared by all instances.
 */
package app;

import android.content.Context;

import app.common.AppSettings;

import bratania.android.lockpattern.prefs.Encrypter;
import bratania.android.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link Encrypter} to encrypt/decrypt a list of
 * {@link LockPatternView.Cell}s, written as 1-based cell numbers joined
 * with {@code '-'}.
 */
public class LPEncrypter implements Encrypter {

    private static final long DELAY_TIME = 3000L;

    /**
     * null means the setting has not been read yet. The first isAddedDelay call loads it from
     * AppSettings; after that, only setAddDelay changes it, for every instance.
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
    public List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern) {
        List<LockPatternView.Cell> result = new ArrayList<>();
        // Any non-digit character splits the numbers. For example "1-5-9" gives "1","5","9" and so
        // cells 0, 4 and 8.
        String[] nums = new String(encryptedPattern).split("[^0-9]");

        for (String num : nums)
            result.add(LockPatternView.Cell.of(Integer.parseInt(num) - 1));

        // The sleep blocks whichever thread called decrypt. An interrupt just ends it early, and
        // the parsed cells are still returned.
        if (isAddedDelay(context))
            // Simulates a long-running action.
            try {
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
    public char[] encrypt(Context context, List<LockPatternView.Cell> pattern) {
        StringBuilder result = new StringBuilder();

        for (LockPatternView.Cell cell : pattern)
            result.append(Integer.toString(cell.getIndex() + 1))
                    .append('-');

        if (isAddedDelay(context))
            // Simulates a long-running action.
            try {
                Thread.sleep(DELAY_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        // For cells 0, 4, 8 the builder holds "1-5-9-", and dropping the last character leaves
        // "1-5-9".
        return result.substring(0, result.length() - 1/* removing last '-' */).toCharArray();
    }

}
