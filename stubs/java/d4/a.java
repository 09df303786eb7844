// Stand-in for the billing SDK's payment-page result type (d4.a); b() is the return URL that the
// payment page leads to afterwards.
package d4;

public class a {
    private final String returnUrl;

    public a(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String b() {
        return returnUrl;
    }
}
