/*
 * Keeps the signed-in account in public static fields with no locking, so every screen and test in
 * the process shares one copy until something overwrites it; AccountAppTest resets loggedIn,
 * vpnConnected and username before each case because these fields outlive the activities.
 */
package s6;

/**
 * Signed-in account state shared by the account screens. LoginActivity fills it from the login
 * reply; the other screens read it; XinhuoActivity keeps vpnConnected up to date.
 */
public class AppGlobals {
    // Set by LoginActivity from the user record.
    public static String username = "";
    public static String passwd = "";
    public static int id = 0;
    public static int guestId = 0;
    public static int usertype = 0;
    public static int businessId = -1;
    public static int userstate = 0;
    public static String expire = "";
    public static String userbusiness = "";
    public static int level = 0;
    public static String levelName = "";
    public static double levelDiscount = 0;
    public static int maxconnect = 0;

    public static boolean loggedIn = false;
    public static boolean loginPending = false;
    /**
     * Tests expect this to be true after a CONNECTED status report, and to stay unchanged by such
     * reports once the main screen is destroyed.
     */
    public static boolean vpnConnected = false;

    // Read by the pay and try-count calls; nothing sets them.
    public static String userKey;
    public static int payType;
    public static double money;
    public static int tryCountId;
}
