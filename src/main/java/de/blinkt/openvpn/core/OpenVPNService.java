package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import vpn.IVpnService;

/** Runs a profile: starts the tunnel engine as its own process and reports what it says. */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_SHOW_DISCONNECT_TOAST = "de.blinkt.openvpn.extra.SHOW_DISCONNECT_TOAST";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String EXTRA_START_REASON = "de.blinkt.openvpn.startReason";
    public static final String EXTRA_REPLACE = "de.blinkt.openvpn.replaceConnection";

    private final IVpnService.Stub binder = new IVpnService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return false;
        }
    };

    public OpenVPNService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        return String.valueOf(bytes);
    }
}
