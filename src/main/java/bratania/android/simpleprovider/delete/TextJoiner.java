package bratania.android.simpleprovider.delete;

/**
 * Joins text, for example &ldquo;a/b&rdquo; from &ldquo;a&rdquo; and
 * &ldquo;b&rdquo;.
 */
public final class TextJoiner
{

    /**
     * Shortcut for {@code joinWith(Character.toString(c), objects)}
     * 
     * @param c
     *            the character as separator.
     * @param objects
     *            the objects to join. Each of them will be called
     *            {@link Object#toString()}.
     * @return the joined {@link String}.
     */
    public static String joinWithChar(
            char c,
            Object... objects)
    {
        // The char is turned into a String once, and every separator append reuses it.
        return joinWith(Character.toString(c), objects);
    }

    /**
     * Joins {@link CharSequence}s. Here's an example:
     * 
     * <pre>
     * <code>
     * {@link TextJoiner}.joinWith("/", "a", "b", "c");
     * </code>
     * </pre>
     * 
     * @param separator
     *            how are you going to join {@link CharSequence}s?
     * @param objects
     *            the objects to join. Each of them will be called
     *            {@link Object#toString()}.
     * @return the joined {@link String}.
     */
    public static String joinWith(
            CharSequence separator,
            Object... objects)
    {
        final StringBuilder sb = new StringBuilder();
        // Every element but the first gets the separator first, so n objects give n-1 separators.
        // For example ("/", "a", "b", "c") gives "a/b/c". No objects give "", a null element is
        // appended as "null", and a null array throws NullPointerException.
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(objects[i]);
        }
        return sb.toString();
    }

    /**
     * Shortcut for {@code joinWith(" ", objects)}.
     * 
     * @param objects
     *            the objects to join.
     * @return the joined {@link String}.
     * @see {@link #joinWith(CharSequence, Object...)}.
     */
    public static String join(Object... objects)
    {
        // For example join("a", 1) gives "a 1".
        return joinWith(" ", objects);
    }
}
