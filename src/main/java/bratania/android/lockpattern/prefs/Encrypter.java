package bratania.android.lockpattern.prefs;

import android.content.Context;

import bratania.android.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * Turns a pattern into the characters that are stored and returned, and back.
 */
public interface Encrypter {

    /**
     * Encrypts a pattern.
     *
     * @param context the context.
     * @param pattern the pattern, one or more cells.
     * @return the encrypted pattern.
     */
    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    /**
     * Decrypts a pattern made by {@link #encrypt(Context, List)}.
     *
     * @param context          the context.
     * @param encryptedPattern the encrypted pattern.
     * @return the pattern.
     */
    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);

}
