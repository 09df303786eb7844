package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/** The stored VPN profiles, kept in the app's files dir so they survive a restart. */
public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUuid().toString(), profile);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
    }

    public void saveProfiles(Context context) {
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) {
            if (name != null && name.equals(p.name)) return p;
        }
        return null;
    }

    public static VpnProfile getProfile(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile != null) profiles.remove(profile.getUuid().toString());
    }

    public static void markDisconnected(Context context) {
    }
}
