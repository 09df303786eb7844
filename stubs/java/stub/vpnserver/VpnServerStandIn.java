/*
 * Stand-in for the remote OpenVPN server the app's profiles connect to. A real server needs a
 * TUN device and root; this one listens on loopback TCP, checks the client's credentials against
 * its own account list (stubs/data/vpn_accounts.txt lines "user:pass" plus accounts added with
 * addAccount) and echoes the client's keep-alive lines so traffic keeps flowing.
 *
 * Wire protocol (one line handshake, then line echo):
 *   client: "HELLO user:pass"   (or "HELLO" for a profile without auth-user-pass)
 *   server: "OK 10.8.0.N"       or "FAIL AUTH_FAILED" and close
 *   client: "PING ..."          server: "PONG ..."
 *
 * Start it from a shell:  java -cp <classes> stub.vpnserver.VpnServerStandIn [port]
 * The account file is <stubs.dir>/data/vpn_accounts.txt (system property stubs.dir) or the
 * file named by the system property vpnserver.accounts.
 */
package stub.vpnserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one static loopback listener that start, port and stop share. start loads the account file
 * and starts a daemon accept thread, which hands each connection to a daemon thread of its own.
 * That thread checks the HELLO line against the shared account map, then answers each PING with
 * PONG until the client disconnects.
 */
public final class VpnServerStandIn {
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    private static final AtomicInteger nextClient = new AtomicInteger(2);
    private static ServerSocket server;

    private VpnServerStandIn() {
    }

    public static void addAccount(String user, String pass) {
        if (user != null && pass != null) accounts.put(user, pass);
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) unless running; returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null && !server.isClosed()) return server.getLocalPort();
        loadAccountFile();
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = s;
        Thread t = new Thread(() -> acceptLoop(s), "vpn-server-stand-in");
        t.setDaemon(true);
        t.start();
        return s.getLocalPort();
    }

    /** The listening port, or -1 when stopped. */
    public static synchronized int port() {
        return server != null && !server.isClosed() ? server.getLocalPort() : -1;
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
    }

    private static void loadAccountFile() {
        String path = System.getProperty("vpnserver.accounts");
        if (path == null && System.getProperty("stubs.dir") != null) {
            path = System.getProperty("stubs.dir") + "/data/vpn_accounts.txt";
        }
        if (path == null || !new File(path).isFile()) return;
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int colon = line.indexOf(':');
                if (line.startsWith("#") || colon <= 0) continue;
                addAccount(line.substring(0, colon), line.substring(colon + 1));
            }
        } catch (IOException e) {
            System.err.println("vpn server stand-in: cannot read " + path + ": " + e);
        }
    }

    private static void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket client = s.accept();
                Thread t = new Thread(() -> serve(client), "vpn-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = c.getOutputStream();
            String hello = in.readLine();
            if (hello == null || !(hello.equals("HELLO") || hello.startsWith("HELLO "))) {
                send(out, "FAIL PROTOCOL");
                return;
            }
            if (hello.length() > 6) {
                String cred = hello.substring(6);
                int colon = cred.indexOf(':');
                String user = colon < 0 ? cred : cred.substring(0, colon);
                String pass = colon < 0 ? "" : cred.substring(colon + 1);
                if (!pass.equals(accounts.get(user))) {
                    send(out, "FAIL AUTH_FAILED");
                    return;
                }
            }
            send(out, "OK 10.8.0." + (nextClient.getAndIncrement() % 250 + 2));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("PING")) send(out, "PONG" + line.substring(4));
            }
        } catch (IOException ignored) {
            // client gone
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("VPN server stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
