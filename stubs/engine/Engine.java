/*
 * Stand-in for the OpenVPN tunnel engine (the native executable OpenVPNService starts). The real
 * engine needs a TUN device and root; this one speaks the same report lines (OpenVPN
 * management-interface format on stdout, commands on stdin) over a plain TCP connection to the
 * VPN-server stand-in (stub.vpnserver.VpnServerStandIn):
 *   reads the config (--config FILE): remote host port [proto], port, auth-user-pass;
 *   resolves and connects to each remote in turn; asks for credentials with
 *   ">PASSWORD:Need 'Auth' username/password" and reads `username "Auth" u` / `password "Auth" p`;
 *   sends "HELLO user:pass" (or "HELLO"), reads "OK ip" / "FAIL reason";
 *   then sends a keep-alive line every second and reports ">BYTECOUNT:in,out" every N seconds
 *   after the command "bytecount N"; "signal SIGTERM", SIGTERM or the end of stdin ends it with
 *   state EXITING.
 * Run with the JDK's single-file source launcher: java Engine.java --config FILE
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Engine {
    static final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    static final AtomicLong bytesIn = new AtomicLong(), bytesOut = new AtomicLong();
    static volatile int bytecountInterval = 0;
    static volatile boolean exiting;

    /** Prints a report line; nothing more after the EXITING state. */
    static synchronized void report(String line) {
        if (exiting) return;
        System.out.println(line);
        System.out.flush();
        if (line.contains(",EXITING,")) exiting = true;
    }

    static void state(String name, String rest) {
        report(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + rest);
    }

    static void log(String flags, String text) {
        report(">LOG:" + System.currentTimeMillis() / 1000 + "," + flags + "," + text);
    }

    static void exit(String reason, int code) {
        state("EXITING", reason + ",,,,,");
        System.exit(code);
    }

    /** The last argument of a management command such as: password "Auth" "se\"cret". */
    static String lastArg(String command) {
        String last = "";
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quoted && c == '\\' && i + 1 < command.length()) {
                word.append(command.charAt(++i));
            } else if (c == '"') {
                if (word == null) word = new StringBuilder();
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word != null) last = word.toString();
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        return word != null ? word.toString() : last;
    }

    static String nextCommand(String prefix) throws InterruptedException {
        while (true) {
            String c = commands.poll(60, TimeUnit.SECONDS);
            if (c == null) exit("no-answer", 1);
            if (c.startsWith(prefix)) return c;
        }
    }

    public static void main(String[] args) throws Exception {
        String configPath = args.length > 1 && args[0].equals("--config") ? args[1] : args.length > 0 ? args[0] : null;
        if (configPath == null) {
            log("F", "no config given (--config FILE)");
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> state("EXITING", "SIGTERM,,,,,")));
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("signal SIGTERM")) exit("SIGTERM", 0);
                    else if (line.startsWith("bytecount ")) bytecountInterval = Integer.parseInt(line.substring(10).trim());
                    else commands.add(line);
                }
            } catch (IOException | NumberFormatException e) {
                log("W", "stdin: " + e);
            }
            exit("management-closed", 0); // the service is gone
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();

        List<String[]> remotes = new ArrayList<>();
        String defaultPort = "1194";
        boolean auth = false;
        boolean inBlock = false;
        for (String raw : Files.readAllLines(Paths.get(configPath), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.startsWith("<")) {
                inBlock = !line.startsWith("</");
                continue;
            }
            if (inBlock || line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("remote") && w.length > 1) remotes.add(w);
            if (w[0].equals("port") && w.length > 1) defaultPort = w[1];
            if (w[0].equals("auth-user-pass")) auth = true;
        }
        log("I", "stand-in engine started with " + configPath);

        Socket socket = null;
        String host = null, port = null;
        for (String[] r : remotes) {
            host = r[1];
            port = r.length > 2 ? r[2] : defaultPort;
            state("RESOLVE", ",,,,,");
            InetAddress addr;
            try {
                addr = InetAddress.getByName(host);
            } catch (IOException e) {
                log("W", "RESOLVE: cannot resolve host address: " + host + ": " + e.getMessage());
                continue;
            }
            state("TCP_CONNECT", ",,,,,");
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(addr, Integer.parseInt(port)), 5000);
                socket = s;
                host = addr.getHostAddress();
                break;
            } catch (IOException e) {
                log("W", "TCP: connect to [AF_INET]" + addr.getHostAddress() + ":" + port + " failed: " + e.getMessage());
            }
        }
        if (socket == null) {
            log("E", "ERROR: could not connect to any remote");
            exit("connection-failed", 1);
            return;
        }
        log("I", "TCP connection established with [AF_INET]" + host + ":" + port);
        state("WAIT", ",,,,,");
        String hello = "HELLO";
        if (auth) {
            report(">PASSWORD:Need 'Auth' username/password");
            String user = lastArg(nextCommand("username "));
            String pass = lastArg(nextCommand("password "));
            hello = "HELLO " + user + ":" + pass;
        }
        state("AUTH", ",,,,,");
        InputStream rawIn = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(new CountingStream(rawIn), StandardCharsets.UTF_8));
        write(out, hello);
        socket.setSoTimeout(60_000); // OpenVPN's default hand-window
        String reply;
        try {
            reply = in.readLine();
        } catch (java.net.SocketTimeoutException e) {
            log("E", "TLS Error: TLS key negotiation failed to occur within 60 seconds (check your network connectivity)");
            exit("tls-error", 1);
            return;
        }
        socket.setSoTimeout(0);
        if (reply == null || !reply.startsWith("OK ")) {
            log("E", "AUTH: Received control message: AUTH_FAILED");
            report(">PASSWORD:Verification Failed: 'Auth'");
            exit("auth-failure", 1);
            return;
        }
        String localIp = reply.substring(3).trim();
        state("GET_CONFIG", ",,,,,");
        state("ASSIGN_IP", "," + localIp + ",,,,");
        state("CONNECTED", "SUCCESS," + localIp + "," + host + "," + port + ",,");
        log("I", "Initialization Sequence Completed");

        Thread pinger = new Thread(() -> {
            long n = 0;
            long lastCount = System.currentTimeMillis();
            try {
                while (true) {
                    write(out, "PING " + (n++) + " keepalive-payload-0123456789abcdef0123456789abcdef");
                    Thread.sleep(1000);
                    int every = bytecountInterval;
                    if (every > 0 && System.currentTimeMillis() - lastCount >= every * 1000L - 100) {
                        lastCount = System.currentTimeMillis();
                        report(">BYTECOUNT:" + bytesIn.get() + "," + bytesOut.get());
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the reader below reports the end
            }
        }, "pinger");
        pinger.setDaemon(true);
        pinger.start();
        while (in.readLine() != null) {
            // the echoed keep-alive lines are counted by CountingStream
        }
        log("E", "Connection reset by the server");
        exit("connection-reset", 1);
    }

    static void write(OutputStream out, String line) throws IOException {
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(b);
            out.flush();
        }
        bytesOut.addAndGet(b.length);
    }

    /** Counts the bytes read from the server. */
    static final class CountingStream extends InputStream {
        final InputStream in;

        CountingStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) bytesIn.incrementAndGet();
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = in.read(buf, off, len);
            if (n > 0) bytesIn.addAndGet(n);
            return n;
        }
    }
}
