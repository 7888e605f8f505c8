/*
 * Checked exception with an optional detail message; both constructors delegate to Exception.
 */
package bratania.android.elgoog.iab;

public class IabException extends Exception {
    public IabException() {super();}
    public IabException(String message) {super(message); }
}
