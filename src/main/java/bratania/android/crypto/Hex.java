package bratania.android.crypto;

/**
 * Hex strings: each byte as two lower case hex digits.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static final String encode(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * @throws IllegalArgumentException if {@code hex} has an odd length or a character that is not a hex digit.
     */
    public static final byte[] decode(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length: " + hex.length());

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16), low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex digit at " + i * 2);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

}
