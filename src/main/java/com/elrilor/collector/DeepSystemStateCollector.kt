/*
 * Builds a nested map of device state under seven fixed top-level keys. Four sections come from
 * NativeCollector, then come telephony and carrier config, keystore and providers, screen
 * configuration and display metrics, and the system CA certificate directory. Each private method
 * returns its own map. Failures show up inside that section's map in different ways. The native
 * wrappers return an "error" entry, keystore loading writes android_keystore_error, and the
 * telephony, screen and certificate steps simply drop the keys they could not fill. The Context
 * supplies the system services, the package manager and the resources.
 */
package com.elrilor.collector

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.PersistableBundle
import android.telephony.CarrierConfigManager
import android.telephony.TelephonyManager
import com.elrilor.jni.NativeCollector

class DeepSystemStateCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any?>()

        // 1. Read highly-detailed runtime kernel data from native side
        data["auxv_and_process_status"] = collectAuxvAndProcess()
        data["detailed_kernel_meminfo"] = collectDetailedMeminfo()
        data["cpu_dynamiq_topology_cpufreq"] = collectCpuTopology()
        data["exhaustive_power_supplies"] = collectExhaustivePowerSupplies()

        // 2. Carrier configurations and Telephony features
        data["carrier_config_and_telephony_deep"] = collectCarrierAndTelephony()

        // 3. KeyStore and StrongBox hardware capabilities
        data["keystore_and_strongbox_security"] = collectKeyStoreSecurity()

        // 4. Detailed screen dimensions, font scale, orientation
        data["screen_metrics_and_insets"] = collectScreenMetricsAndInsets()

        // 5. Enumerated system-level trust anchors (/system/etc/security/cacerts)
        data["system_trust_anchors_cacerts"] = collectSystemCacerts()

        return data
    }

    /**
     * All four native wrappers follow one pattern. The map from NativeCollector is returned
     * unchanged. Any Throwable, including Error subclasses, becomes the one-entry map {"error":
     * message}, with a fixed fallback text when the message is null.
     */
    private fun collectAuxvAndProcess(): Map<String, Any?> {
        return try {
            NativeCollector.getAuxvAndProcessStatus()
        } catch (t: Throwable) {
            mapOf("error" to (t.message ?: "Failed to get auxv and process status"))
        }
    }

    private fun collectDetailedMeminfo(): Map<String, Any?> {
        return try {
            NativeCollector.getDetailedMeminfo()
        } catch (t: Throwable) {
            mapOf("error" to (t.message ?: "Failed to get detailed meminfo"))
        }
    }

    private fun collectCpuTopology(): Map<String, Any?> {
        return try {
            NativeCollector.getCpuTopologyAndFreq()
        } catch (t: Throwable) {
            mapOf("error" to (t.message ?: "Failed to get cpu topology"))
        }
    }

    private fun collectExhaustivePowerSupplies(): Map<String, Any?> {
        return try {
            NativeCollector.getSysfsPowerSupplyExhaustive()
        } catch (t: Throwable) {
            mapOf("error" to (t.message ?: "Failed to get exhaustive power supplies"))
        }
    }

    private fun collectCarrierAndTelephony(): Map<String, Any?> {
        val telDeepMap = mutableMapOf<String, Any?>()

        // The safe cast yields null when the service is missing or of another type. No telephony
        // keys are written then, and only carrier_config_sample may appear.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (tm != null) {
            telDeepMap["is_voice_capable"] = tm.isVoiceCapable
            telDeepMap["is_sms_capable"] = tm.isSmsCapable
            telDeepMap["has_carrier_privileges"] = tm.hasCarrierPrivileges()
            
            // These API 29+ getters share one try. A throwing getter drops itself and the later
            // keys in the group but keeps those already written. For example, if
            // simSpecificCarrierIdName throws, is_multi_sim_supported and sim_specific_carrier_id
            // stay.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    // isMultiSimSupported returns a status code. Only MULTISIM_ALLOWED maps to
                    // true, and every other code maps to false.
                    telDeepMap["is_multi_sim_supported"] = tm.isMultiSimSupported == TelephonyManager.MULTISIM_ALLOWED
                    telDeepMap["sim_specific_carrier_id"] = tm.simSpecificCarrierId
                    telDeepMap["sim_specific_carrier_id_name"] = tm.simSpecificCarrierIdName?.toString()
                    telDeepMap["carrier_id_from_sim_mcc_mnc"] = tm.carrierIdFromSimMccMnc
                } catch (t: Throwable) {
                    // Ignore
                }
            }
        }

        // Carrier Config Manager
        try {
            val ccm = context.getSystemService(Context.CARRIER_CONFIG_SERVICE) as? CarrierConfigManager
            // If the manager or its config is null, carrier_config_sample is left out rather than
            // stored as an empty map.
            val config: PersistableBundle? = ccm?.config
            if (config != null) {
                // Pull select well-known dynamic settings
                val sampleKeys = listOf(
                    "carrier_name_override_bool",
                    "carrier_volte_available_bool",
                    "carrier_vt_available_bool",
                    "carrier_wfc_ims_available_bool",
                    "hide_carrier_network_settings_bool",
                    "ignore_sim_network_locked_events_bool",
                    "voicemail_notification_persistent_bool"
                )
                val bundleMap = mutableMapOf<String, Any?>()
                // Only keys present in the bundle are copied, so an absent setting is missing from
                // the sample rather than mapped to null.
                sampleKeys.forEach { k ->
                    if (config.containsKey(k)) {
                        bundleMap[k] = config.get(k)
                    }
                }
                telDeepMap["carrier_config_sample"] = bundleMap
            }
        } catch (t: Throwable) {
            // Ignore
        }

        return telDeepMap
    }

    private fun collectKeyStoreSecurity(): Map<String, Any?> {
        val ksMap = mutableMapOf<String, Any?>()
        
        val pm = context.packageManager
        // Below API 28 the StrongBox key is left out entirely, not set to false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            ksMap["has_strongbox_keystore"] = pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        }

        val providers = java.security.Security.getProviders()
        ksMap["security_providers"] = providers.map { 
            mapOf(
                "name" to it.name,
                "version" to it.version,
                "info" to it.info
            ) 
        }

        // Check Android KeyStore details without generating keys
        try {
            // Keystore loading has its own try, so the StrongBox flag and the provider list stay
            // even when android_keystore_error is written.
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            ksMap["android_keystore_type"] = ks.type
            ksMap["android_keystore_provider"] = ks.provider.name
        } catch (t: Throwable) {
            ksMap["android_keystore_error"] = t.message ?: "Failed to load AndroidKeyStore"
        }

        return ksMap
    }

    private fun collectScreenMetricsAndInsets(): Map<String, Any?> {
        val metricMap = mutableMapOf<String, Any?>()

        val config = context.resources.configuration
        // Every value other than portrait, including ORIENTATION_UNDEFINED, is labelled LANDSCAPE.
        val orientation = if (config.orientation == Configuration.ORIENTATION_PORTRAIT) "PORTRAIT" else "LANDSCAPE"
        metricMap["orientation"] = orientation
        metricMap["font_scale"] = config.fontScale
        metricMap["smallest_screen_width_dp"] = config.smallestScreenWidthDp
        metricMap["screen_width_dp"] = config.screenWidthDp
        metricMap["screen_height_dp"] = config.screenHeightDp
        metricMap["density_dpi"] = config.densityDpi
        // Stored as the raw Int. uiMode packs the mode type and the night bits together, so
        // readers must mask it to separate them.
        metricMap["ui_mode"] = config.uiMode // e.g. Night Mode, car mode

        // Display metrics (Density/DPI details)
        val dm: android.util.DisplayMetrics = context.resources.displayMetrics
        // These are pixel-level values. density is densityDpi / 160, so 420 dpi gives 2.625.
        metricMap["display_metrics_xdpi"] = dm.xdpi
        metricMap["display_metrics_ydpi"] = dm.ydpi
        metricMap["display_metrics_density"] = dm.density
        metricMap["display_metrics_scaled_density"] = dm.scaledDensity
        metricMap["display_metrics_width_pixels"] = dm.widthPixels
        metricMap["display_metrics_height_pixels"] = dm.heightPixels

        // Android Status bar and Nav bar height
        val res = context.resources
        try {
            // getIdentifier returns 0 for an undefined name, so the > 0 check leaves the key out
            // instead of looking up an invalid id. Each bar has its own try, so one failing does
            // not drop the other.
            val statusHeightId = res.getIdentifier("status_bar_height", "dimen", "android")
            if (statusHeightId > 0) {
                metricMap["status_bar_height_px"] = res.getDimensionPixelSize(statusHeightId)
            }
        } catch (t: Throwable) {
            // ignore
        }
        try {
            val navBarHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android")
            if (navBarHeightId > 0) {
                metricMap["navigation_bar_height_px"] = res.getDimensionPixelSize(navBarHeightId)
            }
        } catch (t: Throwable) {
            // ignore
        }

        return metricMap
    }

    private fun collectSystemCacerts(): Map<String, Any?> {
        val certMap = mutableMapOf<String, Any?>()
        try {
            // If the directory is missing or is not a directory, the returned map is empty and has
            // no count key.
            val cacertsDir = java.io.File("/system/etc/security/cacerts")
            if (cacertsDir.exists() && cacertsDir.isDirectory) {
                // Only names ending in ".0" pass the filter. list returns null when the directory
                // cannot be read, which yields a count of 0 and an empty sample.
                val certFiles = cacertsDir.list { _, name -> name.endsWith(".0") }
                certMap["cacerts_count"] = certFiles?.size ?: 0
                // take(40) caps the sample, while cacerts_count still reports the full number.
                // Names keep the order File.list gives, which is unsorted.
                certMap["cacerts_hashes_sample"] = certFiles?.take(40) ?: emptyList<String>()
            }
        } catch (t: Throwable) {
            // ignore
        }
        return certMap
    }
}
