package bratania.android.elgoog.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.intent.ActivityIntent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that verifies the device time, then performs an in-app billing action.
 * 
 */
public final class IabActivity extends Activity implements BillingClient.SetupFinishedListener,
        BillingClient.QueryInventoryListener, BillingClient.PurchaseFinishedListener,
        BillingClient.ConsumeFinishedListener {

    private static final String CLASS_NAME = IabActivity.class.getName();

    /**
     * You should specify a {@link SkuItem} using {@link #EXTRA_SKU} for this action. If you forget to do that, an
     * {@link IllegalArgumentException} will be thrown.
     * <p>
     * If a verified SKU purchase is found, {@link #EXTRA_SKU} will return with its {@link SkuItem#purchase} set, and
     * return code is {@code 3}, unless {@link #EXTRA_CONSUME_EXISTING_PURCHASE} asks to consume it first.
     * <p>
     * If SKU purchase is not found, the purchase flow is launched, and this activity will finish with return code
     * {@link Activity#RESULT_OK} if the purchase succeeds.
     * 
     * @see #EXTRA_SKU
     */
    public static final String ACTION_PURCHASE_ITEM = CLASS_NAME + ".PURCHASE_ITEM";

    /**
     * You should specify list of {@link SkuItem} using {@link #EXTRA_SKU_LIST} for this action. If at least one
     * purchase is verified, this activity will finish with return code {@link Activity#RESULT_OK} and
     * {@link #EXTRA_SKU_LIST} will return a list of verified {@link SkuItem}. Each item will have its
     * {@link SkuItem#purchase} set. Otherwise the return code is {@code 2}.
     * <p>
     * If a {@code null} or empty list is passed, an {@link IllegalArgumentException} will be thrown.
     */
    public static final String ACTION_VERIFY_PURCHASES = CLASS_NAME + ".VERIFY_PURCHASES";

    /**
     * You should specify a {@link SkuItem} using {@link #EXTRA_SKU} for this action. If you forget to do that, an
     * {@link IllegalArgumentException} will be thrown. If the SKU is found, it will be consumed; otherwise, return code
     * {@code 2} will be returned.
     */
    public static final String ACTION_CONSUME_PURCHASE = CLASS_NAME + ".CONSUME_PURCHASE";

    /**
     * License key given to {@link BillingClient}.
     */
    public static final String EXTRA_LICENSE_KEY = CLASS_NAME + ".LICENSE_KEY";

    /**
     * You should specify a {@link SkuItem} using this.
     * 
     * @see #ACTION_PURCHASE_ITEM
     * @see #ACTION_CONSUME_PURCHASE
     */
    public static final String EXTRA_SKU = CLASS_NAME + ".SKU";

    /**
     * You should specify a list of {@link SkuItem} with this key.
     * 
     * @see #ACTION_VERIFY_PURCHASES
     */
    public static final String EXTRA_SKU_LIST = CLASS_NAME + ".SKU_LIST";

    /**
     * Set this to indicate the activity should consume existing purchase before doing the actual purchase. Please note
     * this flag has no effect if the purchase not found.
     * <p>
     * For safety, this activity will check {@link Purchase#getPurchaseTime()} to compare with the value in
     * {@link #EXTRA_CONSUME_IF_PURCHASE_BEFORE}.
     * 
     * @see #ACTION_PURCHASE_ITEM
     * @see #EXTRA_CONSUME_IF_PURCHASE_BEFORE
     */
    public static final String EXTRA_CONSUME_EXISTING_PURCHASE = CLASS_NAME + ".CONSUME_EXISTING_PURCHASE";

    /**
     * If a purchase was found and its {@link Purchase#getPurchaseTime()}, which is given by Google, is before this
     * value, consume the purchase. In UNIX time, in milliseconds. Default value is {@link Long#MAX_VALUE}.
     * 
     * @see #EXTRA_TIME_VERIFICATION_SERVER
     */
    public static final String EXTRA_CONSUME_IF_PURCHASE_BEFORE = CLASS_NAME + ".CONSUME_IF_PURCHASE_BEFORE";

    /**
     * Set this in order to not verify developer payloads of found purchases. Default value is {@code false}.
     * 
     * @see SkuItem#getPayload()
     */
    public static final String EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS = CLASS_NAME + ".DONT_VERIFY_DEVELOPER_PAYLOADS";

    /**
     * URL of a server whose HTTP {@code Date} header is used to verify the device time. If this is not set, a default
     * server is used, which only works for apps signed with one of the known signatures.
     * 
     * @see #EXTRA_CONSUME_IF_PURCHASE_BEFORE
     */
    public static final String EXTRA_TIME_VERIFICATION_SERVER = CLASS_NAME + ".TIME_VERIFICATION_SERVER";

    /* Private stuffs. */
    private BillingClient billingClient;

    /* ACTIONs */
    private SkuItem sku;
    private ArrayList<SkuItem> skus;

    /**
     * Called when the setup is finished.
     */
    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            billingClient.queryInventoryAsync(this);
        } else {
            Intent result1 = new Intent();
            if (sku != null)
                result1.putExtra(EXTRA_SKU, sku);
            else
                result1.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<SkuItem>(0));

            setResult(4, result1);
            finish();
        }// if setup not successful
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        if (billingClient == null)
            return;

        if (result.isFailure()) {
            Intent result1 = new Intent();
            if (sku != null)
                result1.putExtra(EXTRA_SKU, sku);
            else
                result1.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<SkuItem>(0));

            setResult(4, result1);
            finish();
        } else {
            final boolean DONT_VERIFY_PAYLOAD = getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS,
                    false);
            boolean found = false;
            Purchase purchase = null;
            ArrayList<SkuItem> verifiedSkuList = null;
            if (sku != null) {
                /* BEGIN PROCESS A SKU */
                if ((purchase = inventory.getPurchase(sku.id)) != null
                        && (DONT_VERIFY_PAYLOAD || sku.verifyDeveloperPayload(purchase.getDeveloperPayload())))
                    found = true;
                if (found)
                    sku.purchase = purchase;
                else
                    purchase = null;
                /* END PROCESS A SKU */
            }
            else {
                /* BEGIN PROCESS A LIST OF SKUs */
                for (SkuItem item : skus) {
                    purchase = inventory.getPurchase(item.id);
                    if (purchase != null
                            && (DONT_VERIFY_PAYLOAD || item.verifyDeveloperPayload(purchase.getDeveloperPayload()))) {
                        found = true;
                        item.purchase = purchase;
                        if (verifiedSkuList == null)
                            verifiedSkuList = new ArrayList<SkuItem>();
                        verifiedSkuList.add(item);
                    }
                }// for
                /* END PROCESS A LIST OF SKUs */
            }// if - else

            final String ACTION = getIntent().getAction();

            final long TIME = getIntent().getLongExtra(EXTRA_CONSUME_IF_PURCHASE_BEFORE, Long.MAX_VALUE);

            if (found) {
                if (ACTION_PURCHASE_ITEM.equals(ACTION)) {
                    if (getIntent().getBooleanExtra(EXTRA_CONSUME_EXISTING_PURCHASE, false)
                            && TIME > sku.purchase.getPurchaseTime()) {
                        billingClient.consume(purchase, IabActivity.this);
                    } //
                    else {
                        setResult(3, new Intent().putExtra(EXTRA_SKU, sku));
                        finish();
                    }
                } //
                else if (ACTION_CONSUME_PURCHASE.equals(ACTION)) {
                    if (TIME > sku.purchase.getPurchaseTime()) {
                        billingClient.consume(purchase, IabActivity.this);
                    } //
                    else {
                        setResult(1, new Intent().putExtra(EXTRA_SKU, sku));
                        finish();
                    }
                }//
                else if (ACTION_VERIFY_PURCHASES.equals(ACTION)) {
                    setResult(Activity.RESULT_OK,
                            new Intent().putParcelableArrayListExtra(EXTRA_SKU_LIST, verifiedSkuList));
                    finish();
                }// if - else if - else if
            }// if found
            else if (ACTION_PURCHASE_ITEM.equals(ACTION)) {
                billingClient.launchPurchaseFlow(this, sku.id, 99, this, sku.getPayload());
            }//
            else if (ACTION_VERIFY_PURCHASES.equals(ACTION)) {
                setResult(2);
                finish();
            }//
            else if (ACTION_CONSUME_PURCHASE.equals(ACTION)) {
                setResult(2, new Intent().putExtra(EXTRA_SKU, sku));
                finish();
            }
        }// if - else
    }

    /**
     * Called when purchase is finished.
     */
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (billingClient == null)
            return;

        Intent result1 = new Intent().putExtra(EXTRA_SKU, sku);
        if (result.isFailure()) {
            setResult(4, result1);
            finish();
        } //
        else if (!getIntent().getBooleanExtra(EXTRA_DONT_VERIFY_DEVELOPER_PAYLOADS, false)
                && !sku.verifyDeveloperPayload(purchase.getDeveloperPayload())) {
            setResult(5, result1);
            finish();
        } //
        else if (TextUtils.equals(this.sku.id, purchase.getSku())) {
            setResult(RESULT_OK, result1);
            finish();
        }
    }

    /**
     * Called when consuming finishes.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        /* By default, the value of the result is failure. */
        int returnCode = 4;
        final String ACTION = getIntent().getAction();

        Intent result1 = new Intent().putExtra(EXTRA_SKU, sku);
        if (ACTION_PURCHASE_ITEM.equals(ACTION))
            if (result.isSuccess())
                billingClient.launchPurchaseFlow(this, sku.id, 99, this, sku.getPayload());
            else {
                setResult(4, result1);
                finish();
            }//
            else if (ACTION_CONSUME_PURCHASE.equals(ACTION)) {
            if (result.isSuccess())
                returnCode = Activity.RESULT_OK;

            setResult(returnCode, result1);
            finish();
        }//
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingClient == null || !billingClient.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String ACTION = getIntent().getAction();
        if (ACTION_PURCHASE_ITEM.equals(ACTION) || ACTION_CONSUME_PURCHASE.equals(ACTION)) {
            sku = getIntent().getParcelableExtra(EXTRA_SKU);
            if (sku == null)
                throw new IllegalArgumentException("Missing SKU");
        }//
        else if (ACTION_VERIFY_PURCHASES.equals(ACTION)) {
            skus = getIntent().getParcelableArrayListExtra(EXTRA_SKU_LIST);
            if (skus == null || skus.isEmpty())
                throw new IllegalArgumentException("Missing SKU list");
        }//
        else
            throw new IllegalArgumentException("Please use one of supported actions");

        if (Build.VERSION.SDK_INT >= 11)
            setFinishOnTouchOutside(false);

        setContentView(R.layout.elgoog_iab_ca6d0d5f__activity__iab);

        /* Set the default result. */
        Intent result = new Intent();
        if (sku != null)
            result.putExtra(EXTRA_SKU, sku);
        else
            result.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<SkuItem>(0));
        setResult(Activity.RESULT_CANCELED, result);

        timeVerificationTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                String timeVerificationServer = null;
                if (!getIntent().hasExtra(EXTRA_TIME_VERIFICATION_SERVER)) {
                    try {
                        String sha512 = Crypto.digestColonHex("SHA-512", Crypto.getAppSignature(IabActivity.this));
                        boolean owner = false;
                        for (String s : APP_SIGNATURE_HASHES) {
                            if (sha512.equals(s)) {
                                owner = true;
                                break;
                            }
                        }// for

                        if (owner) {
                            timeVerificationServer = "http://timeserver.example";
                        }// if owner
                        else {
                            Log.e("ELGOOG_IAB_CA6D0D5F_8.0.0", CLASS_NAME
                                    + " >> Your app is not Sam Example's, please provide your own time verification server.");

                            return false;
                        }// if not owner
                    }//
                    catch (Throwable t) {
                        Log.e("ELGOOG_IAB_CA6D0D5F_8.0.0", t.getMessage(), t);

                        return false;
                    }//
                }// if the developer does not provide link
                else
                    timeVerificationServer = getIntent().getStringExtra(EXTRA_TIME_VERIFICATION_SERVER);

                try {
                    if (TextUtils.isEmpty(timeVerificationServer))
                        return false;

                    HttpURLConnection conn = (HttpURLConnection) new URL(timeVerificationServer).openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("HEAD");
                    try {
                        conn.connect();
                        long serverTime = conn.getDate(), localTime = System.currentTimeMillis();

                        Log.i("ELGOOG_IAB_CA6D0D5F_8.0.0", CLASS_NAME + " >> server date: " + new Date(serverTime)
                                + " | local date: " + new Date(localTime));

                        // Local time must be within one day of the server's time
                        return Math.abs(localTime - serverTime) <= 86400000L;
                    }// try: get server's time
                    finally {
                        conn.disconnect();
                    }// finally
                }//
                catch (Throwable t) {
                    Log.e("ELGOOG_IAB_CA6D0D5F_8.0.0", t.getMessage(), t);

                    return false;
                }//
            }// doInBackground()

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (!isCancelled() && Boolean.TRUE.equals(result)) {
                    if (!isFinishing()) {
                        billingClient = new BillingClient(IabActivity.this, getIntent()
                                .getStringExtra(EXTRA_LICENSE_KEY));
                        billingClient.setEnabled(false);
                        billingClient.startSetup(IabActivity.this);
                    }// if is not finishing
                }// if successful
                else {
                    Intent intent = new Intent();
                    if (sku != null)
                        intent.putExtra(EXTRA_SKU, sku);
                    else
                        intent.putParcelableArrayListExtra(EXTRA_SKU_LIST, new ArrayList<SkuItem>(0));

                    setResult(6, intent);
                    finish();
                }// if not successful
            }// onPostExecute()
        };
        if (Build.VERSION.SDK_INT >= 11)
            timeVerificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            timeVerificationTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (timeVerificationTask != null)
            timeVerificationTask.cancel(true);

        if (billingClient != null) {
            try {
                billingClient.dispose();
                billingClient = null;
            }// try: clean up
            catch (Throwable t) {
                Log.d("ELGOOG_IAB_CA6D0D5F_8.0.0", t.getMessage(), t);
            }// catch: Throwable
        }// if helper is not null
        super.onDestroy();
    }

    /**
     * Intent builder.
     * 
     */
    public static final class IntentBuilder extends ActivityIntent {

        private IntentBuilder(Context context, String action) {
            super(context, new Intent(action, null, context, IabActivity.class));
        }

        /**
         * In case of {@link IabActivity#ACTION_PURCHASE_ITEM}.
         * 
         * @see #setSku(SkuItem)
         * @see #setLicenseKey(String)
         * @see #setConsumeExisting(boolean)
         */
        public static IntentBuilder forPurchase(Context context, String licenseKey, SkuItem sku) {
            return (IntentBuilder) new IntentBuilder(context, IabActivity.ACTION_PURCHASE_ITEM).setLicenseKey(
                    licenseKey).setSku(sku);
        }

        /**
         * In case of {@link IabActivity#ACTION_VERIFY_PURCHASES}.
         * 
         * @see #setSkus(ArrayList)
         * @see #setLicenseKey(String)
         */
        public static IntentBuilder forVerifyPurchases(Context context, String licenseKey, ArrayList<SkuItem> skus) {
            return (IntentBuilder) new IntentBuilder(context, IabActivity.ACTION_VERIFY_PURCHASES).setLicenseKey(
                    licenseKey).setSkus(skus);
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setSku(SkuItem sku) {
            getIntent().putExtra(EXTRA_SKU, sku);

            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setLicenseKey(String key) {
            getIntent().putExtra(EXTRA_LICENSE_KEY, key);

            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setSkus(ArrayList<SkuItem> skus) {
            getIntent().putParcelableArrayListExtra(EXTRA_SKU_LIST, skus);

            return (T) this;
        }

        /**
         * Sets {@link IabActivity#EXTRA_CONSUME_EXISTING_PURCHASE}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setConsumeExisting(boolean c) {
            getIntent().putExtra(EXTRA_CONSUME_EXISTING_PURCHASE, c);

            return (T) this;
        }

    }// IntentBuilder

    /* Time verification stuffs. */
    /**
     * SHA-512 hashes of the app signatures allowed to use the default time verification server.
     */
    private static final String[] APP_SIGNATURE_HASHES = {
            "ea:91:53:24:a3:52:24:8d:82:a2:bc:e1:bf:55:8e:65:3c:11:9b:3c:fe:83:76:32:8e:ce:28:68:1e:d2:34:f9:ca:82:48:e6:c6:0e:ff:52:2a:0d:67:b5:8a:d2:f9:52:77:f6:c8:7d:42:50:cf:72:6b:92:3b:7c:40:8f:68:98",
            "79:98:87:1f:8f:e5:97:55:00:20:97:cd:40:d4:5b:f7:9d:68:84:34:e8:df:21:bd:4c:1b:75:93:8d:12:73:df:f4:e2:7c:65:69:0c:31:e0:16:e2:72:3f:94:b7:cf:56:bb:fe:8b:2e:18:95:b3:0b:33:2e:6e:9d:15:ed:1d:26",
            "df:09:e1:01:6c:11:bb:12:47:70:fe:5a:a5:c5:e4:2e:44:50:7c:71:a4:3b:d4:58:3d:bf:dd:ff:ae:2b:02:5b:e0:27:ba:94:49:b6:5a:b1:e0:58:f4:6b:7e:71:db:ee:fb:e0:55:68:f6:b8:16:0f:9e:7a:c0:02:ec:ab:6c:3c" };

    private AsyncTask<Void, Void, Boolean> timeVerificationTask;
}// IabActivity
