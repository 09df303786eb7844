/*
 * Immutable record of one parsed list row. The numeric columns are longs and the config stays as
 * base64 text. The score decides InitialFetchCallback's pick, and ip is what VpnGateCallback's
 * filter compares.
 */
package autolaunch;

/**
 * One row of the VPNGate server list (the CSV columns AutoLaunchActivity reads).
 */
public final class VpnGateServer {
    public final String hostName;
    public final String ip;
    public final long score;
    public final long uptime;
    public final long speed;
    public final String countryLong;
    public final String countryShort;
    public final long totalUsers;
    public final String configBase64;

    public VpnGateServer(String hostName, String ip, long score, long uptime, long speed, String countryLong,
            String countryShort, long totalUsers, String configBase64) {
        this.hostName = hostName;
        this.ip = ip;
        this.score = score;
        this.uptime = uptime;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.totalUsers = totalUsers;
        this.configBase64 = configBase64;
    }
}
