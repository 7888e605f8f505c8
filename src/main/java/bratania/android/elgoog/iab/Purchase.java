/*
 * Holds a purchase's SKU, developer payload and purchase time, and writes them to a Parcel and
 * back, so purchases can travel in intents and inside a parcelled SkuItem.
 */
package bratania.android.elgoog.iab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase of a SKU, as the billing service reports it.
 */
public class Purchase implements Parcelable {

    private final String sku;
    private final String developerPayload;
    private final long purchaseTime;

    public Purchase(String sku, String developerPayload, long purchaseTime) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    protected Purchase(Parcel in) {
        // Reads the fields in the order writeToParcel writes them; Java evaluates the arguments
        // left to right, so sku, payload and time line up.
        this(in.readString(), in.readString(), in.readLong());
    }

    public String getSku() {
        return sku;
    }

    /**
     * The payload given when the purchase was made.
     */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * In UNIX time, in milliseconds.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor; changing one without the other mixes up
        // the fields.
        dest.writeString(sku);
        dest.writeString(developerPayload);
        dest.writeLong(purchaseTime);
    }

    /**
     * Parcelable needs this so a parcel reader such as readParcelable can rebuild a Purchase.
     */
    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {

        @Override
        public Purchase createFromParcel(Parcel source) {
            return new Purchase(source);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };

}
