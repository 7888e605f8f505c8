package bratania.android.elgoog.iab;

/**
 * The outcome of a request to the billing service: a response code, {@link #OK} on success.
 */
public class BillingResult {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

}
