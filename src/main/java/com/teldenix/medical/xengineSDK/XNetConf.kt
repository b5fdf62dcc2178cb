package com.teldenix.medical.xengineSDK

import java.net.URI

/**
 * Settings of the VPN engine, read when the service starts and by the proxy and DNS paths.
 */
object XNetConf {
    /**
     * With it, DomainFilter proxies hosts it would otherwise leave alone, still leaving out the
     * proxy's host, mysite's host and apihost.
     */
    var proxyAllSites = false
    /**
     * Adds a default route so that all IPv4 enters the VPN; read when the VPN starts.
     */
    var proxyGlobalIP = false

    /** Package names the VPN applies to; empty means every app. */
    val appPackages = mutableListOf<String>()

    /** "user:password", sent to the proxy as Proxy-Authorization Basic. */
    var auth = "YOUR_PROXY_USER:YOUR_PROXY_PASSWORD"

    /** The HTTP proxy; scheme "https" connects to it over TLS, "http" in plain. */
    var uri = URI("https://YOUR-PROXY-HOST:443")
    /**
     * Its host never goes through the proxy, even with proxyAllSites.
     */
    var mysite = URI("https://YOUR-SITE-HOST")

    /** Regex of the API hosts that never go through the proxy. */
    var apihost = "YOUR-API-HOST"

    /** Address of the DNS server that hosts not proxied are resolved by, on port 53. */
    var upstreamDNS = "YOUR-UPSTREAM-DNS"
}
