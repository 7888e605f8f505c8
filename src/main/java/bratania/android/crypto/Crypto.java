package bratania.android.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto functions.
 * <p>
 * Keys can be derived from the signature of the app. The signing certificate
 * is public, so such keys keep data from plain sight only, not secret.
 * </p>
 */
public final class Crypto {

    public static final Calendar referenceDate = new GregorianCalendar(2016, 11, 23);

    public static final Object digestRepeatedly(String algorithm, byte[] input, int iterations,
                                                boolean toHexString) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance(algorithm);
        byte[] result = input, digest = input;
        for (int i = 0; i < iterations; i++) {
            digester.update(digest);
            digest = digester.digest();
            result = digest;
        }
        return toHexString ? String.format("%0" + digester.getDigestLength() * 2 + "x", new BigInteger(1, digest))
                           : result;
    }

    public static final String toColonSeparated(CharSequence in) {
        StringBuilder sb = new StringBuilder(in);
        final int colonCount = sb.length() / 2 - 1;
        for (int i = 1, insertPosition; i <= colonCount; i++) {
            insertPosition = i * 3 - 1;
            sb.insert(insertPosition, ':');
        }
        return sb.toString();
    }

    /**
     * Creates a cipher which uses AES-256/CFB8/NoPadding.
     *
     * @param opMode see {@link Cipher#init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec)}.
     * @param key    any key.
     *               <p>
     *               <strong>Note:</strong> If its length isn't 32 bytes (as 256 bits),
     *               it will be digested by {@code SHA-256} just for ensure.
     *               </p>
     * @param iv     any IV.
     *               <p>
     *               <strong>Note:</strong> If its length isn't 16 bytes (as 128 bits),
     *               it will be digested by {@code MD5} just for ensure.
     *               </p>
     * @return a ready Cipher.
     */
    public static final Cipher createCipher(int opMode, byte[] key, byte[] iv) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }

        SecretKeySpec sks;
        try {
            sks = new SecretKeySpec(key.length == 32 ? key : digest("SHA-256", key), "AES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        try {
            cipher.init(opMode, sks, new IvParameterSpec(iv.length == 16 ? iv : digest("MD5", iv)));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return cipher;
    }

    /**
     * Creates a cipher based on {@code context}'s app signature.
     *
     * @param context any context.
     * @param opMode  the operation mode of the cipher (constant like
     *                {@link Cipher#ENCRYPT_MODE},
     *                {@link Cipher#DECRYPT_MODE}, etc.).
     * @param rand    how many times it will be digested through
     *                {@code SHA-256}
     *                before used as the real cryptographic key.
     * @param iv      the IV.
     * @return a ready cipher.
     */
    public static final Cipher createAppCipher(Context context, int opMode, int rand, byte[] iv) {
        try {
            return createCipher(opMode, digestIterations("SHA-256", getAppSignature(context), rand), iv);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the application's signature.
     *
     * @param context any context.
     * @return the signature's bytes.
     */
    public final static byte[] getAppSignature(Context context) {
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return pi.signatures[0].toByteArray();
    }

    /**
     * <p>
     * Encrypts {@code data}, using AES/CFB8/NoPadding, with a key based on app
     * signature.
     * </p>
     *
     * @param context any context.
     * @param rand    how many times to digest through SHA-256, use the result as the
     *                secure key. Lower number will be faster but less secure, and vice
     *                versa.
     * @param iv      the initial vector.
     * @param data    the data to be encrypted.
     * @return the encrypted data.
     */
    @Deprecated
    public final static byte[] encryptWithAppSignature(Context context, int rand, byte[] iv, byte[] data) {
        try {
            return encrypt(digestIterations("SHA-256", getAppSignature(context), rand), iv, data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public final static byte[] decryptWithAppSignature(Context context,
                                                       int rand,
                                                       byte[] iv,
                                                       byte[] encrypted,
                                                       byte[] digest) {
        try {
            return decrypt(digestIterations("SHA-256", getAppSignature(context), rand), iv, encrypted, digest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Digests an array, with the passed {@code algorithm}, once time.
     *
     * @param algorithm one of valid algorithm.
     * @param input     the array to be digested.
     * @return the digested array.
     */
    public static final byte[] digest(String algorithm, byte[] input) throws NoSuchAlgorithmException {
        return digestIterations(algorithm, input, 1);
    }

    /**
     * Digests an array repeatedly.
     *
     * @param algorithm  one of valid algorithm.
     * @param input      the array to be digested.
     * @param iterations how many times. The final result is from the last time
     *                   digested.
     * @return the digested array.
     */
    public static final byte[] digestIterations(String algorithm, byte[] input, int iterations)
            throws NoSuchAlgorithmException {
        return (byte[]) digestRepeatedly(algorithm, input, iterations, false);
    }

    public static final byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                OutputStream cos = new CipherOutputStream(baos, createCipher(Cipher.ENCRYPT_MODE, key, iv));
                try {
                    cos.write(data);
                } finally {
                    cos.close();
                }
                return baos.toByteArray();
            } finally {
                baos.close();
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Deciphers an encrypted array (using the previous encryption) back to its
     * original and maybe check digest.
     *
     * @param sha1DigestToVerify if not null, the decrypted data will be
     *                           {@link MessageDigest#update(byte[], int, int) "digested"}
     *                           through SHA-1 and be compared with this digest. If they don't match,
     *                           there is something wrong (maybe key?) with the decryption, so the
     *                           function returns null.
     * @return original array.
     */
    public static final byte[] decrypt(byte[] key, byte[] iv, byte[] encrypted, byte[] sha1DigestToVerify) {
        InputStream cis = new CipherInputStream(new ByteArrayInputStream(encrypted),
                                                createCipher(Cipher.DECRYPT_MODE, key, iv));

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                MessageDigest dg = MessageDigest.getInstance("SHA-1");
                byte[] buf = new byte[8192];
                int read;
                while ((read = cis.read(buf)) >= 0) {
                    baos.write(buf, 0, read);
                    dg.update(buf, 0, read);
                }

                if (sha1DigestToVerify == null) {
                    return baos.toByteArray();
                } else {
                    byte[] digested = dg.digest();
                    return Arrays.equals(digested, sha1DigestToVerify) ? baos.toByteArray() : null;
                }
            } finally {
                baos.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                cis.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    public static final String digestHex(String algorithm, byte[] input) throws NoSuchAlgorithmException {
        return digestHexIterations(algorithm, input, 1);
    }

    /**
     * <p>
     * Digests, and returns the result as a hex string.
     * </p>
     *
     * @param algorithm  one of valid algorithm.
     * @param input      the array to be digested.
     * @param iterations how many times. The final result is from the last time
     *                   digested.
     * @return a hex string, like {@code 00b98901dcca7653b2}.
     */
    public static final String digestHexIterations(String algorithm, byte[] input, int iterations)
            throws NoSuchAlgorithmException {
        return (String) digestRepeatedly(algorithm, input, iterations, true);
    }

    public static final String digestColonHex(String algorithm, byte[] input) throws NoSuchAlgorithmException {
        return digestColonHexIterations(algorithm, input, 1);
    }

    /**
     * Digests, and returns the result as a colon separated hex string.
     *
     * @param algorithm  one of valid algorithm.
     * @param input      the array to be digested.
     * @param iterations how many times. The final result is from the last time
     *                   digested.
     * @return a hex string, like {@code 00:b9:89:01:dc:ca:76:53:b2}.
     */
    public static final String digestColonHexIterations(String algorithm, byte[] input, int iterations)
            throws NoSuchAlgorithmException {
        return toColonSeparated(digestHexIterations(algorithm, input, iterations));
    }

}
