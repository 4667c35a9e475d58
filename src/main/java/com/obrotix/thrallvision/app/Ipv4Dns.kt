package com.obrotix.thrallvision.app

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Resolves through the system lookup and keeps only the IPv4 addresses, so clients that use it
 * never try an IPv6 route.
 */
class Ipv4Dns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>()
        if (addresses.isEmpty()) throw UnknownHostException("No IPv4 address for $hostname")
        return addresses
    }
}
