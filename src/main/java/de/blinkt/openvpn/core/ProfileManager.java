/*
 * Keeps profiles in an in-memory map backed by one file per profile. The constructor loads every
 * .vp file, and getProfile looks in the map and then on disk. saveProfile writes only the file,
 * while addProfile updates only the map. One instance serves one folder, and getInstance builds a
 * new one, reloading from disk, whenever the context's folder differs. Map and file access lock on
 * that instance.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import core.VpnStatusHub;
import de.blinkt.openvpn.VpnProfile;

/**
 * The stored VPN profiles. Each profile is a serialized file "&lt;uuid&gt;.vp" in the app's
 * files dir (folder "profiles"), so a profile saved before a restart is found again by its UUID.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final File dir;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(File dir) {
        this.dir = dir;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".vp"));
        if (files != null) {
            for (File f : files) {
                VpnProfile p = read(f);
                // Unreadable files are skipped; a profile is keyed by the UUID stored inside it,
                // not by the file name.
                if (p != null) profiles.put(p.getUuid().toString(), p);
            }
        }
    }

    private static File profileDir(Context context) {
        File dir = new File(context.getFilesDir(), "profiles");
        // Created on every lookup, so listFiles and the writes always find the folder.
        dir.mkdirs();
        return dir;
    }

    public static synchronized ProfileManager getInstance(Context context) {
        File dir = profileDir(context);
        // A different folder replaces the instance and rereads the disk.
        if (instance == null || !instance.dir.equals(dir)) instance = new ProfileManager(dir);
        return instance;
    }

    private static VpnProfile read(File f) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            VpnStatusHub.logException(e);
            return null;
        }
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUuid().toString(), profile);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        ProfileManager pm = getInstance(context);
        // Writes under the same lock getProfile reads under, so this instance never reads a file
        // while writing it.
        synchronized (pm) {
            File f = new File(pm.dir, profile.getUuid() + ".vp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
                out.writeObject(profile);
            } catch (IOException e) {
                VpnStatusHub.logException(e);
            }
        }
    }

    /** Writes every profile of the list. */
    public void saveProfiles(Context context) {
        VpnProfile[] all;
        synchronized (this) {
            // The list is copied under the lock and each profile is saved afterwards, since
            // saveProfile takes the lock itself.
            all = profiles.values().toArray(new VpnProfile[0]);
        }
        for (VpnProfile p : all) saveProfile(context, p);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) {
            // Returns the first match in insertion order; a null name matches nothing.
            if (name != null && name.equals(p.name)) return p;
        }
        return null;
    }

    /** The profile with this UUID, from the list or else from its file; null when unknown. */
    public static VpnProfile getProfile(Context context, String uuid) {
        if (uuid == null) return null;
        ProfileManager pm = getInstance(context);
        synchronized (pm) {
            VpnProfile p = pm.profiles.get(uuid);
            File f = new File(pm.dir, uuid + ".vp");
            // The disk fallback finds a profile that was saved but never added to the list, and
            // caches it.
            if (p == null && f.isFile()) {
                p = read(f);
                if (p != null) pm.profiles.put(uuid, p);
            }
            return p;
        }
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        if (profile == null) return;
        profiles.remove(profile.getUuid().toString());
        new File(dir, profile.getUuid() + ".vp").delete();
    }

    /** The user ended the VPN: no profile counts as the last connected one any more. */
    public static void markDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("lastConnectedProfile").apply();
    }
}
