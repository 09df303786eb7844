/*
 * Builds the start intent for OpenVPNService from a profile, a reason text and a replace flag,
 * then starts the service.
 */
package core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;

/** Starts a stored profile in OpenVPNService (the VPN permission is asked before by the caller). */
public final class VpnLauncherUtil {
    private VpnLauncherUtil() {
    }

    public static void startVpn(VpnProfile profile, Context context, String reason, boolean replace) {
        Intent intent = new Intent(context, OpenVPNService.class);
        // Only the profile's UUID string travels in the intent, not the profile object.
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUuid().toString());
        intent.putExtra(OpenVPNService.EXTRA_START_REASON, reason);
        intent.putExtra(OpenVPNService.EXTRA_REPLACE, replace);
        context.startService(intent);
    }
}
