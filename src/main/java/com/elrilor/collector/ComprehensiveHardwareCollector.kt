/*
 * Gathers a one-shot snapshot of the device's hardware and system state into nested maps.
 * collect() calls fifteen private section readers in a fixed order and stores each result under
 * its own key in an insertion-ordered map. Each reader queries a system service, a sysfs or procfs
 * file, or the NativeCollector bridge, and most individual reads sit in their own try/catch, so a
 * missing service, permission or file drops that entry rather than the whole section. The readers
 * share only the Context and do not depend on one another, so their order affects nothing but key
 * order. Values stay raw: Ints, Booleans, Strings, lists and nested maps.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorDirectChannel
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaDrm
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Build
import android.os.PowerManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowManager
import com.elrilor.jni.NativeCollector
import java.io.File
import java.util.UUID

/**
 * Holds only the Context, which it uses to reach system services and the package manager. Nothing
 * is cached, so every collect() call reads the device again.
 */
class ComprehensiveHardwareCollector(private val context: Context) {

    /**
     * Runs every section one after another on the caller's thread, and many of them read files or
     * call system services, so the call can block. A reader that returns early because its service
     * is missing still adds its key, holding an empty map. Reads outside any try block, such as
     * AudioManager.mode or TelephonyManager.phoneType, are not caught here, so an exception from
     * one of them ends collect() without a result.
     */
    fun collect(): Map<String, Any> {
        val result = LinkedHashMap<String, Any>()
        result["drm_detailed_matrix"] = collectDrm()
        result["audio_detailed_matrix"] = collectAudio()
        result["telephony_detailed_matrix"] = collectTelephony()
        result["wifi_detailed_matrix"] = collectWifi()
        result["display_advanced_matrix"] = collectDisplay()
        result["biometrics_security_matrix"] = collectBiometrics()
        result["system_fonts_matrix"] = collectFonts()
        result["power_supplies_matrix"] = collectPowerSupplies()
        result["thermal_and_cooling_matrix"] = collectThermalAndCooling()
        result["gnss_satellite_matrix"] = collectGnss()
        result["storage_hardware_and_partitions_matrix"] = collectStorageHardware()
        result["sensors_exhaustive_catalog"] = collectSensorsExhaustive()
        result["gpu_limits_and_vulkan_matrix"] = collectGpuLimitsAndVulkan()
        result["posix_syscalls_matrix"] = collectPosixSyscalls()
        result["kernel_soc_and_iio_matrix"] = collectKernelHardware()
        return result
    }

    /**
     * Opens one MediaDrm session per scheme UUID, copies selected properties into a map, then
     * releases the session. If the first scheme fails, the failure is recorded under an "_error"
     * key. If the second scheme fails, nothing is recorded, so an absent "clearkey" key means its
     * constructor or its release threw.
     */
    private fun collectDrm(): Map<String, Any> {
        val drmMap = LinkedHashMap<String, Any>()
        
        // Widevine DRM
        val widevineUuid = UUID(-1301668207276963122L, -6645017420763422227L)
        try {
            // If the constructor throws because the scheme is not supported, the catch records the
            // exception message, or a fixed text when the message is null.
            val wvDrm = MediaDrm(widevineUuid)
            val wvProps = LinkedHashMap<String, String>()
            val propKeys = listOf(
                "vendor", "version", "description", "algorithms", 
                "securityLevel", "systemId", "hdcpLevel", "maxHdcpLevel", "usageReportingSupport"
            )
            // Each property is fetched on its own, so a name the plugin rejects is simply skipped
            // and wvProps holds only the names that returned a string.
            for (k in propKeys) {
                try {
                    wvProps[k] = wvDrm.getPropertyString(k)
                } catch (e: Throwable) {}
            }
            try {
                // The byte-array property is Base64-encoded with NO_WRAP, so the stored value is a
                // single line with no trailing newline.
                val devId = wvDrm.getPropertyByteArray("deviceUniqueId")
                wvProps["device_unique_id_base64"] = Base64.encodeToString(devId, Base64.NO_WRAP)
            } catch (e: Throwable) {}
            
            // The map is stored before release(). If release() throws, the catch below adds an
            // error entry next to the properties already stored.
            drmMap["widevine"] = wvProps
            
            wvDrm.release()
        } catch (e: Throwable) {
            drmMap["widevine_error"] = e.message ?: "Widevine not available"
        }

        // CLEARKEY DRM
        val clearKeyUuid = UUID(-2129748144642739255L, 8654423357094679310L)
        try {
            val ckDrm = MediaDrm(clearKeyUuid)
            // Unlike the first scheme, a property that throws is stored as null here, so all three
            // keys are present whenever the session opens.
            val ckProps = LinkedHashMap<String, String?>()
            ckProps["vendor"] = try { ckDrm.getPropertyString("vendor") } catch(e: Throwable) { null }
            ckProps["version"] = try { ckDrm.getPropertyString("version") } catch(e: Throwable) { null }
            ckProps["description"] = try { ckDrm.getPropertyString("description") } catch(e: Throwable) { null }
            drmMap["clearkey"] = ckProps
            
            ckDrm.release()
        } catch (e: Throwable) {}

        return drmMap
    }

