// Stand-in for the store's billing service, which is not rebuilt: it answers unpaid. Its inventory
// holds no purchase unless a test's own call puts one there (addPurchase), and a purchase flow ends
// unpaid (cancelled by the user) unless a test's own call pays it (payNextPurchaseFlow). Answers are
// posted to the main thread, as the service's are.
package bratania.android.elgoog.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BillingClient {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private static final String TAG = "BillingClient";

    /* The user's purchases held by the store, by SKU. */
    private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /* The purchase that pays the next purchase flow of its SKU. */
    private static Purchase nextPayment;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = true;
    private boolean disposed;

    /**
     * @param licenseKey the app's key; the stand-in's purchases carry no signature to check with it.
     */
    public BillingClient(Context context, String licenseKey) {
    }

    /**
     * For tests only: the store holds {@code purchase} for the user.
     */
    public static void addPurchase(Purchase purchase) {
        synchronized (purchases) {
            purchases.put(purchase.getSku(), purchase);
        }
    }

    /**
     * For tests only: the next purchase flow of {@code purchase}'s SKU is paid, and answers with {@code purchase}.
     */
    public static void payNextPurchaseFlow(Purchase purchase) {
        synchronized (purchases) {
            nextPayment = purchase;
        }
    }

    /**
     * For tests only: the store holds no purchase, and no purchase flow will be paid.
     */
    public static void removeAllPurchases() {
        synchronized (purchases) {
            purchases.clear();
            nextPayment = null;
        }
    }

    /**
     * Turns debug logging on or off.
     */
    public void setEnabled(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void startSetup(final SetupFinishedListener listener) {
        post("setup", new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (purchases) {
            for (Purchase purchase : purchases.values())
                inventory.addPurchase(purchase);
        }
        post("inventory", new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK), inventory);
            }
        });
    }

    /**
     * Unless a test has paid it, the purchase of {@code sku} is not paid: the flow ends as cancelled by the user,
     * with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseFinishedListener listener, String developerPayload) {
        final Purchase paid;
        synchronized (purchases) {
            paid = nextPayment != null && nextPayment.getSku().equals(sku) ? nextPayment : null;
            if (paid != null) {
                nextPayment = null;
                purchases.put(sku, paid);
            }
        }
        post("purchase of " + sku + (paid != null ? ": paid" : ": not paid"), new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(
                        new BillingResult(paid != null ? BillingResult.OK : BillingResult.USER_CANCELED), paid);
            }
        });
    }

    public void consume(final Purchase purchase, final ConsumeFinishedListener listener) {
        final boolean owned;
        synchronized (purchases) {
            owned = purchases.remove(purchase.getSku()) != null;
        }
        post("consume " + purchase.getSku() + (owned ? "" : ": not owned"), new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase,
                        new BillingResult(owned ? BillingResult.OK : BillingResult.ITEM_NOT_OWNED));
            }
        });
    }

    /**
     * @return whether the result belongs to a purchase flow; the stand-in's flows start no activity, so none does.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final String what, final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed)
                    return;
                if (debugLogging)
                    Log.d(TAG, what);
                answer.run();
            }
        });
    }

}
