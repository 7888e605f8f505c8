/*
 * Runs one of three pattern flows chosen by the intent's action: creating a pattern by drawing it
 * twice, comparing a drawn pattern against an expected one, or redrawing a randomly generated
 * captcha. Drawn patterns come in through patternListener and are encrypted off the main thread by
 * EncryptTask, using the Encrypter that loadEncrypter picks. Each flow ends in finishWithResult,
 * which returns the retry count and, for creation, the encrypted pattern. Wrong attempts go
 * through onWrongPattern until the max retries end the screen with RESULT_FAILED.
 */
package bratania.android.lockpattern;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import bratania.android.fad7.utils.Views;
import bratania.android.intent.ActivityIntent;
import bratania.android.lockpattern.prefs.Encrypter;
import bratania.android.lockpattern.prefs.LockPatternPrefs;
import bratania.android.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The lock pattern screen: creates a pattern, compares one, or has the user redraw a captcha.
 * Extra keys start with the name of the activity class, so a subclass has its own.
 */
public class LockPatternActivity extends AppCompatActivity {

    private static final String CLASS_NAME = LockPatternActivity.class.getName();

    public static final String ACTION_CREATE_PATTERN = CLASS_NAME + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = CLASS_NAME + ".COMPARE_PATTERN";
    public static final String ACTION_VERIFY_CAPTCHA = CLASS_NAME + ".VERIFY_CAPTCHA";

    /**
     * Result code: compare or captcha failed {@code max retries} times.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    /**
     * The pattern (char[]): to compare against, or the one created.
     */
    public static final String EXTRA_PATTERN = CLASS_NAME + ".PATTERN";

    /**
     * The count of wrong patterns (int), in every result.
     */
    public static final String EXTRA_RETRY_COUNT = CLASS_NAME + ".RETRY_COUNT";

    /**
     * Manifest meta-data of the activity: the class name of the {@link Encrypter}, used when
     * {@link LockPatternPrefs.PatternPrefs#loadEncrypterClass(Context)} gives none.
     */
    public static final String METADATA_ENCRYPTER_CLASS = "bratania.android.lockpattern.encrypter_class";

    /**
     * Builds a key from the activity class name, a dot and the name; for this class and PATTERN it
     * equals EXTRA_PATTERN.
     */
    private static String extraKey(String activityClassName, String name) {
        return activityClassName + "." + name;
    }

    /**
     * Builds the intent of one mode.
     */
    public static class IntentBuilder extends ActivityIntent {

        public IntentBuilder(Context context, Class<? extends LockPatternActivity> activityClass, String action) {
            super(context, activityClass);
            setAction(action);
        }

        public static IntentBuilder newPatternComparator(Context context) {
            return new IntentBuilder(context, LockPatternActivity.class, ACTION_COMPARE_PATTERN);
        }

        /**
         * @param pattern the pattern to compare against; null for the saved one.
         */
        public IntentBuilder setPattern(char[] pattern) {
            // The key uses the class the intent targets, so a pattern sent to
            // CustomLockPatternActivity lands under that class's EXTRA_PATTERN.
            getIntent().putExtra(extraKey(getIntent().getComponent().getClassName(), "PATTERN"), pattern);
            return this;
        }

        /**
         * @param resId the theme, 0 for the one of the manifest.
         */
        public IntentBuilder setTheme(int resId) {
            // Read in onCreate before super.onCreate, so it takes effect before any view is built.
            getIntent().putExtra(EXTRA_THEME, resId);
            return this;
        }
    }

