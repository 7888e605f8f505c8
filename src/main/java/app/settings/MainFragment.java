/*
 * Wires the main screen's buttons to the lock pattern activity, pattern recovery, a settings
 * panel, in-app billing and the developer profile, and turns the lock pattern activity's results
 * into snackbar messages. The base-theme setting decides both which activity class
 * startLockPattern launches and which extra keys onActivityResult reads, so the two must stay in
 * step. The settings panel is a child SettingsFragment added once into view_group_settings. The
 * settings button and handleBackPressed toggle its visibility, and the host's floating button is
 * hidden while it shows.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.PatternRecoveryActivity;
import app.common.AppSettings.ThemeSettings;
import app.common.LicenseVerifier;
import app.common.SnackbarBroadcaster;
import group.pals.android.lib.ui.lockpattern.demo.R;
import bratania.android.elgoog.iab.IabActivity;
import bratania.android.fad7.utils.Views;
import bratania.android.hbprofile.HbpActivity;
import bratania.android.lockpattern.CustomLockPatternActivity;
import bratania.android.lockpattern.LockPatternActivity;
import bratania.android.lockpattern.prefs.LockPatternPrefs;

/**
 * The main screen's buttons: the lock pattern screen in its three modes, pattern recovery, the
 * settings panel, purchases and the developer profile.
 */
public class MainFragment extends Fragment {

    /**
     * The host's floating action button, hidden while the settings panel is open.
     */
    public interface FabController {

        void hideFab();

        void showFab();
    }

    /**
     * Request codes tell onActivityResult which mode ended; the purchase flows are started with
     * the host activity's own codes instead.
     */
    private static final int REQUEST_CREATE_PATTERN = 0;
    private static final int REQUEST_COMPARE_PATTERN = 1;
    private static final int REQUEST_VERIFY_CAPTCHA = 2;

    /**
     * @return the current pattern, in the encrypter's format; null if none was made.
     */
    public static char[] getDefaultPattern(Context context) {
        return LockPatternPrefs.PatternPrefs.loadPattern(context);
    }

    /**
     * Set in onViewCreated; it is still null before the view exists, which handleBackPressed
     * checks.
     */
    private View settingsView;

    /**
     * One listener for all buttons, dispatching on the clicked view's id; the ids are registered
     * in onViewCreated, so a new button needs an id there and a case here.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Context context = getContext();
            switch (view.getId()) {
                case R.id.button_create_pattern:
                    startLockPattern(LockPatternActivity.ACTION_CREATE_PATTERN, null, REQUEST_CREATE_PATTERN);
                    break;
                case R.id.button_compare_pattern:
                    // Passes the saved pattern as the one to compare against; when it is null, the
                    // activity falls back to loading the saved pattern itself.
                    startLockPattern(LockPatternActivity.ACTION_COMPARE_PATTERN, getDefaultPattern(context),
                            REQUEST_COMPARE_PATTERN);
                    break;
                case R.id.button_verify_captcha:
                    startLockPattern(LockPatternActivity.ACTION_VERIFY_CAPTCHA, null, REQUEST_VERIFY_CAPTCHA);
                    break;
                case R.id.button_recover_pattern:
                    startActivity(new Intent(context, PatternRecoveryActivity.class));
                    break;
                case R.id.button_settings:
                    // Toggles the panel: opens it when it is not visible and closes it otherwise.
                    showSettings(settingsView.getVisibility() != View.VISIBLE);
                    break;
                case R.id.button_remove_ads:
                case R.id.button_restore_purchases: {
                    final String licenseKey;
                    try {
                        licenseKey = LicenseVerifier.decodeLicense(context);
                    } catch (RuntimeException e) {
                        // No license key, no billing: the store is not asked.
                        SnackbarBroadcaster.show(context, getString(R.string.pmsg_license_unavailable),
                                Snackbar.LENGTH_LONG);
                        // This break leaves the switch, so neither billing intent is started.
                        break;
                    }
                    // Both flows are started through the host activity, so their results reach the
                    // activity's onActivityResult rather than this fragment's. Buying covers the
                    // one codebook, and restoring checks all of them.
                    if (view.getId() == R.id.button_remove_ads)
                        getActivity().startActivityForResult(IabActivity.IntentBuilder.forPurchase(context,
                                licenseKey, LicenseVerifier.LicenseCodebook.CODEBOOK).getIntent(), 100);
                    else
                        getActivity().startActivityForResult(IabActivity.IntentBuilder.forVerifyPurchases(context,
                                licenseKey, LicenseVerifier.LicenseCodebook.getAllCodebooks()).getIntent(), 99);
                    break;
                }
                case R.id.button_developer_profile:
                    startActivity(new Intent(context, HbpActivity.class));
                    break;
            }
        }
    };

    /**
     * Starts the base theme's lock pattern activity, in the theme that the settings pick.
     */
    private void startLockPattern(String action, char[] pattern, int requestCode) {
        Context context = getContext();
        // Base theme 0 selects the standard activity; any other value selects the custom one,
        // whose results carry its own extra keys.
        Class<? extends LockPatternActivity> activityClass = ThemeSettings.getBaseTheme(context) == 0
                ? LockPatternActivity.class : CustomLockPatternActivity.class;
        startActivityForResult(new LockPatternActivity.IntentBuilder(context, activityClass, action)
                .setPattern(pattern).setTheme(getTheme(context)).getIntent(), requestCode);
    }

