/*
 * Stand-in for the account / sign-in service client library (native library "util", whose C part
 * in stubs/util/ calls the static methods here, one per native method). It answers from its
 * inputs and its own data: the accounts it registered (AccountStore), the SMS codes it issued,
 * the sessions registered per account, the expiry of each account, and the groups, servers,
 * certificates and pool accounts of ServiceData. Encoded replies use ReplyCodec.
 * SMS codes are not sent anywhere: they are written to the log (tag AccountStandIn) and stdout.
 * Settings (system properties): account.standin.dir, account.standin.data, stubs.dir,
 * vpn.standin.port, pay.standin.url (default http://127.0.0.1:8080/pay).
 */
package stub.account;

import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stub.vpnserver.VpnServerStandIn;

public final class AccountService {
    static final String TAG = "AccountStandIn";
    static final long CODE_TTL_MS = 5 * 60 * 1000L;   // an SMS code is valid 5 minutes
    static final long RESEND_MS = 60 * 1000L;         // one code per mobile per minute
    static final int MAX_TRIES = 5;                   // wrong codes before the code is locked
    static final long STALE_MS = 120 * 1000L;         // a session without keep-alive for 2 min is dead

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Sms> codes = new HashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static String lastSmsMessage = "";
    private static String signedIn = null;

    private static final class Sms {
        String code;
        long issued;
        int tries;
    }

    private static final class Session {
        String username;
        int serverId;
        int poolId;
        boolean radius;
        long lastActive = System.currentTimeMillis();
    }

    private AccountService() {
    }

    // ---- sign-in ----

