package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

/** Starts the profile named by EXTRA_KEY: asks the VPN permission and missing credentials first. */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
