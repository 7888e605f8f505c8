/*
 * Unit tests, run without Android, of Crypto's digest helpers and of its cipher, whose decrypt can
 * check the result against an expected digest.
 */
package bratania.android.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class CryptoTest {

    private final byte[] key = new byte[32];
    private final byte[] iv = new byte[16];

    @Test
    public void digests() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.digestHex("SHA-1", "abc".getBytes()));
        // The hex string is split into two-character pairs joined by colons.
        assertEquals("a9:99:3e", Crypto.toColonSeparated("a9993e"));
        // Two iterations must equal digesting the digest of the input once more.
        assertArrayEquals(Crypto.digest("SHA-1", Crypto.digest("SHA-1", "abc".getBytes())),
                Crypto.digestIterations("SHA-1", "abc".getBytes(), 2));
    }

    @Test
    public void cipherRoundTripsAndChecksItsDigest() throws Exception {
        byte[] data = "some data".getBytes();
        byte[] encrypted = Crypto.encrypt(key, iv, data);
        assertFalse(Arrays.equals(data, encrypted));

        // A null digest skips the check, and a matching SHA-1 of the plain bytes passes; with a
        // changed key, decrypt answers null rather than throwing.
        assertArrayEquals(data, Crypto.decrypt(key, iv, encrypted, null));
        assertArrayEquals(data, Crypto.decrypt(key, iv, encrypted, Crypto.digest("SHA-1", data)));
        byte[] otherKey = key.clone();
        otherKey[0] = 1;
        assertNull(Crypto.decrypt(otherKey, iv, encrypted, Crypto.digest("SHA-1", data)));
    }
}
