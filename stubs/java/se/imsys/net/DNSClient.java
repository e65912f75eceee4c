/*
 * Stand-in for the board platform's se.imsys.net.DNSClient: the resolver's settings, kept.
 */
package se.imsys.net;

public class DNSClient {
    private static int timeout;
    private static String primaryDNS = "0.0.0.0";

    public static void setDNSTimeout(int ms) { timeout = ms; }

    public static void setPrimaryDNS(String ip) { primaryDNS = ip; }

    public static String getPrimaryDNS() { return primaryDNS; }
}
