/*
 * Exercises IabActivity's purchase, verify and consume actions by launching it with built intents
 * and reading the result code it finishes with. Purchases live in BillingClient's static store:
 * tests add purchases or pay the next purchase flow there, and tearDown empties it so none leaks
 * into the next test. Each intent points time verification at a TimeServer on the loopback
 * address, whose reported clock can be shifted. run() waits for the activity to finish. The codes
 * seen here are RESULT_OK and 1 to 6, and each test shows which inputs lead to which.
 */
package bratania.android.elgoog.iab;

import static app.common.LicenseVerifier.LicenseCodebook.CODEBOOK;
import static bratania.android.elgoog.iab.IabActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Parcel;

import app.common.LicenseVerifier.LicenseCodebook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {

    /** A time server on 127.0.0.1 whose Date header is {@link #offset} ms from now. */
    public static final class TimeServer extends Thread {
        /**
         * Bound to port 0, so the system picks a free port, which url() reports; closing it ends
         * the serving thread.
         */
        public final ServerSocket socket;
        /**
         * Volatile because the test thread sets it while the server thread reads it for each
         * reply.
         */
        public volatile long offset;

        public TimeServer() throws Exception {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // Made a daemon so a server left running does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }

        @Override
        public void run() {
            // Locale.US and GMT give the English day and month names and the zone that an HTTP
            // Date header uses.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // Any exception, including the one accept throws once the socket is closed, ends
                // the loop and the thread.
                while (true) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Skips the request line and headers up to the blank line; nothing after
                        // them is read.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
                            ;
                        OutputStream out = s.getOutputStream();
                        // The Date is the current time plus offset, so a positive offset makes the
                        // server's clock run ahead of the device's.
                        out.write(("HTTP/1.1 200 OK\r\nDate: " + format.format(new Date(System.currentTimeMillis()
                                + offset)) + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                        out.flush();
                    }
                }
            } catch (Exception closed) {
            }
        }
    }

    /** Runs the activity until it finishes, and returns its shadow. */
    public static ShadowActivity run(Intent intent) throws InterruptedException {
        // Only create() runs. The loop then polls up to 3000 times at 10 ms, about 30 seconds,
        // idling the main looper each time so results posted from other threads are delivered.
        Activity activity = Robolectric.buildActivity(IabActivity.class, intent).create().get();
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the activity has not finished within that time.
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    private TimeServer server;

    @Before
    public void setUp() throws Exception {
        server = new TimeServer();
    }

    @After
    public void tearDown() throws Exception {
        server.socket.close();
        BillingClient.removeAllPurchases();
    }

    private Intent purchase() {
        // Each intent carries the local server's URL, so time verification asks the TimeServer
        // started for this test.
        return IntentBuilder.forPurchase(RuntimeEnvironment.getApplication(), "key", CODEBOOK).getIntent()
                .putExtra(EXTRA_TIME_VERIFICATION_SERVER, server.url());
    }

    private Intent verify() {
        return IntentBuilder.forVerifyPurchases(RuntimeEnvironment.getApplication(), "key",
                LicenseCodebook.getAllCodebooks()).getIntent().putExtra(EXTRA_TIME_VERIFICATION_SERVER, server.url());
    }

    private Intent consume() {
        // An explicit intent for the consume action, naming the SKU to consume.
        return new Intent(ACTION_CONSUME_PURCHASE, null, RuntimeEnvironment.getApplication(), IabActivity.class)
                .putExtra(EXTRA_SKU, CODEBOOK).putExtra(EXTRA_TIME_VERIFICATION_SERVER, server.url());
    }

    @Test
    public void purchaseFlow() throws Exception {
        // With no purchase and nothing paid, the flow ends with code 4.
        assertEquals(4, run(purchase()).getResultCode());

        // A payload that is not a challenge from the codebook is rejected with code 5.
        BillingClient.payNextPurchaseFlow(new Purchase(CODEBOOK.id, "forged", 1));
        assertEquals(5, run(purchase()).getResultCode());

        // A payload from createChallenge passes and is recorded with purchase time 2.
        BillingClient.payNextPurchaseFlow(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge(), 2));
        assertEquals(Activity.RESULT_OK, run(purchase()).getResultCode());

        // Now found, and carried back in the SKU's parcel.
        ShadowActivity found = run(purchase());
        assertEquals(3, found.getResultCode());
        // Writing the SKU into a Parcel and reading it back checks that it survives parceling;
        // setDataPosition(0) rewinds so the read starts at what was written.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(found.getResultIntent().getParcelableExtra(EXTRA_SKU), 0);
        parcel.setDataPosition(0);
        SkuItem sku = parcel.readParcelable(getClass().getClassLoader());
        assertEquals(CODEBOOK.id, sku.id);
        assertEquals(2, sku.purchase.getPurchaseTime());
        // The payload carried back in the parcel still verifies against the SKU.
        assertTrue(sku.verify(sku.purchase.getDeveloperPayload()));
    }

    @Test
    public void verifyAndConsume() throws Exception {
        // Code 2 comes back when there is no purchase to verify or to consume.
        assertEquals(2, run(verify()).getResultCode());
        assertEquals(2, run(consume()).getResultCode());

        // A challenge with one character appended does not count as a purchase, so verify still
        // answers 2.
        BillingClient.addPurchase(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge() + "0", 5));
        assertEquals(2, run(verify()).getResultCode());

        BillingClient.addPurchase(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge(), 5));
        ShadowActivity verified = run(verify());
        assertEquals(Activity.RESULT_OK, verified.getResultCode());
        ArrayList<SkuItem> skus = verified.getResultIntent().getParcelableArrayListExtra(EXTRA_SKU_LIST);
        assertEquals(5, skus.get(0).purchase.getPurchaseTime());

        // Consuming only purchases made before time 5 skips one made at 5, giving code 1. Without
        // that extra the consume succeeds, and verify then finds nothing.
        assertEquals(1, run(consume().putExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, 5L)).getResultCode());
        assertEquals(Activity.RESULT_OK, run(consume()).getResultCode());
        assertEquals(2, run(verify()).getResultCode());

        // An existing purchase consumed first, then a new flow: unpaid.
        BillingClient.addPurchase(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge(), 5));
        // The existing purchase is consumed before the new flow, which nobody paid, so the result
        // is 4 and a later verify finds nothing.
        assertEquals(4, run(purchase().putExtra(EXTRA_CONSUME_EXISTING_PURCHASE, true)).getResultCode());
        assertEquals(2, run(verify()).getResultCode());
    }

    @Test
    public void timeNotVerified() throws Exception {
        BillingClient.addPurchase(new Purchase(CODEBOOK.id, CODEBOOK.createChallenge(), 5));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };

        // Not the owner's signature, and no server of its own.
        Intent noServer = verify();
        noServer.removeExtra(EXTRA_TIME_VERIFICATION_SERVER);
        // While a valid purchase is in the store, every case below still ends with code 6: the
        // purchase alone is not enough when the time cannot be verified.
        assertEquals(6, run(noServer).getResultCode());

        // Moves the server's clock 2 × 86,400,000 ms, two days, ahead of the device.
        server.offset = 2 * 86400000L;
        assertEquals(6, run(verify()).getResultCode());

        // Built before the close, so the intent names the server's port; the connection it tries
        // then fails.
        Intent down = verify();
        server.socket.close();
        assertEquals(6, run(down).getResultCode());
    }
}
