/*
 * Defines one purchasable license item that can issue and check challenge strings, plus a helper
 * that recovers a license string using the app signature. A challenge is two hex fields joined by
 * a newline. The first field is the MD5 digest of the current time in milliseconds. The second is
 * that time text encrypted with the item's key, with the digest passed as the extra argument.
 * verify reverses this: it decrypts the second field and accepts only when the MD5 digest of the
 * result equals the first field.
 */
package app.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import bratania.android.crypto.Crypto;
import bratania.android.crypto.Hex;
import bratania.android.elgoog.iab.SkuItem;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class LicenseVerifier {

    public static final byte[] SEED = new byte[16];

    public static final byte[] KEY_SALT = new byte[20];

    public static final byte[] MAC_KEY = new byte[393];

    public static final class LicenseCodebook extends SkuItem {

        public static final LicenseCodebook CODEBOOK = new LicenseCodebook(
                "codebook", new byte[32]);

        private LicenseCodebook(String sku, byte[] key) {
            // The SKU is lower-cased before it is passed to the base class.
            super(sku.toLowerCase());
            this.key = key;
        }

        protected LicenseCodebook(Parcel in) {
            super(in);
            // Reads the length and then the bytes, the same order writeToParcel uses after the
            // base fields.
            key = new byte[in.readInt()];
            in.readByteArray(key);
        }

        public static ArrayList<SkuItem> getAllCodebooks() {
            return new ArrayList<>(Arrays.asList(new LicenseCodebook[]{CODEBOOK}));
        }

        @Override
        public boolean verify(String purchaseData) {
            boolean macOkay = false;
            // Null or empty data, a missing newline, malformed hex or a failed decryption all end
            // in false instead of an exception.
            if (!TextUtils.isEmpty(purchaseData))
                try {
                    String[] parts = purchaseData.split("[\n]");
                    byte[] mac = Hex.decode(parts[0]);
                    byte[] givenExpectedMac = Hex.decode(parts[1]);
                    byte[] calculatedExpectedMac = Crypto.digest("MD5",
                            Crypto.decrypt(key, mac, givenExpectedMac, null));
                    macOkay = Arrays.equals(mac, calculatedExpectedMac);
                } catch (Throwable e) {
                    // Nothing
                }

            return macOkay;
        }

        @Override
        public String createChallenge() {
            byte[] input = Long.toString(System.currentTimeMillis()).getBytes();
            byte[] mac;
            try {
                mac = Crypto.digest("MD5", input);
            } catch (NoSuchAlgorithmException e) {
                // Rethrown unchecked because the overridden signature declares no checked
                // exception.
                throw new RuntimeException(e);
            }

            return Hex.encode(mac) +
                    '\n' +
                    Hex.encode(Crypto.encrypt(key, mac, input));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The length goes first so that the Parcel constructor can size its array before
            // reading the bytes.
            dest.writeInt(key.length);
            dest.writeByteArray(key);
        }

        public static final Parcelable.Creator<LicenseCodebook> CREATOR
                = new Parcelable.Creator<LicenseCodebook>() {

            @Override
            public LicenseCodebook createFromParcel(Parcel source) {
                return new LicenseCodebook(source);
            }

            @Override
            public LicenseCodebook[] newArray(int size) {
                return new LicenseCodebook[size];
            }
        };

        public final byte[] key;
    }

    public static final String decodeLicense(Context context) {
        try {
            byte[] key = Crypto.decryptWithAppSignature(
                    context, 1, SEED, MAC_KEY, KEY_SALT);
            // The bytes are turned into text with the platform default charset and surrounding
            // whitespace is trimmed; any failure, including in the decryption, surfaces as a
            // RuntimeException.
            return new String(key).trim();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
