/*
 * Stand-in for the account / sign-in service client library (native library "util"): the
 * service's own data (levels, trial terms, server groups, servers, certificate templates, the pool
 * of server-issued accounts), read from stubs/data/account-service.json.
 * File: system property "account.standin.data", else <"stubs.dir", default "stubs">/data/account-service.json.
 * Servers point at the loopback VPN-server stand-in; their port is the system property
 * "vpn.standin.port", else the port that stand-in listens on in this process, else 1194.
 */
package stub.account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.vpnserver.VpnServerStandIn;

final class ServiceData {
    final JSONObject root;

    private ServiceData(JSONObject root) {
        this.root = root;
    }

    static ServiceData load() throws IOException, JSONException {
        String path = System.getProperty("account.standin.data");
        File file = path != null ? new File(path)
                : new File(new File(System.getProperty("stubs.dir", "stubs"), "data"), "account-service.json");
        return new ServiceData(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    JSONArray groups() throws JSONException {
        return root.getJSONArray("groups");
    }

    JSONArray certs() throws JSONException {
        return root.getJSONArray("certs");
    }

    /** The server list as served: the VPN-server stand-in's port filled in, province = group title. */
    JSONArray servers() throws JSONException {
        int running = VpnServerStandIn.port();
        String port = System.getProperty("vpn.standin.port", running > 0 ? String.valueOf(running) : "1194");
        JSONArray in = root.getJSONArray("servers");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject server = new JSONObject(in.getJSONObject(i).toString());
            server.put("ovpnPort", port);
            server.put("province", groupTitle(server.getInt("serverGroupId")));
            out.put(server);
        }
        return out;
    }

    boolean hasServer(int id) throws JSONException {
        JSONArray servers = root.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getInt("id") == id) return true;
        }
        return false;
    }

    String groupTitle(int groupId) throws JSONException {
        JSONArray groups = groups();
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("id") == groupId) return groups.getJSONObject(i).getString("title");
        }
        return "";
    }

    JSONObject level(int id) throws JSONException {
        JSONArray levels = root.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            if (levels.getJSONObject(i).getInt("id") == id) return levels.getJSONObject(i);
        }
        throw new JSONException("no level " + id);
    }

    JSONObject trial() throws JSONException {
        return root.getJSONObject("trial");
    }

    /** Pool accounts of one share group. */
    JSONArray pool(int shareGroupId) throws JSONException {
        JSONArray all = root.getJSONArray("authPool");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("shareGroupId") == shareGroupId) out.put(all.getJSONObject(i));
        }
        return out;
    }
}