    public static synchronized String userLogin(String username, String password) {
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) return "DATA_ERR";
        try {
            AccountStore store = AccountStore.load();
            JSONObject account = store.byName(username);
            if (account == null || !AccountStore.passwordMatches(account, password)) return "CODE_ERR";
            JSONObject level = ServiceData.load().level(account.getInt("level"));
            int usertype = account.getInt("usertype");
            boolean expired = AccountStore.expired(account);
            JSONObject user = new JSONObject()
                    .put("username", account.getString("username"))
                    .put("id", account.getInt("id"))
                    .put("guestId", usertype == 0 ? account.getInt("id") : 0)
                    .put("usertype", usertype)
                    .put("businessId", account.has("businessId") ? account.get("businessId") : JSONObject.NULL)
                    .put("userstate", expired ? 0 : 1)
                    .put("expire", formatTime(account.getLong("expire")))
                    .put("userbusiness", level.getString("business"))
                    .put("level", level.getInt("id"))
                    .put("levelName", level.getString("name"))
                    .put("levelDiscount", level.getDouble("discount"))
                    .put("maxconnect", level.getInt("maxconnect"));
            signedIn = account.getString("username");
            if (!expired) VpnServerStandIn.addAccount(account.getString("username"), password);
            return ReplyCodec.encode(user.toString());
        } catch (Exception e) {
            return "NETWORK_ERR";
        }
    }

    public static synchronized String expireTime() {
        try {
            JSONObject account = signedIn == null ? null : AccountStore.load().byName(signedIn);
            return account == null ? "" : formatTime(account.getLong("expire"));
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 expired, 0 valid, -1 unknown account or no data. */
    public static synchronized int checkVpnIsExpire(int userId) {
        try {
            JSONObject account = AccountStore.load().byId(userId);
            if (account == null) return -1;
            return AccountStore.expired(account) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- registration ----

    public static synchronized String ipInfo() {
        String ip = "127.0.0.1";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) ip = address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // no interfaces readable: keep the loopback address
        }
        try {
            return new JSONObject().put("ip", ip).put("device", String.valueOf(Build.MODEL))
                    .put("os", "Android " + Build.VERSION.RELEASE).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** 0 sent; 1 bad mobile number; 2 asked again within a minute. The text is in sendSmsMessage(). */
    public static synchronized int sendSms(String mobile) {
        if (mobile == null || !mobile.trim().matches("1\\d{10}")) {
            lastSmsMessage = "手机号信息不正确.";
            return 1;
        }
        mobile = mobile.trim();
        long now = System.currentTimeMillis();
        Sms previous = codes.get(mobile);
        if (previous != null && now - previous.issued < RESEND_MS) {
            lastSmsMessage = "发送过于频繁, 请" + ((RESEND_MS - (now - previous.issued)) / 1000 + 1) + "秒后再试";
            return 2;
        }
        Sms sms = new Sms();
        sms.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        sms.issued = now;
        codes.put(mobile, sms);
        String text = "SMS to " + mobile + ": 验证码 " + sms.code + " (" + CODE_TTL_MS / 60000 + " 分钟内有效)";
        Log.i(TAG, text);
        System.out.println("[account stand-in] " + text);
        lastSmsMessage = "验证码已发送至 " + mobile.substring(0, 3) + "****" + mobile.substring(7);
        return 0;
    }

    public static synchronized String sendSmsMessage() {
        return lastSmsMessage;
    }

    /** 0 registered; -2 account exists; 20 wrong code; 30 code expired; 40 too many tries; -1 other. */
    public static synchronized int clientRegister(String username, String password, String mobile, String smsCode,
            String ipInfo) {
        if (username == null || password == null || mobile == null || smsCode == null
                || username.isEmpty() || password.isEmpty()) return -1;
        Sms sms = codes.get(mobile.trim());
        if (sms == null) return 20;
        if (System.currentTimeMillis() - sms.issued > CODE_TTL_MS) return 30;
        if (sms.tries >= MAX_TRIES) return 40;
        if (!sms.code.equals(smsCode.trim())) {
            sms.tries++;
            return 20;
        }
        try {
            AccountStore store = AccountStore.load();
            if (store.byName(username) != null) return -2;
            JSONObject trial = ServiceData.load().trial();
            long expire = System.currentTimeMillis() + trial.getLong("days") * 24 * 3600 * 1000L;
            store.add(username, password, mobile.trim(), ipInfo, expire, trial.getInt("level"));
            store.save();
            codes.remove(mobile.trim());
            VpnServerStandIn.addAccount(username, password);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- lists ----

    public static synchronized String groupList() {
        try {
            return ReplyCodec.encode(ServiceData.load().groups().toString());
        } catch (Exception e) {
            return "NETWORK_ERR";
        }
    }

    public static synchronized String serverList() {
        try {
            return ReplyCodec.encode(ServiceData.load().servers().toString());
        } catch (Exception e) {
            return "NETWORK_ERR";
        }
    }

    public static synchronized String certList() {
        try {
            return ReplyCodec.encode(ServiceData.load().certs().toString());
        } catch (Exception e) {
            return "NETWORK_ERR";
        }
    }

    // ---- sessions ----

    /** Plain JSON {id, username, passwd} of a pool account of the share group, "" when none or no valid sign-in. */
    public static synchronized String reqAuth(int shareGroupId) {
        try {
            JSONObject account = signedIn == null ? null : AccountStore.load().byName(signedIn);
            if (account == null || AccountStore.expired(account)) return "";
            JSONArray pool = ServiceData.load().pool(shareGroupId);
            JSONObject best = null;
            int bestUse = Integer.MAX_VALUE;
            for (int i = 0; i < pool.length(); i++) {
                int use = 0;
                for (Session s : live().values()) if (s.poolId == pool.getJSONObject(i).getInt("id")) use++;
                if (use < bestUse) {
                    best = pool.getJSONObject(i);
                    bestUse = use;
                }
            }
            if (best == null) return "";
            VpnServerStandIn.addAccount(best.getString("username"), best.getString("passwd"));
            return new JSONObject().put("id", best.getInt("id")).put("username", best.getString("username"))
                    .put("passwd", best.getString("passwd")).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Registers a session of account `user` on a server. The caller passes the signed-in user's id
     * and the issued pool account's id in the two int slots; the one that is not the user's id is
     * the pool account. 0 registered; 1 at the account's connection limit; 2 expired; -1 refused.
     */
    public static synchronized int nonRadiusConnect(String session, int idA, String user, int serverId, String host,
            String ip, int idB) {
        try {
            if (session == null || session.isEmpty() || user == null) return -1;
            JSONObject account = AccountStore.load().byName(user);
            if (account == null || !ServiceData.load().hasServer(serverId)) return -1;
            if (AccountStore.expired(account)) return 2;
            sessions.remove(session);
            if (online(user) >= maxConnect(account)) return 1;
            Session s = new Session();
            s.username = account.getString("username");
            s.serverId = serverId;
            s.poolId = idB == account.getInt("id") ? idA : idB;
            sessions.put(session, s);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int nonRadiusDisConnect(String session) {
        return session != null && sessions.remove(session) != null ? 0 : 1;
    }

    public static synchronized int cleanDeadLink(String session) {
        return nonRadiusDisConnect(session);
    }

    /** Keep-alive: 0 refreshed; 1 no such session; 2 the account expired (session dropped). */
    public static synchronized int updateActive(String session) {
        Session s = session == null ? null : live().get(session);
        if (s == null) return 1;
        try {
            JSONObject account = AccountStore.load().byName(s.username);
            if (account == null || AccountStore.expired(account)) {
                sessions.remove(session);
                return 2;
            }
        } catch (Exception e) {
            return -1;
        }
        s.lastActive = System.currentTimeMillis();
        return 0;
    }

    public static synchronized int radiusConnect(String user, int serverId) {
        try {
            JSONObject account = user == null ? null : AccountStore.load().byName(user);
            if (account == null || !ServiceData.load().hasServer(serverId)) return -1;
            if (AccountStore.expired(account)) return 2;
            String key = "radius:" + account.getString("username") + ":" + serverId;
            sessions.remove(key);
            if (online(user) >= maxConnect(account)) return 1;
            Session s = new Session();
            s.username = account.getString("username");
            s.serverId = serverId;
            s.poolId = -1;
            s.radius = true;
            sessions.put(key, s);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int radiusDisConnect(String user) {
        boolean removed = false;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.radius && s.username.equalsIgnoreCase(String.valueOf(user))) {
                it.remove();
                removed = true;
            }
        }
        return removed ? 0 : 1;
    }

    /** 0 below the account's connection limit; 1 at the limit; -1 unknown account or no data. */
    public static synchronized int checkIsMax(int userId) {
        try {
            JSONObject account = AccountStore.load().byId(userId);
            if (account == null) return -1;
            return online(account.getString("username")) >= maxConnect(account) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Drops the account's session left from an earlier run, then checks the limit as checkIsMax. */
    public static synchronized int cleanAndCheckIsMax(int prevId, String session) {
        try {
            JSONObject account = AccountStore.load().byId(prevId);
            if (account == null) return -1;
            Session s = session == null ? null : sessions.get(session);
            if (s != null && s.username.equalsIgnoreCase(account.getString("username"))) sessions.remove(session);
        } catch (Exception e) {
            return -1;
        }
        return checkIsMax(prevId);
    }

    // ---- pay ----

    /** Pay-page URL for the account's order, signed with `key`; "" when the id and name are not one account. */
    public static synchronized String payTokenBuild(int userId, String username, String key, int payType, double money,
            int levelId) {
        try {
            JSONObject account = AccountStore.load().byId(userId);
            if (account == null || !account.getString("username").equalsIgnoreCase(String.valueOf(username))) return "";
            String amount = String.format(Locale.ROOT, "%.2f", money);
            String fields = userId + "|" + account.getString("username") + "|" + payType + "|" + amount + "|" + levelId;
            String token = AccountStore.hex(AccountStore.sha256(fields + "|" + (key == null ? "" : key)));
            String base = System.getProperty("pay.standin.url", "http://127.0.0.1:8080/pay");
            return base + (base.contains("?") ? "&" : "?") + "userid=" + userId
                    + "&username=" + URLEncoder.encode(account.getString("username"), "UTF-8")
                    + "&paytype=" + payType + "&money=" + amount + "&levelid=" + levelId + "&token=" + token;
        } catch (Exception e) {
            return "";
        }
    }

    // ---- helpers ----

    private static Map<String, Session> live() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> !s.radius && now - s.lastActive > STALE_MS);
        return sessions;
    }

    private static int online(String username) {
        int n = 0;
        for (Session s : live().values()) if (s.username.equalsIgnoreCase(username)) n++;
        return n;
    }

    private static int maxConnect(JSONObject account) throws Exception {
        return ServiceData.load().level(account.getInt("level")).getInt("maxconnect");
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
