/*
 * Launches XinhuoActivity through the LAUNCHER entry and passes once LoginActivity is the top
 * screen within 20 s. Two more seconds then run, so output that comes late still prints. The
 * account.standin.dir property is set before anything starts, to an absolute path under
 * target/start-account.
 */
package start;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.vpnserver.VpnServerStandIn;

/**
 * Start command of the account app (README): XinhuoActivity, the launcher entry, with the account-service stand-in
 * (native library util) and the VPN-server stand-in running; the signed-out user is sent to the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartXinhuo {
    @Test
    public void start() throws Exception {
        System.setProperty("account.standin.dir", new File("target/start-account").getAbsolutePath());
        VpnServerStandIn.start(0);
        ScreenHost host = new ScreenHost();
        host.launch("android.intent.category.LAUNCHER");
        assertTrue(host.run(20_000, text -> text.startsWith("[LoginActivity]")));
        host.run(2_000, text -> false);
        host.stop();
        VpnServerStandIn.stop();
    }
}
