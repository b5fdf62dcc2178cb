/*
 * Stand-in for tun2socks, the native user-space TCP/IP stack that reads the VPN interface's packets
 * and turns them into connections to the local SOCKS5 server and datagrams to the local DNS server.
 * No package serves it; this stand-in only keeps what it is given, so a run can act as it.
 */
package tun2socks;

import android.os.ParcelFileDescriptor;

public final class Tun2Socks {
    /** The VPN interface, the SOCKS5 server and the DNS server ("host:port") of the running VPN. */
    public static ParcelFileDescriptor tun;
    public static String socksAddress;
    public static String dnsAddress;

    private Tun2Socks() {}

    public static void start(ParcelFileDescriptor tun, String socksAddress, String dnsAddress) {
        Tun2Socks.tun = tun;
        Tun2Socks.socksAddress = socksAddress;
        Tun2Socks.dnsAddress = dnsAddress;
    }

    public static void stop() {
        start(null, null, null);
    }
}
