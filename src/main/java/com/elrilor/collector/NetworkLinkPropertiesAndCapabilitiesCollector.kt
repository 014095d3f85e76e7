/*
 * Describes the device's active network as a nested map. ConnectivityManager supplies the active
 * Network, and that one handle is queried for LinkProperties and for NetworkCapabilities. Each
 * result is flattened into its own sub-map of strings, numbers and lists, and a sub-map is added
 * only when its query returns non-null. When there is no manager or no active network, collect
 * returns early with just a "status" key. Any throwable during the queries is recorded under
 * "network_link_error", and keys already written are kept.
 */
package com.elrilor.collector

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Build

class NetworkLinkPropertiesAndCapabilitiesCollector(private val context: Context) {

    /**
     * Builds a new map on every call. Which keys appear depends on the exit taken; for example,
     * with no active network the whole result is {"status": "NO_ACTIVE_NETWORK"}.
     */
    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        try {
            // The safe cast turns a missing or differently typed service into null, which is
            // reported as a status rather than thrown.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm == null) {
                result["status"] = "CONNECTIVITY_MANAGER_UNAVAILABLE"
                return result
            }

            // Both sections below query this same handle, so they describe one network.
            val network = cm.activeNetwork
            if (network == null) {
                result["status"] = "NO_ACTIVE_NETWORK"
                return result
            }

            // 1. Query LinkProperties
            val lp: LinkProperties? = cm.getLinkProperties(network)
            // A null result skips this block, so "network_link_properties" is then simply absent
            // from the result.
            lp?.let {
                val lpMap = mutableMapOf<String, Any?>()
                lpMap["interface_name"] = it.interfaceName
                lpMap["link_addresses"] = it.linkAddresses.map { addr -> addr.toString() }
                // hostAddress yields the literal IP text for each DNS server.
                lpMap["dns_servers"] = it.dnsServers.map { dns -> dns.hostAddress }
                // Each route becomes a three-key map. "gateway" is null when the route reports no
                // gateway.
                lpMap["routes"] = it.routes.map { route ->
                    mapOf(
                        "destination" to route.destination.toString(),
                        "gateway" to route.gateway?.hostAddress,
                        "interface" to route.`interface`
                    )
                }
                lpMap["domains"] = it.domains
                // LinkProperties reports 0 here when no MTU has been set.
                lpMap["mtu"] = it.mtu
                
                // The private DNS getters exist only from API 28. If one throws, the empty catch
                // keeps any key already written and drops the rest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        lpMap["is_private_dns_active"] = it.isPrivateDnsActive
                        lpMap["private_dns_server_name"] = it.privateDnsServerName
                    } catch (e: Throwable) {}
                }

                val proxy = it.httpProxy
                if (proxy != null) {
                    lpMap["http_proxy"] = mapOf(
                        "host" to proxy.host,
                        "port" to proxy.port,
                        "pac_file_url" to proxy.pacFileUrl?.toString()
                    )
                } else {
                    // Storing the string "NONE" instead of null means consumers see either a proxy
                    // map or this marker, never a missing value.
                    lpMap["http_proxy"] = "NONE"
                }
                result["network_link_properties"] = lpMap
            }

            // 2. Query NetworkCapabilities
            val caps = cm.getNetworkCapabilities(network)
            caps?.let {
                val capsMap = mutableMapOf<String, Any?>()
                val capabilityFlags = mutableListOf<String>()
                // This local helper appends the constant's name only when the capability is
                // present. The list order therefore follows the call order below, and an absent
                // capability leaves no entry.
                fun check(cap: Int, name: String) { if (it.hasCapability(cap)) capabilityFlags.add(name) }
                
                check(NetworkCapabilities.NET_CAPABILITY_INTERNET, "NET_CAPABILITY_INTERNET")
                check(NetworkCapabilities.NET_CAPABILITY_NOT_VPN, "NET_CAPABILITY_NOT_VPN")
                check(NetworkCapabilities.NET_CAPABILITY_NOT_METERED, "NET_CAPABILITY_NOT_METERED")
                check(NetworkCapabilities.NET_CAPABILITY_TRUSTED, "NET_CAPABILITY_TRUSTED")
                check(NetworkCapabilities.NET_CAPABILITY_VALIDATED, "NET_CAPABILITY_VALIDATED")
                check(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL, "NET_CAPABILITY_CAPTIVE_PORTAL")
                check(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, "NET_CAPABILITY_NOT_RESTRICTED")
                check(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, "NET_CAPABILITY_NOT_CONGESTED")
                check(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, "NET_CAPABILITY_NOT_ROAMING")
                check(NetworkCapabilities.NET_CAPABILITY_FOREGROUND, "NET_CAPABILITY_FOREGROUND")
                
                // For example, a validated unmetered Wi-Fi network yields a list such as INTERNET,
                // NOT_VPN, NOT_METERED and VALIDATED, in the check order above.
                capsMap["capabilities_list"] = capabilityFlags

                val transportFlags = mutableListOf<String>()
                // Works like check, but for transports. A VPN over Wi-Fi would list both
                // TRANSPORT_WIFI and TRANSPORT_VPN.
                fun checkTrans(t: Int, name: String) { if (it.hasTransport(t)) transportFlags.add(name) }
                
                checkTrans(NetworkCapabilities.TRANSPORT_WIFI, "TRANSPORT_WIFI")
                checkTrans(NetworkCapabilities.TRANSPORT_CELLULAR, "TRANSPORT_CELLULAR")
                checkTrans(NetworkCapabilities.TRANSPORT_ETHERNET, "TRANSPORT_ETHERNET")
                checkTrans(NetworkCapabilities.TRANSPORT_BLUETOOTH, "TRANSPORT_BLUETOOTH")
                checkTrans(NetworkCapabilities.TRANSPORT_VPN, "TRANSPORT_VPN")
                checkTrans(NetworkCapabilities.TRANSPORT_WIFI_AWARE, "TRANSPORT_WIFI_AWARE")
                checkTrans(NetworkCapabilities.TRANSPORT_LOWPAN, "TRANSPORT_LOWPAN")
                
                capsMap["transports_list"] = transportFlags
                // These are the platform's estimated link bandwidths in kbps, copied as reported.
                capsMap["link_downstream_bandwidth_kbps"] = it.linkDownstreamBandwidthKbps
                capsMap["link_upstream_bandwidth_kbps"] = it.linkUpstreamBandwidthKbps
                // signalStrength is read only on API 29 and later. A throw leaves the key out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try { capsMap["signal_strength"] = it.signalStrength } catch (e: Throwable) {}
                }

                result["network_capabilities_matrix"] = capsMap
            }

        } catch (e: Throwable) {
            // Catching Throwable also covers SecurityException, for example when
            // ACCESS_NETWORK_STATE is not granted. Sections written before the failure stay in the
            // map.
            result["network_link_error"] = e.message ?: "Failed to query network link properties"
        }

        return result
    }
}
