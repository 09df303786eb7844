/*
 * Stand-in for the account / sign-in service client library (native library "util"): the
 * service's account table, kept in a small JSON file, accounts.json, in the directory named by the
 * system property "account.standin.dir" (default <java.io.tmpdir>/account-standin). Passwords are
 * kept as salted SHA-256 hashes; expiry times as epoch milliseconds.
 */
package stub.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Loads the whole account table from accounts.json into one in-memory JSONObject, or a fresh table
 * with nextId 1001 when the file is missing, then finds accounts by case-insensitive username or
 * by id and adds new ones under the next id. Changes stay in memory until save writes a temporary
 * file and moves it over the old one.
 */
final class AccountStore {
    final JSONObject root;

    private AccountStore(JSONObject root) {
        this.root = root;
    }

    static File file() {
        String dir = System.getProperty("account.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "account-standin").getPath());
        return new File(dir, "accounts.json");
    }

    static AccountStore load() throws IOException, JSONException {
        File f = file();
        if (!f.exists()) {
            return new AccountStore(new JSONObject().put("nextId", 1001).put("accounts", new JSONArray()));
        }
        return new AccountStore(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
    }

    void save() throws IOException {
        File f = file();
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File tmp = new File(dir, "accounts.json.tmp");
        Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    JSONObject byName(String username) throws JSONException {
        JSONArray accounts = root.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equalsIgnoreCase(username)) return accounts.getJSONObject(i);
        }
        return null;
    }

    JSONObject byId(int id) throws JSONException {
        JSONArray accounts = root.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getInt("id") == id) return accounts.getJSONObject(i);
        }
        return null;
    }

    JSONObject add(String username, String password, String mobile, String ipInfo, long expire, int level)
            throws JSONException {
        int id = root.getInt("nextId");
        root.put("nextId", id + 1);
        byte[] saltBytes = new byte[8];
        new SecureRandom().nextBytes(saltBytes);
        String salt = hex(saltBytes);
        JSONObject account = new JSONObject()
                .put("id", id).put("username", username).put("salt", salt).put("hash", hash(salt, password))
                .put("mobile", mobile).put("ipInfo", ipInfo == null ? "" : ipInfo)
                .put("created", System.currentTimeMillis()).put("expire", expire)
                .put("usertype", 0).put("level", level);
        root.getJSONArray("accounts").put(account);
        return account;
    }

    static boolean passwordMatches(JSONObject account, String password) throws JSONException {
        return account.getString("hash").equals(hash(account.getString("salt"), password));
    }

    static boolean expired(JSONObject account) throws JSONException {
        return System.currentTimeMillis() >= account.getLong("expire");
    }

    static String hash(String salt, String text) {
        return hex(sha256(salt + ":" + text));
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
