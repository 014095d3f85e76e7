package com.elrilor.collector

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.rtt.WifiRttManager
import android.os.Build

/**
 * Each section builds its own map and records failures under "error" inside that map, so one
 * failing section never blocks the others.
 */
class AdvancedNetworkAndBleCollector(private val context: Context) {

    /**
     * Collects advanced RTT, network link and BLE capability details:
     *  - wifi_rtt_ftm_ranging: Wi-Fi RTT feature presence and availability.
     *  - network_link_and_capabilities: detailed routes, IPs, and transports.
     *  - bluetooth_le_advanced_topology: BLE scan mechanisms and extended ads status.
     */
    fun collect(): Map<String, Any?> {
        val root = mutableMapOf<String, Any?>()

        root["wifi_rtt_ftm_ranging"] = collectWifiRtt()
        root["network_link_and_capabilities"] = collectNetworkLinkProperties()
        root["bluetooth_le_advanced_topology"] = collectBluetoothLeCapabilities()

        return root
    }

    private fun collectWifiRtt(): Map<String, Any?> {
        val rttMap = mutableMapOf<String, Any?>()
        val hasFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)
        rttMap["has_feature_wifi_rtt"] = hasFeature

        // WifiRttManager exists from API 28. Below that, only has_feature_wifi_rtt is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // A null or non-matching service reports false rather than an error.
                val rttManager = context.getSystemService("wifirtt") as? WifiRttManager
                rttMap["is_rtt_available"] = rttManager?.isAvailable ?: false
            } catch (e: Throwable) {
                rttMap["error"] = e.message ?: "Failed to query WifiRttManager"
            }
        }
        return rttMap
    }

    private fun collectNetworkLinkProperties(): Map<String, Any?> {
        val netMap = mutableMapOf<String, Any?>()
        // If the service lookup throws, the result holds only "error". A null manager is reported
        // separately through "status".
        val connectivityManager = try {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (e: Throwable) {
            netMap["error"] = e.message ?: "Failed to inspect network link properties"
            return netMap
        }

        // Capability and link maps are attached only once complete. A throw while reading link
        // properties keeps active_network_capabilities, drops link_properties and adds "error".
        try {
            if (connectivityManager == null) {
                netMap["status"] = "CONNECTIVITY_SERVICE_UNAVAILABLE"
                return netMap
            }

            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                // Network Capabilities
                val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (caps != null) {
                    val capMap = mutableMapOf<String, Any?>()
                    capMap["transport_wifi"] = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    capMap["transport_cellular"] = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    capMap["transport_vpn"] = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    capMap["transport_ethernet"] = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    capMap["capability_internet"] = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    capMap["capability_validated"] = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    capMap["capability_not_vpn"] = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    capMap["downstream_bandwidth_kbps"] = caps.linkDownstreamBandwidthKbps
                    capMap["upstream_bandwidth_kbps"] = caps.linkUpstreamBandwidthKbps
                    netMap["active_network_capabilities"] = capMap
                }

                // Link Properties (Interface, Routes, DNS)
                val linkProps = connectivityManager.getLinkProperties(activeNetwork)
                if (linkProps != null) {
                    val lpMap = mutableMapOf<String, Any?>()
                    lpMap["interface_name"] = linkProps.interfaceName
                    lpMap["dns_servers"] = linkProps.dnsServers.map { it.hostAddress }
                    lpMap["domains"] = linkProps.domains
                    // The MTU is read only on API 29 and above, so 0 means it was not read.
                    lpMap["mtu"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        linkProps.mtu
                    } else {
                        0
                    }
                    
                    val proxy = linkProps.httpProxy
                    lpMap["has_http_proxy"] = proxy != null
                    if (proxy != null) {
                        lpMap["proxy_host"] = proxy.host
                        lpMap["proxy_port"] = proxy.port
                    }

                    // Routes
                    val routesList = linkProps.routes.map { route ->
                        mapOf(
                            "destination" to route.destination.toString(),
                            "gateway" to (route.gateway?.hostAddress ?: "0.0.0.0"),
                            "interface" to (route.`interface` ?: "")
                        )
                    }
                    lpMap["routes"] = routesList
                    netMap["link_properties"] = lpMap
                }
            } else {
                netMap["status"] = "NO_ACTIVE_NETWORK"
            }
        } catch (e: Throwable) {
            netMap["error"] = e.message ?: "Failed to inspect network link properties"
        }
        return netMap
    }

    private fun collectBluetoothLeCapabilities(): Map<String, Any?> {
        val btMap = mutableMapOf<String, Any?>()
        // A throw returns with only "error". A null adapter returns with only
        // has_bluetooth_adapter = false.
        val adapter = try {
            BluetoothAdapter.getDefaultAdapter()
        } catch (e: Throwable) {
            btMap["error"] = e.message ?: "Failed to inspect Bluetooth LE capabilities"
            return btMap
        } ?: run {
            btMap["has_bluetooth_adapter"] = false
            return btMap
        }

        btMap["has_bluetooth_adapter"] = true
        try {
            btMap["is_enabled"] = adapter.isEnabled
            // state and scan_mode are stored as the raw BluetoothAdapter integer constants, not
            // names.
            btMap["state"] = adapter.state
            btMap["scan_mode"] = adapter.scanMode
            btMap["is_multiple_advertisement_supported"] = adapter.isMultipleAdvertisementSupported
            btMap["is_offloaded_filtering_supported"] = adapter.isOffloadedFilteringSupported
            btMap["is_offloaded_scan_batching_supported"] = adapter.isOffloadedScanBatchingSupported
        } catch (e: Throwable) {
            btMap["error"] = e.message ?: "Failed to inspect Bluetooth LE capabilities"
            return btMap
        }

        // The LE feature queries are separate from the block above. A throw here keeps every field
        // set before it, leaves the rest absent, and adds no error key.
        try {
            btMap["is_le_2m_phy_supported"] = adapter.isLe2MPhySupported
            btMap["is_le_coded_phy_supported"] = adapter.isLeCodedPhySupported
            btMap["is_le_extended_advertising_supported"] = adapter.isLeExtendedAdvertisingSupported
            btMap["is_le_periodic_advertising_supported"] = adapter.isLePeriodicAdvertisingSupported
            btMap["max_advertising_data_length"] = adapter.leMaximumAdvertisingDataLength
        } catch (e: Throwable) {
            // Extended LE queries are optional; keep the values collected so far.
        }

        return btMap
    }
}