    /**
     * Reads routing flags, per-stream volumes, the device list, physical microphones, installed
     * effects and output properties from AudioManager. Returns an empty map when the service is
     * unavailable.
     */
    private fun collectAudio(): Map<String, Any?> {
        val audioMap = LinkedHashMap<String, Any?>()
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return audioMap
        
        // Mode and ringer mode are stored as the raw int constants that AudioManager returns, not
        // as names.
        audioMap["mode"] = am.mode
        audioMap["ringer_mode"] = am.ringerMode
        audioMap["is_music_active"] = am.isMusicActive
        audioMap["is_speakerphone_on"] = am.isSpeakerphoneOn
        audioMap["is_bluetooth_sco_on"] = am.isBluetoothScoOn
        audioMap["is_wired_headset_on"] = am.isWiredHeadsetOn
        
        val streamMap = LinkedHashMap<String, Any>()
        val streams = listOf(
            "VOICE_CALL" to AudioManager.STREAM_VOICE_CALL,
            "SYSTEM" to AudioManager.STREAM_SYSTEM,
            "RING" to AudioManager.STREAM_RING,
            "MUSIC" to AudioManager.STREAM_MUSIC,
            "ALARM" to AudioManager.STREAM_ALARM,
            "NOTIFICATION" to AudioManager.STREAM_NOTIFICATION
        )
        // A stream whose query throws is skipped, so stream_volumes may hold fewer than six
        // entries. Each entry pairs the current level with the maximum, for example {current=7,
        // max=15}.
        for ((sName, sType) in streams) {
            try {
                streamMap[sName] = mapOf(
                    "current" to am.getStreamVolume(sType),
                    "max" to am.getStreamMaxVolume(sType)
                )
            } catch (e: Throwable) {}
        }
        audioMap["stream_volumes"] = streamMap
        
        try {
            // GET_DEVICES_ALL returns inputs and outputs together, and is_sink and is_source tell
            // them apart. type_name falls back to TYPE_<n> for types the helper does not name.
            val devices = am.getDevices(AudioManager.GET_DEVICES_ALL)
            audioMap["audio_devices"] = devices.map { d ->
                mapOf(
                    "id" to d.id,
                    "product_name" to d.productName,
                    "type" to d.type,
                    "type_name" to audioDeviceTypeToString(d.type),
                    "is_sink" to d.isSink,
                    "is_source" to d.isSource,
                    "channel_counts" to d.channelCounts.toList(),
                    "sample_rates" to d.sampleRates.toList()
                )
            }
        } catch (e: Throwable) {}
        
        // getMicrophones() exists from API 28 (P). On older releases the key is absent rather than
        // empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val mics = am.microphones
                audioMap["microphones_physical"] = mics.map { m ->
                    mapOf(
                        "description" to m.description,
                        "id" to m.id,
                        "type" to m.type,
                        "address" to m.address,
                        "location" to m.location,
                        "group" to m.group,
                        "index_in_the_group" to m.indexInTheGroup
                    )
                }
            } catch (e: Throwable) {}
        }
        
        try {
            // queryEffects() can return null, and in that case the key is left out rather than
            // stored as an empty list.
            val effects = AudioEffect.queryEffects()
            if (effects != null) {
                audioMap["installed_audio_effects"] = effects.map { e ->
                    mapOf(
                        "name" to e.name,
                        "implementor" to e.implementor,
                        "type" to e.type.toString(),
                        "uuid" to e.uuid.toString(),
                        "connect_mode" to e.connectMode
                    )
                }
            }
        } catch (e: Throwable) {}
        
        try {
            // getProperty returns a String or null. Either is stored as is, because this map
            // accepts null values.
            audioMap["property_output_sample_rate"] = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            audioMap["property_output_frames_per_buffer"] = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        } catch (e: Throwable) {}
        
        return audioMap
    }

    /**
     * Reads SIM and network identifiers from TelephonyManager, then per-subscription details from
     * SubscriptionManager and the list of visible cells. Returns an empty map when the telephony
     * service is unavailable.
     */
    private fun collectTelephony(): Map<String, Any?> {
        val telMap = LinkedHashMap<String, Any?>()
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return telMap
        
        // Maps three known phone types to names. PHONE_TYPE_NONE and any unrecognised value both
        // become "NONE".
        telMap["phone_type"] = when (tm.phoneType) {
            TelephonyManager.PHONE_TYPE_GSM -> "GSM"
            TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
            TelephonyManager.PHONE_TYPE_SIP -> "SIP"
            else -> "NONE"
        }
        telMap["sim_state"] = tm.simState
        telMap["sim_operator"] = tm.simOperator
        telMap["sim_operator_name"] = tm.simOperatorName
        telMap["sim_country_iso"] = tm.simCountryIso
        telMap["network_operator"] = tm.networkOperator
        telMap["network_operator_name"] = tm.networkOperatorName
        telMap["network_country_iso"] = tm.networkCountryIso
        telMap["is_network_roaming"] = tm.isNetworkRoaming
        
        // These two getters can throw when phone-state permission is missing. The fallback 0
        // equals NETWORK_TYPE_UNKNOWN, so a failure reads the same as an unknown network.
        telMap["network_type"] = try { tm.networkType } catch(e: Throwable) { 0 }
        telMap["data_network_type"] = try { tm.dataNetworkType } catch(e: Throwable) { 0 }
        
        try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            // activeSubscriptionInfoList can be null when no SIM is active or access is refused.
            // In that case neither the slot count nor the slot list is written.
            val subs = sm?.activeSubscriptionInfoList
            if (subs != null) {
                telMap["active_sim_slots_count"] = subs.size
                // From Q, mcc and mnc come from the String getters; before Q they come from the
                // int getters via toString(). On the int path leading zeros disappear, so an MNC
                // of 05 becomes "5". is_embedded is false below P.
                telMap["sim_slots"] = subs.map { sub ->
                    mapOf(
                        "sim_slot_index" to sub.simSlotIndex,
                        "subscription_id" to sub.subscriptionId,
                        "carrier_name" to sub.carrierName.toString(),
                        "display_name" to sub.displayName.toString(),
                        "country_iso" to sub.countryIso,
                        "mcc" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) sub.mccString else sub.mcc.toString(),
                        "mnc" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) sub.mncString else sub.mnc.toString(),
                        "is_embedded" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sub.isEmbedded else false
                    )
                }
            }
        } catch (e: Throwable) {}
        
        try {
            // allCellInfo may be null, and then no cell keys are written. Each cell is described
            // only by its runtime class name and the toString() of its identity.
            val cellList = tm.allCellInfo
            if (cellList != null) {
                telMap["cell_towers_count"] = cellList.size
                telMap["cell_towers"] = cellList.map { ci ->
                    mapOf(
                        "type" to ci.javaClass.simpleName,
                        "is_registered" to ci.isRegistered,
                        "cell_identity" to ci.cellIdentity.toString()
                    )
                }
            }
        } catch (e: Throwable) {}
        
        return telMap
    }

    /**
     * Besides WifiManager data, reads ConnectivityManager details for whichever network is
     * currently active, which may be cellular or VPN rather than Wi-Fi.
     */
    private fun collectWifi(): Map<String, Any> {
        val wifiMap = LinkedHashMap<String, Any>()
        // WifiManager is fetched from the application context, so the service is not tied to a
        // shorter-lived context.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm != null) {
            wifiMap["is_wifi_enabled"] = wm.isWifiEnabled
            wifiMap["is_5ghz_supported"] = wm.is5GHzBandSupported()
            wifiMap["is_p2p_supported"] = wm.isP2pSupported
            wifiMap["is_device_to_ap_rtt_supported"] = wm.isDeviceToApRttSupported
            wifiMap["is_enhanced_open_supported"] = wm.isEnhancedOpenSupported
            wifiMap["is_wpa3_sae_supported"] = wm.isWpa3SaeSupported
            
            // The 6 GHz band and Wi-Fi standard queries need API 30 (R). Below that level both
            // keys are absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wifiMap["is_6ghz_supported"] = wm.is6GHzBandSupported()
                wifiMap["is_wifi_standard_11ax_supported"] = wm.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX)
            }
            
            try {
                // The three newer link fields are -1 below their API levels, so -1 means the field
                // was not queried, not that it was measured.
                val info = wm.connectionInfo
                if (info != null) {
                    wifiMap["connection_info"] = mapOf(
                        "ssid" to info.ssid,
                        "bssid" to info.bssid,
                        "rssi" to info.rssi,
                        "link_speed_mbps" to info.linkSpeed,
                        "frequency_mhz" to info.frequency,
                        "network_id" to info.networkId,
                        "tx_link_speed_mbps" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.txLinkSpeedMbps else -1,
                        "rx_link_speed_mbps" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.rxLinkSpeedMbps else -1,
                        "wifi_standard" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.wifiStandard else -1
                    )
                }
            } catch (e: Throwable) {}
            
            try {
                // DhcpInfo packs each IPv4 address into an int, and intToIp renders the low byte
                // first. lease_duration_sec stays a plain int.
                val dhcp = wm.dhcpInfo
                if (dhcp != null) {
                    wifiMap["dhcp_info"] = mapOf(
                        "ip_address" to intToIp(dhcp.ipAddress),
                        "gateway" to intToIp(dhcp.gateway),
                        "netmask" to intToIp(dhcp.netmask),
                        "dns1" to intToIp(dhcp.dns1),
                        "dns2" to intToIp(dhcp.dns2),
                        "server_address" to intToIp(dhcp.serverAddress),
                        "lease_duration_sec" to dhcp.leaseDuration
                    )
                }
            } catch (e: Throwable) {}
        }
        
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            try {
                // Capabilities and link properties both come from the same Network handle. Either
                // can be null if the network drops between calls, so each is checked on its own.
                val activeNet = cm.activeNetwork
                if (activeNet != null) {
                    val caps = cm.getNetworkCapabilities(activeNet)
                    if (caps != null) {
                        wifiMap["active_network_capabilities"] = mapOf(
                            "has_internet" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                            "not_metered" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                            "not_vpn" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                            "downstream_bandwidth_kbps" to caps.linkDownstreamBandwidthKbps,
                            "upstream_bandwidth_kbps" to caps.linkUpstreamBandwidthKbps,
                            "has_transport_wifi" to caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                            "has_transport_cellular" to caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                            "has_transport_vpn" to caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        )
                    }
                    
                    val lp = cm.getLinkProperties(activeNet)
                    if (lp != null) {
                        // Each DNS server InetAddress is reduced to its textual address through
                        // hostAddress.
                        wifiMap["link_properties"] = mapOf(
                            "interface_name" to lp.interfaceName,
                            "mtu" to lp.mtu,
                            "dns_servers" to lp.dnsServers.map { it.hostAddress },
                            "domains" to lp.domains
                        )
                    }
                }
            } catch (e: Throwable) {}
        }
        
        return wifiMap
    }

    /**
     * Reads panel modes, HDR capabilities and frame timing from the default display. Returns an
     * empty map when either the WindowManager or the display is unavailable.
     */
    private fun collectDisplay(): Map<String, Any> {
        val dispMap = LinkedHashMap<String, Any>()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return dispMap
        val display = wm.defaultDisplay ?: return dispMap
        
        try {
            // Lists every mode the panel supports, each with its physical size in pixels and its
            // refresh rate, not only the active mode.
            val modes = display.supportedModes
            dispMap["supported_panel_modes"] = modes.map { m ->
                mapOf(
                    "mode_id" to m.modeId,
                    "width" to m.physicalWidth,
                    "height" to m.physicalHeight,
                    "refresh_rate" to m.refreshRate
                )
            }
        } catch (e: Throwable) {}
        
        try {
            // supportedHdrTypes is an int array, converted to a list so it is stored as a
            // collection and not as an array reference.
            val hdr = display.hdrCapabilities
            if (hdr != null) {
                dispMap["hdr_capabilities"] = mapOf(
                    "supported_hdr_types" to hdr.supportedHdrTypes.toList(),
                    "desired_max_luminance" to hdr.desiredMaxLuminance,
                    "desired_min_luminance" to hdr.desiredMinLuminance,
                    "desired_max_average_luminance" to hdr.desiredMaxAverageLuminance
                )
            }
        } catch (e: Throwable) {}
        
        // Both timing values are in nanoseconds. They are read outside any try block.
        dispMap["app_vsync_offset_nanos"] = display.appVsyncOffsetNanos
        dispMap["presentation_deadline_nanos"] = display.presentationDeadlineNanos
        
        return dispMap
    }

    /**
     * Combines BiometricManager, used only from API 29, with the older FingerprintManager, which
     * is queried at every API level.
     */
    private fun collectBiometrics(): Map<String, Any> {
        val bioMap = LinkedHashMap<String, Any>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val bm = context.getSystemService(Context.BIOMETRIC_SERVICE) as? BiometricManager
                if (bm != null) {
                    // From R, the overload that takes an authenticator type yields three separate
                    // booleans. On Q only the no-argument check exists, and it is stored under a
                    // different key, so the keys a consumer sees depend on the API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Each flag is true only for BIOMETRIC_SUCCESS. Every other result code,
                        // such as no hardware or nothing enrolled, reads as false.
                        bioMap["biometric_strong_authenticable"] = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
                        bioMap["biometric_weak_authenticable"] = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
                        bioMap["device_credential_authenticable"] = bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
                    } else {
                        bioMap["biometric_can_authenticate"] = bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
                    }
                }
            } catch (e: Throwable) {}
        }
        
        try {
            // FingerprintManager calls can throw when the fingerprint permission is missing, and
            // the catch then leaves both keys out.
            val fm = context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            if (fm != null) {
                bioMap["fingerprint_hardware_detected"] = fm.isHardwareDetected
                bioMap["fingerprint_has_enrolled"] = fm.hasEnrolledFingerprints()
            }
        } catch (e: Throwable) {}
        
        return bioMap
    }

    /**
     * Counts TrueType and OpenType files in /system/fonts and checks a fixed list of file names in
     * two font directories.
     */
    private fun collectFonts(): Map<String, Any> {
        val fontsMap = LinkedHashMap<String, Any>()
        try {
            val sysFontsDir = File("/system/fonts")
            if (sysFontsDir.exists() && sysFontsDir.isDirectory) {
                // The filter matches on suffix only and is case-sensitive, so ".TTF" files are not
                // counted. list() returns null on an I/O error, which becomes a count of 0.
                val fontFiles = sysFontsDir.list { _, name -> name.endsWith(".ttf") || name.endsWith(".otf") }
                fontsMap["system_font_files_count"] = fontFiles?.size ?: 0
                // Keeps only the first 50 names, in the order list() returns them, which is not
                // sorted.
                fontsMap["system_font_files_sample"] = fontFiles?.take(50) ?: emptyList<String>()
            }
        } catch (e: Throwable) {}
        
        val oemFonts = listOf(
            "SamsungOne.ttf", 
            "SEC-Roboto-Light.ttf", 
            "MiSans-Normal.ttf", 
            "MiLanProVF.ttf", 
            "OppoSans-Regular.ttf", 
            "OnePlusSans-Regular.ttf", 
            "GoogleSans-Regular.ttf"
        )
        val detectedOemFonts = ArrayList<String>()
        // A name counts as found if it exists in either /system/fonts or /product/fonts. Each name
        // is added at most once.
        for (f in oemFonts) {
            if (File("/system/fonts/$f").exists() || File("/product/fonts/$f").exists()) {
                detectedOemFonts.add(f)
            }
        }
        fontsMap["detected_oem_fonts"] = detectedOemFonts
        
        return fontsMap
    }

    /**
     * Produces one entry per node under /sys/class/power_supply, keyed by the node name, and reads
     * up to three attribute files for each node.
     */
    private fun collectPowerSupplies(): Map<String, Any> {
        val psMap = LinkedHashMap<String, Any>()
        try {
            val psDir = File("/sys/class/power_supply")
            if (psDir.exists() && psDir.isDirectory) {
                val nodes = psDir.listFiles() ?: emptyArray<File>()
                for (node in nodes) {
                    val name = node.name
                    val nodeProps = LinkedHashMap<String, String>()
                    val typeFile = File(node, "type")
                    // Missing attribute files are skipped, so a node can map to an empty map.
                    // Values are trimmed to remove the trailing newline that sysfs adds.
                    if (typeFile.exists()) nodeProps["type"] = typeFile.readText().trim()
                    val statusFile = File(node, "status")
                    if (statusFile.exists()) nodeProps["status"] = statusFile.readText().trim()
                    val onlineFile = File(node, "online")
                    if (onlineFile.exists()) nodeProps["online"] = onlineFile.readText().trim()
                    // A read that throws leaves the loop for the outer catch. Nodes already stored
                    // stay in the map, and later nodes are not recorded.
                    psMap[name] = nodeProps
                }
            }
        } catch (e: Throwable) {}
        return psMap
    }

    /**
     * Merges PowerManager state with raw zone readings from /sys/class/thermal. The sysfs part is
     * collected even when PowerManager is unavailable.
     */
    private fun collectThermalAndCooling(): Map<String, Any> {
        val thMap = LinkedHashMap<String, Any>()
        
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thMap["current_thermal_status"] = pm.currentThermalStatus
                // Unknown status values are kept in numbered form, so a value of 7 gives
                // "STATUS_7".
                thMap["thermal_status_name"] = when (pm.currentThermalStatus) {
                    PowerManager.THERMAL_STATUS_NONE -> "NONE"
                    PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
                    PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
                    PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
                    PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
                    PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
                    PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
                    else -> "STATUS_${pm.currentThermalStatus}"
                }
            }
            thMap["is_power_save_mode"] = pm.isPowerSaveMode
            thMap["is_interactive"] = pm.isInteractive
            thMap["is_device_idle_mode"] = pm.isDeviceIdleMode
            // Checks whether this app's own package is exempt from battery optimisations, not the
            // device as a whole.
            thMap["is_ignoring_battery_optimizations"] = pm.isIgnoringBatteryOptimizations(context.packageName)
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // locationPowerSaveMode is an int mode constant, stored raw.
                thMap["location_power_save_mode"] = pm.locationPowerSaveMode
            }
        }
        
        try {
            val thDir = File("/sys/class/thermal")
            if (thDir.exists() && thDir.isDirectory) {
                val tzList = ArrayList<Map<String, String>>()
                val files = thDir.listFiles() ?: emptyArray<File>()
                for (f in files) {
                    // Only entries named thermal_zone* are read. cooling_device entries in the
                    // same directory are ignored.
                    if (f.name.startsWith("thermal_zone")) {
                        val typeFile = File(f, "type")
                        val type = if (typeFile.exists()) typeFile.readText().trim() else ""
                        val tempFile = File(f, "temp")
                        // temp is kept as the raw string, which on Linux is usually in
                        // millidegrees Celsius, for example "42000" for 42 °C. A missing file
                        // gives an empty string.
                        val temp = if (tempFile.exists()) tempFile.readText().trim() else ""
                        tzList.add(mapOf("zone" to f.name, "type" to type, "temp" to temp))
                    }
                }
                thMap["sysfs_thermal_zones"] = tzList
            }
        } catch (e: Throwable) {}
        
        return thMap
    }

    /**
     * Reads provider state from LocationManager, plus GNSS chip details where the API level
     * allows. Returns an empty map when the location service is unavailable.
     */
    private fun collectGnss(): Map<String, Any?> {
        val gnssMap = LinkedHashMap<String, Any?>()
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return gnssMap
        
        gnssMap["all_providers"] = lm.allProviders
        // isLocationEnabled does not exist below P, so true is stored there without any check.
        gnssMap["is_location_enabled"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled else true
        gnssMap["is_gps_enabled"] = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        gnssMap["is_network_enabled"] = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The model name can be null. Null is stored as is, because this map accepts null
                // values.
                gnssMap["gnss_hardware_model_name"] = lm.gnssHardwareModelName
                gnssMap["gnss_year_of_hardware"] = lm.gnssYearOfHardware
            } catch (e: Throwable) {}
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // gnssCapabilities exists from S (API 31). Each flag is a boolean taken from the
                // capability set the chip reports.
                val caps = lm.gnssCapabilities
                gnssMap["gnss_capabilities"] = mapOf(
                    "has_antenna_info" to caps.hasAntennaInfo(),
                    "has_geofencing" to caps.hasGeofencing(),
                    "has_low_power_mode" to caps.hasLowPowerMode(),
                    "has_measurements" to caps.hasMeasurements(),
                    "has_nav_messages" to caps.hasNavigationMessages()
                )
            } catch (e: Throwable) {}
        }
        
        return gnssMap
    }

    /**
     * Samples the kernel's partition and disk statistics, then reads identity attributes of the
     * mmcblk0 and sda block devices.
     */
    private fun collectStorageHardware(): Map<String, Any> {
        val storeMap = LinkedHashMap<String, Any>()
        try {
            val partFile = File("/proc/partitions")
            if (partFile.exists()) {
                // Only the first 30 lines are kept, including the header, and the rest of the file
                // is dropped.
                storeMap["proc_partitions_sample"] = partFile.readLines().take(30)
            }
        } catch (e: Throwable) {}
        
        try {
            val dsFile = File("/proc/diskstats")
            if (dsFile.exists()) {
                // Keeps the first 20 lines of per-device I/O counters.
                storeMap["proc_diskstats_sample"] = dsFile.readLines().take(20)
            }
        } catch (e: Throwable) {}
        
        // Only mmcblk0 is probed, and only the attribute files that exist and can be read are kept.
        val emmcDir = File("/sys/block/mmcblk0/device")
        if (emmcDir.exists() && emmcDir.isDirectory) {
            val emmcProps = LinkedHashMap<String, String>()
            for (f in listOf("name", "cid", "csd", "serial", "rev", "date", "manfid", "oemid", "life_time_est_typ_a", "life_time_est_typ_b")) {
                val fl = File(emmcDir, f)
                if (fl.exists()) try { emmcProps[f] = fl.readText().trim() } catch (e: Throwable) {}
            }
            // The key is added whenever the directory exists, even if none of its attributes could
            // be read.
            storeMap["emmc_hardware_identity"] = emmcProps
        }
        
        // Reads sda the same way as mmcblk0, but with SCSI attribute names, and stores the result
        // under a separate key.
        val ufsDir = File("/sys/block/sda/device")
        if (ufsDir.exists() && ufsDir.isDirectory) {
            val ufsProps = LinkedHashMap<String, String>()
            for (f in listOf("model", "rev", "vendor", "state", "scsi_level")) {
                val fl = File(ufsDir, f)
                if (fl.exists()) try { ufsProps[f] = fl.readText().trim() } catch (e: Throwable) {}
            }
            storeMap["ufs_hardware_identity"] = ufsProps
        }
        
        return storeMap
    }

    /**
     * Builds two views of the sensors. The first is a catalog of the default sensor for each type
     * in a fixed list. The second is every sensor from getSensorList(TYPE_ALL), with extra fields.
     */
    private fun collectSensorsExhaustive(): Map<String, Any> {
        val sensorCatalogMap = LinkedHashMap<String, Any>()
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return sensorCatalogMap
        
        sensorCatalogMap["is_dynamic_sensor_discovery_supported"] = sm.isDynamicSensorDiscoverySupported
        
        val defaultAccel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Direct-channel support is checked on the default accelerometer only. false covers both
        // an unsupported channel and a device with no accelerometer.
        sensorCatalogMap["accel_supports_direct_channel_memory_file"] = defaultAccel?.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE) ?: false
        sensorCatalogMap["accel_supports_direct_channel_hardware_buffer"] = defaultAccel?.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_HARDWARE_BUFFER) ?: false
        
        // -1 marks a type that is not queried at this API level. Only the hinge angle uses it,
        // below R.
        val targetSensorTypes = listOf(
            "TYPE_ACCELEROMETER" to Sensor.TYPE_ACCELEROMETER,
            "TYPE_ACCELEROMETER_UNCALIBRATED" to Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            "TYPE_GYROSCOPE" to Sensor.TYPE_GYROSCOPE,
            "TYPE_GYROSCOPE_UNCALIBRATED" to Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            "TYPE_MAGNETIC_FIELD" to Sensor.TYPE_MAGNETIC_FIELD,
            "TYPE_MAGNETIC_FIELD_UNCALIBRATED" to Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
            "TYPE_PRESSURE" to Sensor.TYPE_PRESSURE,
            "TYPE_LIGHT" to Sensor.TYPE_LIGHT,
            "TYPE_PROXIMITY" to Sensor.TYPE_PROXIMITY,
            "TYPE_GRAVITY" to Sensor.TYPE_GRAVITY,
            "TYPE_LINEAR_ACCELERATION" to Sensor.TYPE_LINEAR_ACCELERATION,
            "TYPE_ROTATION_VECTOR" to Sensor.TYPE_ROTATION_VECTOR,
            "TYPE_GAME_ROTATION_VECTOR" to Sensor.TYPE_GAME_ROTATION_VECTOR,
            "TYPE_GEOMAGNETIC_ROTATION_VECTOR" to Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
            "TYPE_STEP_COUNTER" to Sensor.TYPE_STEP_COUNTER,
            "TYPE_STEP_DETECTOR" to Sensor.TYPE_STEP_DETECTOR,
            "TYPE_SIGNIFICANT_MOTION" to Sensor.TYPE_SIGNIFICANT_MOTION,
            "TYPE_HEART_RATE" to Sensor.TYPE_HEART_RATE,
            "TYPE_STATIONARY_DETECT" to Sensor.TYPE_STATIONARY_DETECT,
            "TYPE_MOTION_DETECT" to Sensor.TYPE_MOTION_DETECT,
            "TYPE_POSE_6DOF" to Sensor.TYPE_POSE_6DOF,
            "TYPE_LOW_LATENCY_OFFBODY_DETECT" to Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT,
            "TYPE_HINGE_ANGLE" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Sensor.TYPE_HINGE_ANGLE else -1)
        )
        
        val catalogList = ArrayList<Map<String, Any?>>()
        for ((typeName, typeCode) in targetSensorTypes) {
            // Entries marked -1 are skipped, so the catalog only asks for types that exist at this
            // API level.
            if (typeCode == -1) continue
            // Only the default sensor of each type is recorded. A second sensor of the same type
            // appears only in the full list.
            val s = sm.getDefaultSensor(typeCode)
            if (s != null) {
                catalogList.add(mapOf(
                    "type_name" to typeName,
                    "type_code" to typeCode,
                    "name" to s.name,
                    "vendor" to s.vendor,
                    "version" to s.version,
                    "resolution" to s.resolution,
                    "maximum_range" to s.maximumRange,
                    "power_ma" to s.power,
                    "min_delay_us" to s.minDelay,
                    "max_delay_us" to s.maxDelay,
                    "is_wakeup" to s.isWakeUpSensor,
                    "reporting_mode" to s.reportingMode
                ))
            }
        }
        
        val allSensors = sm.getSensorList(Sensor.TYPE_ALL)
        // A sensor counts as a vendor sensor when its type is at or above
        // TYPE_DEVICE_PRIVATE_BASE, or when its type is lower but its string type lacks the
        // "android.sensor." prefix. So type 1 with "android.sensor.accelerometer" gives false, and
        // type 65537 gives true.
        val exhaustiveAllSensors = allSensors.map { s ->
            val isVendorSensor = if (s.type < Sensor.TYPE_DEVICE_PRIVATE_BASE) {
                !s.stringType.startsWith("android.sensor.")
            } else {
                true
            }
            
            mapOf(
                "name" to s.name,
                "type" to s.type,
                "string_type" to s.stringType,
                "vendor" to s.vendor,
                "version" to s.version,
                "resolution" to s.resolution,
                "maximum_range" to s.maximumRange,
                "power_ma" to s.power,
                "min_delay_us" to s.minDelay,
                "max_delay_us" to s.maxDelay,
                "is_wakeup" to s.isWakeUpSensor,
                "is_dynamic" to s.isDynamicSensor,
                "reporting_mode" to s.reportingMode,
                "is_vendor_sensor" to isVendorSensor,
                "fifo_max_event_count" to s.fifoMaxEventCount,
                "fifo_reserved_event_count" to s.fifoReservedEventCount
            )
        }
        
        // Both counts come from the lists built above. The standard count is at most 23, the
        // length of the target list.
        sensorCatalogMap["total_hardware_sensors_count"] = allSensors.size
        sensorCatalogMap["all_hardware_sensors"] = exhaustiveAllSensors
        sensorCatalogMap["available_standard_sensors_count"] = catalogList.size
        sensorCatalogMap["catalog"] = catalogList
        
        return sensorCatalogMap
    }

    /**
     * Reads five GLES 2.0 limits from whatever EGL context is current on the calling thread, then
     * checks Vulkan feature names through PackageManager.
     */
    private fun collectGpuLimitsAndVulkan(): Map<String, Any> {
        val gpuMap = LinkedHashMap<String, Any>()
        
        // Query OpenGL ES limits of the current GL context
        try {
            // Without a current context GL calls do nothing and would leave zeros as limits.
            if (EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT) throw IllegalStateException("No current GL context")
            // Each query writes into an IntArray at offset 0. The early throw above skips all five
            // limits together.
            val maxTexSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexSize, 0)
            gpuMap["gl_max_texture_size"] = maxTexSize[0]
            
            val maxRbSize = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, maxRbSize, 0)
            gpuMap["gl_max_renderbuffer_size"] = maxRbSize[0]
            
            // GL_MAX_VIEWPORT_DIMS returns two ints, width then height, so this array needs two
            // slots.
            val maxVpDims = IntArray(2)
            GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, maxVpDims, 0)
            gpuMap["gl_max_viewport_dims"] = listOf(maxVpDims[0], maxVpDims[1])
            
            val maxVertAttribs = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, maxVertAttribs, 0)
            gpuMap["gl_max_vertex_attribs"] = maxVertAttribs[0]
            
            val maxTexUnits = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTexUnits, 0)
            gpuMap["gl_max_texture_image_units"] = maxTexUnits[0]
        } catch (e: Throwable) {
            // No GL context may be current on this thread; the limits are skipped.
        }
        
        val pm = context.packageManager
        // These checks only confirm that the feature names are declared. They do not read the
        // level or version numbers attached to the features.
        gpuMap["has_feature_vulkan_hardware_level"] = pm.hasSystemFeature("android.hardware.vulkan.level")
        gpuMap["has_feature_vulkan_hardware_version"] = pm.hasSystemFeature("android.hardware.vulkan.version")
        // The compute feature is queried only on Q and later, so older releases omit the key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gpuMap["has_feature_vulkan_hardware_compute"] = pm.hasSystemFeature("android.hardware.vulkan.compute")
        }
        
        return gpuMap
    }

    private fun collectPosixSyscalls(): Map<String, Any> {
        return try {
            // Returns the native bridge's map unchanged. Any Throwable, including an error from a
            // native method that is not linked, becomes a single "error" entry.
            NativeCollector.getPosixSyscalls()
        } catch (e: Throwable) {
            mapOf("error" to (e.message ?: "Failed to get POSIX syscalls"))
        }
    }

    private fun collectKernelHardware(): Map<String, Any> {
        return try {
            // Uses the same fallback as the syscall section: the native map on success, otherwise
            // one "error" entry holding the message or a fixed text.
            NativeCollector.getKernelHardwareNodes()
        } catch (e: Throwable) {
            mapOf("error" to (e.message ?: "Failed to get kernel hardware nodes"))
        }
    }

    // ============ HELPERS ============

    private fun audioDeviceTypeToString(type: Int): String = when (type) {
        // Names ten common device types. Any other value becomes numbered text, so a type of 99
        // gives "TYPE_99".
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        else -> "TYPE_$type"
    }

    private fun intToIp(i: Int): String {
        return "${i and 0xFF}.${(i shr 8) and 0xFF}.${(i shr 16) and 0xFF}.${(i shr 24) and 0xFF}"
    }
}
