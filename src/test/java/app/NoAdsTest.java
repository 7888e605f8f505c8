package app;

import static app.common.LicenseVerifier.LicenseCodebook.CODEBOOK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AppSettings;
import app.common.LicenseVerifier.LicenseCodebook;

import bratania.android.elgoog.iab.BillingClient;
import bratania.android.elgoog.iab.IabActivity;
import bratania.android.elgoog.iab.IabActivityTest;
import bratania.android.elgoog.iab.IabActivityTest.TimeServer;
import bratania.android.elgoog.iab.Purchase;

import group.pals.android.lib.ui.lockpattern.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NoAdsTest {

    @After
    public void tearDown() {
        BillingClient.removeAllPurchases();
    }

    /** Runs the billing screen that {@code demo} started, against {@code server}, and hands its result back. */
    private static int runStarted(DemoActivity demo, TimeServer server) throws Exception {
        Intent started = shadowOf(demo).getNextStartedActivityForResult().intent;
        ShadowActivity iab = IabActivityTest.run(new Intent(started)
                .putExtra(IabActivity.EXTRA_TIME_VERIFICATION_SERVER, server.url()));
        shadowOf(demo).receiveResult(started, iab.getResultCode(), iab.getResultIntent());
        return iab.getResultCode();
    }

    @Test
    public void removeAdsAndRestorePurchases() throws Exception {
        TimeServer server = new TimeServer();
        try {
            // Signed, as an install would be.
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };

            DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup ads = demo.findViewById(R.id.view_group_ads);
            assertEquals(1, ads.getChildCount());

            // The buttons decode the license key, whose redacted parts decode to nothing: no billing screen starts.
            for (int button : new int[] { R.id.button_remove_ads, R.id.button_restore_purchases }) {
                demo.findViewById(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(demo.getString(R.string.pmsg_license_unavailable),
                        ((TextView) demo.findViewById(R.id.snackbar_text)).getText().toString());
            }
            assertNull(shadowOf(demo).getNextStartedActivityForResult());

            // The screens that the buttons start, with a key that the stand-in does not check.
            // Remove ads: the store's flow ends unpaid; the banner stays.
            demo.startActivityForResult(
                    IabActivity.IntentBuilder.forPurchase(demo, "key", CODEBOOK).getIntent(), 100);
            assertEquals(4, runStarted(demo, server));
            assertFalse(AppSettings.isNoAds(demo));
            assertEquals(1, ads.getChildCount());

            // Restore purchases, with a purchase that the store holds: no ads from now on.
            BillingClient.addPurchase(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge(), 1));
            demo.startActivityForResult(IabActivity.IntentBuilder.forVerifyPurchases(demo, "key",
                    LicenseCodebook.getAllCodebooks()).getIntent(), 99);
            assertEquals(Activity.RESULT_OK, runStarted(demo, server));
            assertTrue(AppSettings.isNoAds(demo));
            assertEquals(0, ads.getChildCount());
        } finally {
            server.socket.close();
        }
    }
}
