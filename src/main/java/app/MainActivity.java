/*
 * Entry activity with no screen of its own. It configures and launches PirateService, then goes on
 * to DemoActivity only when pirate mode is off. Either way, it finishes itself at the end.
 */
package app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.common.AppSettings;

import com.google.android.gms.ads.MobileAds;

import bratania.android.intent.ActivityIntent;
import bratania.android.uyenkha.PirateService;
import bratania.android.uyenkha.UkSettings;

/**
 * Sets up {@link PirateService}, then starts {@link DemoActivity} unless
 * {@link UkSettings} says otherwise.
 */
public class MainActivity extends Activity {

    /**
     * Starts this activity with the clear-top flags from ActivityIntent.
     */
    public static void start(Context context) {
        new ActivityIntent(context, MainActivity.class)
                .withClearTopFlags()
                .launch();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service gets a PendingIntent for ActivityPirate as its executor, plus the signature
        // key array and an iteration count. The kill-process value is null from Honeycomb on; on
        // older releases it is this process's PID.
        new PirateService.Builder(this)
                .setExecutor(PendingIntent.getActivity(
                        this, 0,
                        ActivityPirate.newIntent(this)
                        , PendingIntent.FLAG_CANCEL_CURRENT))
                .setFingerprintsArray(AppSettings.SIGNATURE_KEY)
                .setIterationCount(9)
                .setKillProcess(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? null
                        : Integer.valueOf(android.os.Process.myPid()))
                .launchService();

        // Ads are initialized and DemoActivity started only when UkSettings.isPirateMode() is false;
        // this activity always finishes without showing anything.
        if (!UkSettings.isPirateMode(this)) {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
            startActivity(new Intent(this, DemoActivity.class));
        }

        // finish runs on both branches, so this activity never stays on the back stack.
        finish();
    }

}
