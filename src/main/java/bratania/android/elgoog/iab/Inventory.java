package bratania.android.elgoog.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the billing service holds for the user, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of {@code sku}, or {@code null} if there is none.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

}
