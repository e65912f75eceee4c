/*
 * Stand-in for the board platform's se.imsys.system.Network: this machine's host name, the
 * network settings the board's stack takes (kept), and IP address conversions.
 */
package se.imsys.system;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class Network {
    private static int dnsTimeout, tcpTimeout, cldcSoTimeout;
    private static byte[] primaryDNS = new byte[4];

    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public static void setDNSTimeout(int ms) { dnsTimeout = ms; }

    public static void setTcpTimeout(int ms) { tcpTimeout = ms; }

    public static void setCldcSoTimeout(int ms) { cldcSoTimeout = ms; }

    public static void setPrimaryDNS(byte[] ip) { primaryDNS = ip.clone(); }

    public static byte[] getPrimaryDNS() { return primaryDNS.clone(); }

    /** "a.b.c.d" as four bytes. */
    public static byte[] stringToByteIP(String ip) {
        byte[] b = new byte[4];
        StringTokenizer st = new StringTokenizer(ip.trim(), ".");
        for (int i = 0; i < 4; i++)
            b[i] = (byte) Integer.parseInt(st.nextToken());
        return b;
    }

    /** Four bytes as "a.b.c.d". */
    public static String byteToStringIP(byte[] ip) {
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }
}
