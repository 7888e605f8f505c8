package bratania.android.elgoog.iab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item sold in the app, by its SKU {@link #id}. Subclasses make the developer payload sent with a purchase
 * ({@link #createChallenge()}) and check the payload that comes back with it ({@link #verify(String)}); they also
 * provide the {@code CREATOR}.
 */
public abstract class SkuItem implements Parcelable {

    /**
     * The SKU.
     */
    public final String id;

    /**
     * The verified purchase of this item, set by {@link IabActivity}; {@code null} if there is none.
     */
    public Purchase purchase;

    public SkuItem(String id) {
        this.id = id;
    }

    protected SkuItem(Parcel in) {
        id = in.readString();
        purchase = in.readParcelable(Purchase.class.getClassLoader());
    }

    /**
     * Makes a new developer payload for a purchase of this item.
     */
    public abstract String createChallenge();

    /**
     * Checks a developer payload that came back with a purchase of this item.
     */
    public abstract boolean verify(String payload);

    /**
     * The developer payload to send with a new purchase.
     * 
     * @see #createChallenge()
     */
    public String getPayload() {
        return createChallenge();
    }

    /**
     * @see #verify(String)
     */
    public boolean verifyDeveloperPayload(String payload) {
        return verify(payload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(purchase, flags);
    }

}
