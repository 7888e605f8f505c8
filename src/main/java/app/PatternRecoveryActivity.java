/*
 * Starts the pattern comparator for the stored default pattern, using the standard
 * LockPatternActivity or the custom one depending on the base theme. When it returns, a correct
 * entry replaces the saved pattern with a random one-cell pattern and reports it in a snackbar. A
 * cancel or failure reports the retry count instead. The activity finishes after any result.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;

import app.common.AppSettings;
import app.common.SnackbarBroadcaster;
import app.settings.MainFragment;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.lockpattern.CustomLockPatternActivity;
import bratania.android.lockpattern.LockPatternActivity;
import bratania.android.lockpattern.prefs.LockPatternPrefs;
import bratania.android.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PatternRecoveryActivity extends Activity {

    private static final String logTag = PatternRecoveryActivity.class.getName();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base theme 0 means standard mode. The same test in onCreate chose which activity to
        // launch, so the retry-count extra is read under the matching key.
        boolean standardMode = AppSettings.ThemeSettings.getBaseTheme(this) == 0;
        switch (requestCode) {
            case 0:
                try {
                    // Defaults to 0 tries when the extra is absent.
                    int numberOfTries = data.getIntExtra(standardMode
                            ? LockPatternActivity.EXTRA_RETRY_COUNT
                            : CustomLockPatternActivity.EXTRA_RETRY_COUNT, 0);
                    int msgResId = 0;
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            List<LockPatternView.Cell> pattern = new ArrayList<>();
                            // The new pattern is one random cell, stored in LPEncrypter's
                            // format, so the snackbar shows a single 1-based number.
                            pattern.add(LockPatternView.Cell.of(new Random().nextInt(9)));
                            LPEncrypter encrypter = new LPEncrypter();
                            final char[] encryptedPattern = encrypter.encrypt(this, pattern);
                            // The saved pattern is the encrypted string, for example "5" when the
                            // random index is 4, and the snackbar prints that same string. The
                            // message is sent as a broadcast, since this activity has no layout of
                            // its own and finishes right away.
                            LockPatternPrefs.PatternPrefs.savePattern(this, encryptedPattern);
                            SnackbarBroadcaster.show(this, getString(R.string.pmsg_pattern_reset,
                                    new String(encryptedPattern)), Snackbar.LENGTH_SHORT);
                            break;
                        case Activity.RESULT_CANCELED:
                            msgResId = android.R.string.cancel;
                            break;
                        case LockPatternActivity.RESULT_FAILED:
                            msgResId = R.string.failed;
                            break;
                    }
                    // Only cancel and RESULT_FAILED get this message; RESULT_OK has already shown
                    // its own, and other codes show nothing.
                    if (msgResId > 0)
                        SnackbarBroadcaster.show(this, String.format("%s (%s)",
                                getString(msgResId),
                                getResources().getQuantityString(R.plurals.pmsg_x_tries,
                                        numberOfTries, numberOfTries)),
                                Snackbar.LENGTH_SHORT);
                } finally {
                    // The finally block makes the activity finish even if reading the result
                    // throws.
                    finish();
                }
                break;
            // Results for any other request code just close the activity.
            default:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default pattern from MainFragment goes into the comparator's EXTRA_PATTERN, under
        // the key of whichever activity is launched.
        boolean standardMode = AppSettings.ThemeSettings.getBaseTheme(this) == 0;
        //@formatter:off
        Intent intent = standardMode
                ? LockPatternActivity.IntentBuilder.newPatternComparator(this).getIntent()
                : CustomLockPatternActivity.IntentBuilder.newPatternComparator(this).getIntent();
        //@formatter:on

        intent.putExtra(standardMode
                ? LockPatternActivity.EXTRA_PATTERN
                : CustomLockPatternActivity.EXTRA_PATTERN, MainFragment.getDefaultPattern(this));

        // Request code 0 is the one onActivityResult handles; any other code only finishes.
        startActivityForResult(intent, 0);
    }

}