    /**
     * Picks the style in order of precedence: dialog, then dialog-when-large, then full screen.
     * The dark action bar choice only applies to light styles outside the plain dialog. For
     * example, light on, dialog off, dialog-when-large on and dark action bar on gives
     * DialogWhenLarge_Light_DarkActionBar.
     */
    private static int getTheme(Context context) {
        boolean light = ThemeSettings.isUseLightTheme(context);
        boolean darkActionBar = ThemeSettings.isUseDarkActionBar(context);
        if (ThemeSettings.isUseDialogTheme(context))
            return light ? R.style.Alp_42447968_Theme_Dialog_Light : R.style.Alp_42447968_Theme_Dialog_Dark;
        if (ThemeSettings.isUseDialogWhenLargeTheme(context))
            return !light ? R.style.Alp_42447968_Theme_DialogWhenLarge_Dark
                    : darkActionBar ? R.style.Alp_42447968_Theme_DialogWhenLarge_Light_DarkActionBar
                    : R.style.Alp_42447968_Theme_DialogWhenLarge_Light;
        return !light ? R.style.Alp_42447968_Theme_Dark
                : darkActionBar ? R.style.Alp_42447968_Theme_Light_DarkActionBar : R.style.Alp_42447968_Theme_Light;
    }

    /**
     * Hides the host's floating button while the panel is open and shows it again when it closes,
     * but only if the host activity implements FabController.
     */
    private void showSettings(boolean show) {
        settingsView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (getActivity() instanceof FabController) {
            if (show) ((FabController) getActivity()).hideFab();
            else ((FabController) getActivity()).showFab();
        }
    }

    /**
     * @return true if it closed the settings panel.
     */
    public boolean handleBackPressed() {
        // Returns false, leaving back handling to the caller, when the view is not created yet or
        // the panel is already hidden.
        if (settingsView == null || settingsView.getVisibility() != View.VISIBLE)
            return false;
        showSettings(false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The keys of the extras depend on the activity, as in PatternRecoveryActivity.
        boolean standardMode = ThemeSettings.getBaseTheme(getContext()) == 0;
        // A null result intent counts as zero tries.
        int numberOfTries = data == null ? 0 : data.getIntExtra(standardMode
                ? LockPatternActivity.EXTRA_RETRY_COUNT : CustomLockPatternActivity.EXTRA_RETRY_COUNT, 0);
        String message;
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Only a create result carries a pattern; it is saved here as the current one and
                // shown in the message.
                if (requestCode == REQUEST_CREATE_PATTERN) {
                    char[] pattern = data.getCharArrayExtra(standardMode
                            ? LockPatternActivity.EXTRA_PATTERN : CustomLockPatternActivity.EXTRA_PATTERN);
                    LockPatternPrefs.PatternPrefs.savePattern(getContext(), pattern);
                    message = getString(R.string.pmsg_pattern_created, new String(pattern));
                } else if (requestCode == REQUEST_COMPARE_PATTERN)
                    message = getString(R.string.pmsg_pattern_matched);
                else message = getString(R.string.pmsg_captcha_passed);
                break;
            case Activity.RESULT_CANCELED:
                message = getString(android.R.string.cancel);
                break;
            case LockPatternActivity.RESULT_FAILED:
                message = getString(R.string.failed);
                break;
            // Any other result code shows no message at all.
            default:
                return;
        }
        // Shows the message with the retry count in parentheses, the plural form picked by that
        // same count.
        SnackbarBroadcaster.show(getContext(), String.format("%s (%s)", message,
                getResources().getQuantityString(R.plurals.pmsg_x_tries, numberOfTries, numberOfTries)),
                Snackbar.LENGTH_SHORT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Found before the listeners are set, since the settings case of the click listener reads
        // it.
        settingsView = Views.findById(view, R.id.view_group_settings);
        int[] ids = new int[]{R.id.button_create_pattern, R.id.button_compare_pattern, R.id.button_verify_captcha,
                R.id.button_recover_pattern, R.id.button_settings, R.id.button_remove_ads,
                R.id.button_restore_purchases, R.id.button_developer_profile};
        for (int id : ids)
            Views.findById(view, id).setOnClickListener(clickListener);

        // The settings fragment is added only on first creation. After a re-creation the child
        // fragment manager restores it, and adding it again would give a second copy.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .add(R.id.view_group_settings, new SettingsFragment())
                    .commit();
    }
}
