/*
 * Works in two passes. parseConfig reads the text once, keeping every line raw in text, each
 * directive's words in options and each inline block's body in inline. convertProfile then builds
 * the profile from those maps, and last() reads the final occurrence of a name, so the last value
 * of a repeated directive wins. Bad input throws ConfigParseException, naming the line where it is
 * known.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.ConfigParseException;
import de.blinkt.openvpn.VpnProfile;

/**
 * Reads OpenVPN config text (.ovpn) into a {@link VpnProfile}: directives one a line, comments
 * starting with # or ;, inline blocks such as &lt;ca&gt;...&lt;/ca&gt;. The profile keeps the text
 * for the engine and the settings the app reads (remotes, auth-user-pass, ciphers).
 */
public class ConfigParser {
    private final StringBuilder text = new StringBuilder();
    /**
     * Keyed by the lower-case name without a leading "--"; each entry is the full word list of one
     * occurrence, with the name as written at index 0.
     */
    private final Map<String, List<List<String>>> options = new LinkedHashMap<>();
    /**
     * Maps a tag to its block body; a second block with the same tag replaces the first.
     */
    private final Map<String, String> inline = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            // Every line, including comments and blocks, is kept as read, so the profile's config
            // matches the imported text.
            text.append(line).append('\n');
            String trimmed = line.trim();
            // A byte order mark survives trim, so it is stripped from the first line before the
            // comment and block tests.
            if (lineNo == 1 && trimmed.startsWith("\uFEFF")) trimmed = trimmed.substring(1);
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue;
            if (trimmed.startsWith("<")) {
                // Only a bare opening tag is accepted here; a closing tag or anything else
                // starting with < throws.
                if (!trimmed.matches("<[a-z][a-z0-9-]*>")) {
                    throw new ConfigParseException("line " + lineNo + ": not an inline block: " + trimmed);
                }
                String tag = trimmed.substring(1, trimmed.length() - 1);
                StringBuilder block = new StringBuilder();
                while (true) {
                    String inner = in.readLine();
                    if (inner == null) throw new ConfigParseException("<" + tag + "> is not closed");
                    lineNo++;
                    text.append(inner).append('\n');
                    // Block lines are kept untrimmed and never parsed as directives; only a line
                    // equal to the closing tag after trimming ends the block.
                    if (inner.trim().equals("</" + tag + ">")) break;
                    block.append(inner).append('\n');
                }
                inline.put(tag, block.toString());
                continue;
            }
            List<String> args = splitLine(trimmed, lineNo);
            String name = args.get(0).toLowerCase(Locale.US);
            if (name.startsWith("--")) name = name.substring(2);
            if (!name.matches("[a-z][a-z0-9-]*")) {
                throw new ConfigParseException("line " + lineNo + ": not a directive: " + args.get(0));
            }
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(args);
        }
    }

    /** Splits a directive line into words; "double quoted" words may hold spaces. */
    private static List<String> splitLine(String line, int lineNo) throws ConfigParseException {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') quoted = false;
                else if (c == '\\' && i + 1 < line.length()) word.append(line.charAt(++i));
                else word.append(c);
            } else if (c == '"') {
                if (word == null) word = new StringBuilder();
                quoted = true;
            } else if (Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else if ((c == '#' || c == ';') && word == null) {
                break;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (quoted) throw new ConfigParseException("line " + lineNo + ": unterminated quote");
        if (word != null) words.add(word.toString());
        return words;
    }

    private String last(String name, int index) {
        List<List<String>> all = options.get(name);
        if (all == null) return null;
        List<String> args = all.get(all.size() - 1);
        // Index 1 is the first argument; returns null when the name never appeared or its last
        // occurrence has too few words.
        return args.size() > index ? args.get(index) : null;
    }

    private static int parsePort(String port) throws ConfigParseException {
        try {
            int p = Integer.parseInt(port);
            if (p > 0 && p < 65536) return p;
        } catch (NumberFormatException ignored) {
        }
        throw new ConfigParseException("bad port: " + port);
    }

    public VpnProfile convertProfile() throws ConfigParseException {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.isEmpty()) throw new ConfigParseException("no remote defined");
        VpnProfile p = new VpnProfile();
        p.config = text.toString();
        String defaultPort = last("port", 1) != null ? last("port", 1) : "1194";
        // The default port is validated even when every remote names its own port.
        parsePort(defaultPort);
        String defaultProto = last("proto", 1) != null ? last("proto", 1).toLowerCase(Locale.US) : "udp";
        for (List<String> r : remotes) {
            if (r.size() < 2) throw new ConfigParseException("remote without host");
            String port = r.size() > 2 ? r.get(2) : defaultPort;
            parsePort(port);
            String proto = r.size() > 3 ? r.get(3).toLowerCase(Locale.US) : defaultProto;
            // For "remote host", with "port 443" and no proto line, the entry is "host 443 udp".
            p.remotes.add(r.get(1) + " " + port + " " + proto);
        }
        // Only a directive line sets this flag; an inline auth-user-pass block alone fills the
        // credentials but leaves the flag false.
        p.authUserPass = options.containsKey("auth-user-pass");
        String authBlock = inline.get("auth-user-pass");
        if (authBlock != null) {
            String[] lines = authBlock.split("\n");
            // The first block line is the username and the second the password; a one-line block
            // leaves password null.
            p.username = lines[0].trim();
            p.password = lines.length > 1 ? lines[1].trim() : null;
        }
        String key = inline.get("key");
        p.encryptedKey = options.containsKey("askpass")
                || key != null && (key.contains("ENCRYPTED PRIVATE KEY") || key.contains("Proc-Type: 4,ENCRYPTED"));
        p.cipher = last("cipher", 1);
        // Without data-ciphers the single cipher is used, which getConfigFile then writes as
        // data-ciphers.
        p.mDataCiphers = last("data-ciphers", 1) != null ? last("data-ciphers", 1) : p.cipher;
        String retry = last("connect-retry", 1);
        if (retry != null) p.connectRetry = retry;
        String retryMax = last("connect-retry-max", 1);
        if (retryMax != null) p.connectRetryMax = retryMax;
        // The profile is named after the host of the first remote line.
        p.name = remotes.get(0).get(1);
        return p;
    }
}
