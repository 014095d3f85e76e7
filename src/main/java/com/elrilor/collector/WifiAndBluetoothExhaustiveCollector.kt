/*
 * Reports Wi-Fi and Bluetooth state and hardware capability flags in one map, each radio in its
 * own try block, so a throw records wifi_error or bluetooth_error and the other radio still runs.
 * Wi-Fi flags added in later API levels are read only on those levels, each group in a try that
 * drops only that group.
 */
package com.elrilor.collector

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

class WifiAndBluetoothExhaustiveCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        // 1. Wi-Fi / WLAN Hardware & State Metrics
        try {
            val appCtx = context.applicationContext
            // If the Wi-Fi service is missing, no Wi-Fi key is added at all, unlike Bluetooth,
            // which records a marker string.
            val wifiManager = appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                val wifiInfoMap = mutableMapOf<String, Any>()
                wifiInfoMap["is_wifi_enabled"] = wifiManager.isWifiEnabled
                // The state is stored as the raw integer constant, not a name.
                wifiInfoMap["wifi_state"] = wifiManager.wifiState
                wifiInfoMap["is_scan_always_available"] = wifiManager.isScanAlwaysAvailable
                
                // Hardware Capabilities
                wifiInfoMap["is_5ghz_supported"] = wifiManager.is5GHzBandSupported
                wifiInfoMap["is_p2p_supported"] = wifiManager.isP2pSupported
                wifiInfoMap["is_tdls_supported"] = wifiManager.isTdlsSupported

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        wifiInfoMap["is_6ghz_supported"] = wifiManager.is6GHzBandSupported
                    } catch (_: Throwable) {}
                }
                
                // From API 29; keys set before a throw stay, so a partial set of security flags
                // can be stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Security capabilities
                        wifiInfoMap["is_wpa3_sae_supported"] = wifiManager.isWpa3SaeSupported
                        wifiInfoMap["is_wpa3_suite_b_supported"] = wifiManager.isWpa3SuiteBSupported
                        wifiInfoMap["is_enhanced_open_supported"] = wifiManager.isEnhancedOpenSupported
                        wifiInfoMap["is_easy_connect_supported"] = wifiManager.isEasyConnectSupported
                    } catch (_: Throwable) {}
                }

                result["wifi_hardware_matrix"] = wifiInfoMap
            }
        } catch (e: Throwable) {
            result["wifi_error"] = e.message ?: "Failed"
        }

        // 2. Bluetooth Low Energy (BLE) & Physical Layer Hardware
        try {
            // A null adapter means no Bluetooth hardware is reported, stored as the string
            // NO_BLUETOOTH_ADAPTER in place of the map.
            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            if (btAdapter != null) {
                // Values may be null, since the adapter name can be, hence the nullable map type.
                val btMap = mutableMapOf<String, Any?>()
                btMap["is_enabled"] = btAdapter.isEnabled
                // state and scan_mode are raw integer constants from BluetoothAdapter.
                btMap["state"] = btAdapter.state
                btMap["scan_mode"] = btAdapter.scanMode
                // Any throw from these adapter reads, for example a SecurityException when a
                // Bluetooth permission is missing, drops the whole Bluetooth map and lands in
                // bluetooth_error.
                btMap["name"] = btAdapter.name

                // LE Physical Channels & Advanced Capabilities
                btMap["is_le_2m_phy_supported"] = btAdapter.isLe2MPhySupported
                btMap["is_le_coded_phy_supported"] = btAdapter.isLeCodedPhySupported
                btMap["is_le_extended_advertising_supported"] = btAdapter.isLeExtendedAdvertisingSupported
                btMap["is_le_periodic_advertising_supported"] = btAdapter.isLePeriodicAdvertisingSupported
                btMap["is_multiple_advertisement_supported"] = btAdapter.isMultipleAdvertisementSupported
                btMap["is_offloaded_filtering_supported"] = btAdapter.isOffloadedFilteringSupported
                btMap["is_offloaded_scan_batching_supported"] = btAdapter.isOffloadedScanBatchingSupported

                // Max Multi-device connections
                btMap["max_connected_audio_devices"] = btAdapter.maxConnectedAudioDevices

                result["bluetooth_hardware_matrix"] = btMap
            } else {
                result["bluetooth_hardware_matrix"] = "NO_BLUETOOTH_ADAPTER"
            }
        } catch (e: Throwable) {
            result["bluetooth_error"] = e.message ?: "Failed"
        }

        return result
    }
}
