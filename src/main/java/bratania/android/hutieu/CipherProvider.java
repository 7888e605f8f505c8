package bratania.android.hutieu;

import javax.crypto.Cipher;

/**
 * This provider provides {@link Cipher}s if the data require to be decrypted.
 * A {@code null} cipher means the data are not encrypted.
 */
public interface CipherProvider {

	/**
	 * Returns null when the raw resource is stored unencrypted.
	 */
	Cipher getCipherForResource(int resourceId);

	/**
	 * Returns null when the asset is stored unencrypted.
	 */
	Cipher getCipherForAsset(String assetName);
}
