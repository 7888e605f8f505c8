/*
 * Main demo screen. It hosts MainFragment in R.id.fragment_main and a floating button that leads
 * to ActivityCodebook. When ads are supported and not turned off, a banner and an interstitial are
 * loaded. Pressing the button shows a loaded interstitial first, and closing that ad opens the
 * codebook and loads the next one. The banner follows the activity's pause, resume and destroy.
 * Results for request codes 99 and 100 set the no-ads setting and remove the banner once ads are
 * off. R.id.root is the anchor for snackbars from BaseActivity.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.common.AppSettings;
import app.common.AdsConfig.AdHelper;
import app.receivers.MainReceiver;
import app.settings.MainFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import group.pals.android.lib.ui.lockpattern.demo.R;

import bratania.android.fad7.utils.Views;

public class DemoActivity extends BaseActivity implements MainFragment.FabController {

    private static final String logTag = DemoActivity.class.getName();

    private ViewGroup adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    private FloatingActionButton fab;
    /**
     * Only the codebook button is handled. Without a loaded interstitial it goes straight to the
     * codebook; otherwise the interstitial's onAdClosed opens it.
     */
    private final View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fab_code_book:
                    if (AdHelper.isAdsSupported() && interstitialAd != null && interstitialAd.isLoaded())
                        interstitialAd.show();
                    else /* just go to codebook */ActivityCodebook.start(getContext());
                    break;
            }
        }
    };

    /**
     * Returning a real view ID makes BaseActivity register the snackbar receiver for this screen.
     */
    @Override
    protected int getSnackbarAnchorId() {
        return R.id.root;
    }

    /**
     * Called by MainFragment through FabController. The null check covers calls made before
     * onCreate has found the button.
     */
    @Override
    public void hideFab() {
        if (fab != null)
            fab.setVisibility(View.GONE);
    }

    @Override
    public void showFab() {
        if (fab != null)
            fab.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the banner and interstitial ads, unless ads are not supported or disabled.
     */
    private void loadAds() {
        // Nothing is created when ads are unsupported or turned off; bannerAd and interstitialAd
        // stay null, and the code that uses them checks for null.
        if (AdHelper.isAdsSupported() && !AppSettings.isNoAds(this)) {
            bannerAd = new AdView(this);
            bannerAd.setAdSize(AdSize.BANNER);
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            adContainer = Views.findById(this, R.id.view_group_ads);

            // The banner goes into the container only once an ad has loaded. A failed load empties
            // the container, so no blank ad space is left.
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adContainer.removeAllViews();
                    adContainer.addView(bannerAd);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adContainer.removeAllViews();
                }
            });

            bannerAd.loadAd(AdHelper.buildAdRequest());

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("ALPD_899B87FD_103", logTag + " >> AdMob interstitial ad >>> onAdLoaded()");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("ALPD_899B87FD_103", logTag + " >> AdMob interstitial ad >>> onAdFailedToLoad() >> " + errorCode);
                }

                // Closing the interstitial queues the next one, so a later button press can show
                // an ad again, and then continues to the codebook the user asked for.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitialAd.loadAd(AdHelper.buildAdRequest());
                    ActivityCodebook.start(getContext());
                }
            });

            interstitialAd.loadAd(AdHelper.buildAdRequest());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 99 and 100 are handled alike: RESULT_OK turns no-ads on, and any other result
        // turns it off. When ads end up off, the banner is removed from view and destroyed.
        switch (requestCode) {
            case 99:
                // nobreak
            case 100:
                AppSettings.setNoAds(this, resultCode == Activity.RESULT_OK);
                if (AppSettings.isNoAds(this)) {
                    if (adContainer != null)
                        adContainer.removeAllViews();
                    // The field is cleared before destroy, so onPause, onResume and onDestroy skip
                    // the destroyed banner.
                    AdView banner = bannerAd;
                    bannerAd = null;
                    if (banner != null)
                        banner.destroy();
                }
                break;
        }
    }

    /**
     * First, handles back press in {@link MainFragment}, otherwise does default behavior.
     */
    @Override
    public void onBackPressed() {
        // MainFragment gets the first chance at the back key. The activity's default handling runs
        // only when the fragment is missing or returns false.
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        if (mainFragment == null || !mainFragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and MainFragment's container are declared through the builder before
        // super.onCreate.
        with()
                .setLayout(R.layout.activity_demo)
                .addFragment(MainFragment.class, R.id.fragment_main);

        super.onCreate(savedInstanceState);

        //@formatter:off
        fab = Views.findById(this, R.id.fab_code_book);
        ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).setBehavior(new FloatingActionButton.Behavior());

        // Installs the standard FloatingActionButton.Behavior, then attaches the shared click
        // listener to the button.
        for (View v : new View[] {fab})
            v.setOnClickListener(fabClickListener);
        //@formatter:on

        loadAds();

        // MainReceiver is set up last, once the layout and ads are ready.
        MainReceiver.init(this);
    }

    @Override
    protected void onDestroy() {
        // The ad listener is cleared before destroy, so no load callback reaches this finishing
        // activity.
        AdView banner = bannerAd;
        bannerAd = null;
        if (banner != null) {
            banner.setAdListener(null);
            banner.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner is paused before and resumed after the superclass call, so it stays inactive
        // while the activity is in the background.
        if (bannerAd != null)
            bannerAd.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null)
            bannerAd.resume();
    }

}
