package de.blinkt.openvpn.core;

import java.io.IOException;
import java.io.Reader;

import core.ConfigParseException;
import de.blinkt.openvpn.VpnProfile;

/** Reads OpenVPN config text (.ovpn) into a {@link VpnProfile}. */
public class ConfigParser {
    private String text = "";

    public void parseConfig(Reader reader) throws IOException, ConfigParseException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
        text = sb.toString();
    }

    public VpnProfile convertProfile() throws ConfigParseException {
        VpnProfile p = new VpnProfile();
        p.config = text;
        return p;
    }
}
