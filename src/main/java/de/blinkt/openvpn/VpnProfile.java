/*
 * Holds one profile as plain public fields. ConfigParser fills them, LaunchVPN adds credentials,
 * and ProfileManager stores the object by Java serialization. getConfigFile turns it into the text
 * that OpenVPNService writes for the engine. needsUserPassword and requiresKeyPassword only return
 * the flags the parser set.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A VPN profile: what the user sees (name, credentials) and what the engine needs to run it
 * (the config text and its remotes), built by {@link de.blinkt.openvpn.core.ConfigParser}.
 */
public class VpnProfile implements Serializable {
    /**
     * Fixed, so .vp files written earlier still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String mDataCiphers;
    public String username;
    public String password;
    public String keyPassword;
    public String deviceModel;
    public String connectRetry;
    public String connectRetryMax;
    public boolean imported;
    /**
     * A new profile gets a random UUID; deserialization restores the stored one instead, since
     * field initializers do not run when a Serializable class is read back.
     */
    public UUID uuid = UUID.randomUUID();

    /** The config text as imported. */
    public String config = "";
    /** One entry per "remote": host, port, proto separated by single spaces. */
    public ArrayList<String> remotes = new ArrayList<>();
    public boolean authUserPass;
    public boolean encryptedKey;
    public String cipher;
    public ArrayList<String> changeLog = new ArrayList<>();

    public UUID getUuid() {
        return uuid;
    }

    public boolean needsUserPassword() {
        return authUserPass;
    }

    public boolean requiresKeyPassword() {
        return encryptedKey;
    }

    /** R.string.no_error_found when the profile can be started, else the id of the problem. */
    public int checkProfile(Context context) {
        // Checks run in order, so a profile with no remotes reports that even when its key
        // password is also missing.
        if (remotes == null || remotes.isEmpty()) return R.string.no_remote_defined;
        if (requiresKeyPassword() && (keyPassword == null || keyPassword.isEmpty())) return R.string.private_key_password_missing;
        return R.string.no_error_found;
    }

    public void addChangeLogEntry(String entry) {
        changeLog.add(entry);
    }

    /** The config handed to the engine. */
    public String getConfigFile() {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty strings: "a\nb\n" splits into a, b and an empty
        // string, which gives "a\nb\n\n".
        for (String line : config.split("\n", -1)) {
            // The credentials are handed over when the engine asks; a file named here is not on the device.
            sb.append(line.trim().startsWith("auth-user-pass ") ? "auth-user-pass" : line).append('\n');
        }
        // These settings are appended after the imported text; mDataCiphers is skipped when null
        // or empty, the retry values only when null.
        if (mDataCiphers != null && !mDataCiphers.isEmpty()) sb.append("data-ciphers ").append(mDataCiphers).append('\n');
        if (connectRetry != null) sb.append("connect-retry ").append(connectRetry).append('\n');
        if (connectRetryMax != null) sb.append("connect-retry-max ").append(connectRetryMax).append('\n');
        return sb.toString();
    }
}
