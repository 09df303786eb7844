/*
 * Relays the VPN service's bind and unbind events into a field of the owning activity.
 */
package vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/** Service connections of the activities; n picks the owner's field that takes the binder. */
public class VpnServiceConnection implements ServiceConnection {
    private final Object owner;
    private final int n;

    public VpnServiceConnection(Object owner, int n) {
        this.owner = owner;
        this.n = n;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only n == 2 is handled, and it casts owner to AutoLaunchActivity; any other n leaves
        // both events without effect.
        if (n == 2) {
            ((AutoLaunchActivity) owner).vpnServiceBinder = IVpnService.Stub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field keeps the activity from calling a binder whose service has gone.
        if (n == 2) {
            ((AutoLaunchActivity) owner).vpnServiceBinder = null;
        }
    }
}