    private LockPatternView lockPatternView;
    private TextView textInfo;
    private View progressBar;
    private Encrypter encrypter;
    /**
     * Wrong attempts so far; every result carries this count.
     */
    private int retryCount;
    /**
     * The first drawing in create mode. It stays null until a long enough pattern is drawn, and it
     * is kept after a failed confirmation so only the confirmation is redrawn.
     */
    private List<LockPatternView.Cell> firstPattern;
    /**
     * Set only in captcha mode, in onCreate.
     */
    private List<LockPatternView.Cell> captchaPattern;

    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Routes by the intent's action; with an unknown action, drawings are ignored.
            String action = getIntent().getAction();
            if (ACTION_CREATE_PATTERN.equals(action))
                doCreatePattern(pattern);
            else if (ACTION_COMPARE_PATTERN.equals(action))
                doComparePattern(pattern);
            else if (ACTION_VERIFY_CAPTCHA.equals(action)) {
                // List equality, so the cells must match in the same order.
                if (pattern.equals(captchaPattern))
                    finishWithResult(RESULT_OK, null);
                else {
                    onWrongPattern();
                    // onWrongPattern may already have finished the screen at max retries;
                    // otherwise the captcha is animated again.
                    if (!isFinishing())
                        lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, captchaPattern);
                }
            }
        }
    };

    /**
     * Encrypts a pattern off the main thread, showing progress meanwhile.
     */
    private abstract class EncryptTask extends AsyncTask<Void, Void, char[]> {

        private final List<LockPatternView.Cell> pattern;

        EncryptTask(List<LockPatternView.Cell> pattern) {
            this.pattern = pattern;
        }

        @Override
        protected void onPreExecute() {
            // Drawing is disabled while encrypting, so no second pattern can start another task
            // for the same step.
            lockPatternView.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected char[] doInBackground(Void... params) {
            // Runs on a background thread; the encrypter gets the activity as its context.
            return encrypter.encrypt(LockPatternActivity.this, pattern);
        }

        @Override
        protected void onPostExecute(char[] result) {
            // Back on the main thread, drawing is re-enabled and the result is handed to the flow.
            lockPatternView.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            onEncrypted(result);
        }

        protected abstract void onEncrypted(char[] result);
    }

    private void doCreatePattern(final List<LockPatternView.Cell> pattern) {
        if (firstPattern == null) {
            int minWiredDots = LockPatternPrefs.DisplayPrefs.getMinWiredDots(this);
            // A first drawing that is too short is rejected without counting a retry; with a
            // minimum of 4, a 3-cell drawing shows the connect-4-dots hint.
            if (pattern.size() < minWiredDots) {
                textInfo.setText(getResources().getQuantityString(R.plurals.alp_42447968_pmsg_connect_x_dots,
                        minWiredDots, minWiredDots));
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                return;
            }
            firstPattern = pattern;
            textInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
            lockPatternView.clearPattern();
        } else if (pattern.equals(firstPattern)) {
            // The confirmation matched: encrypt it, save it only when auto-save is on, and return
            // it in the result either way.
            new EncryptTask(pattern) {
                @Override
                protected void onEncrypted(char[] result) {
                    if (LockPatternPrefs.PatternPrefs.isAutoSavePattern(LockPatternActivity.this))
                        LockPatternPrefs.PatternPrefs.savePattern(LockPatternActivity.this, result);
                    finishWithResult(RESULT_OK, result);
                }
            }.execute();
        } else {
            // A mismatch keeps firstPattern, so the user redraws only the confirmation, and it
            // does not count as a retry.
            textInfo.setText(R.string.alp_42447968_msg_wrong_confirmation);
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        }
    }

    private void doComparePattern(List<LockPatternView.Cell> pattern) {
        // An expected pattern in the intent, under this class's key, takes precedence over the
        // saved one.
        char[] expected = getIntent().getCharArrayExtra(extraKey(getClass().getName(), "PATTERN"));
        final char[] currentPattern = expected != null ? expected
                : LockPatternPrefs.PatternPrefs.loadPattern(this);
        new EncryptTask(pattern) {
            @Override
            protected void onEncrypted(char[] result) {
                // The drawing is encrypted and compared to the stored encrypted form, so a match
                // needs the encrypter to give the same output for the same pattern each time.
                if (Arrays.equals(result, currentPattern))
                    finishWithResult(RESULT_OK, null);
                else onWrongPattern();
            }
        }.execute();
    }

    /**
     * Counts a retry; at the max retries, ends with {@link #RESULT_FAILED}.
     */
    private void onWrongPattern() {
        retryCount++;
        // With max retries 3, the third wrong pattern ends the screen with RESULT_FAILED and a
        // retry count of 3.
        if (retryCount >= LockPatternPrefs.DisplayPrefs.getMaxRetries(this)) {
            finishWithResult(RESULT_FAILED, null);
            return;
        }
        textInfo.setText(R.string.alp_42447968_msg_try_again);
        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
    }

    private void finishWithResult(int resultCode, char[] pattern) {
        // The retry count is always put in. Keys use the running class's name, matching the EXTRA_
        // constants of this class or of a subclass.
        Intent data = new Intent().putExtra(extraKey(getClass().getName(), "RETRY_COUNT"), retryCount);
        // Only the create flow passes a pattern.
        if (pattern != null)
            data.putExtra(extraKey(getClass().getName(), "PATTERN"), pattern);
        setResult(resultCode, data);
        finish();
    }

    private Encrypter loadEncrypter() {
        // The class name saved in prefs wins; otherwise the activity's manifest meta-data gives
        // it.
        char[] className = LockPatternPrefs.PatternPrefs.loadEncrypterClass(this);
        try {
            String name = className != null ? new String(className)
                    : getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(METADATA_ENCRYPTER_CLASS);
            return (Encrypter) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the screen like the cancel button, so the caller gets the retry count with
        // RESULT_CANCELED.
        finishWithResult(RESULT_CANCELED, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views are built
        // with it; 0 keeps the manifest theme.
        int theme = getIntent().getIntExtra(ActivityIntent.EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alp_42447968_activity_lock_pattern);

        // Loaded before any drawing can reach EncryptTask.
        encrypter = loadEncrypter();
        textInfo = Views.findById(this, R.id.alp_42447968_textview_info);
        progressBar = Views.findById(this, R.id.alp_42447968_progress_bar);
        lockPatternView = Views.findById(this, R.id.alp_42447968_view_lock_pattern);
        lockPatternView.setInStealthMode(LockPatternPrefs.DisplayPrefs.isStealthMode(this));
        lockPatternView.setOnPatternListener(patternListener);
        Views.findById(this, R.id.alp_42447968_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(RESULT_CANCELED, null);
            }
        });

        String action = getIntent().getAction();
        if (ACTION_CREATE_PATTERN.equals(action))
            textInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
        else if (ACTION_COMPARE_PATTERN.equals(action))
            textInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        else if (ACTION_VERIFY_CAPTCHA.equals(action)) {
            // One cell at a time, each reachable from the last in a straight stroke.
            captchaPattern = new ArrayList<>();
            Random random = new Random();
            // Draws random cells from 0 to 8 until the configured count is reached, skipping cells
            // already used and cells not reachable from the last one.
            for (int count = LockPatternPrefs.DisplayPrefs.getCaptchaWiredDots(this); captchaPattern.size() < count; ) {
                LockPatternView.Cell cell = LockPatternView.Cell.of(random.nextInt(9));
                if (!captchaPattern.contains(cell) && canReach(cell))
                    captchaPattern.add(cell);
            }
            textInfo.setText(R.string.alp_42447968_msg_redraw_captcha);
            lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, captchaPattern);
        }
    }

    /**
     * @return whether a straight stroke from the last captcha cell to {@code cell} passes over no unused cell.
     */
    private boolean canReach(LockPatternView.Cell cell) {
        if (captchaPattern.isEmpty())
            return true;
        int last = captchaPattern.get(captchaPattern.size() - 1).getIndex(), next = cell.getIndex();
        // Cells are numbered row by row in a 3 by 3 grid. A cell lies between two cells when their
        // rows and their columns each differ by 0 or 2, that is when both sums are even, and it is
        // their average. For 0 and 8 it is 4, and for 0 and 2 it is 1; 0 and 5 have an odd row
        // sum, so no cell lies between them.
        boolean cellBetween = (last / 3 + next / 3) % 2 == 0 && (last % 3 + next % 3) % 2 == 0;
        // Reachable if no cell lies between, or if the one between is already in the captcha,
        // since a cell cannot be used twice.
        return !cellBetween || captchaPattern.contains(LockPatternView.Cell.of((last + next) / 2));
    }

}
