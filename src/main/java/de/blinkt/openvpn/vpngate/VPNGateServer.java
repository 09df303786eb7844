/*
 * Holds one row of the server-list CSV as raw strings, with no parsing or checks; the repository
 * creates it through the no-argument constructor and fills the public fields directly.
 */
package de.blinkt.openvpn.vpngate;

public class VPNGateServer
{
    //CSV HEADER
    //HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64

    public String hostName;
    public String ip;
    public String score;
    public String ping;
    public String speed;
    public String countryLong;
    public String countryShort;
    public String sessions;
    public String openVPNConfigBase64;

    public VPNGateServer()
    {
    }

    public VPNGateServer(String hostName, String ip, String score, String ping, String speed,
                         String countryLong, String countryShort, String sessions, String openVPNConfigBase64)
    {
        this.hostName = hostName;
        this.ip = ip;
        this.score = score;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.sessions = sessions;
        this.openVPNConfigBase64 = openVPNConfigBase64;
    }

}
