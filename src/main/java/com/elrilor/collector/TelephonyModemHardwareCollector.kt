/*
 * Reports modem counts, multi-SIM support and capability flags in one flat map. Each group runs
 * inside its own catch-all, so a failing group leaves its keys out without stopping the others,
 * and SDK checks skip reads the platform level lacks. A missing service yields a map holding only
 * "status".
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

class TelephonyModemHardwareCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        try {
            // The as? cast turns a missing service into null rather than an exception.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm == null) {
                result["status"] = "TELEPHONY_UNAVAILABLE"
                return result
            }

            // 1. Android 11+ active/supported modems
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // If the active count succeeds but the supported count throws, only
                    // active_modem_count is present.
                    result["active_modem_count"] = tm.activeModemCount
                    result["supported_modem_count"] = tm.supportedModemCount
                } catch (_: Throwable) {}
            }

            // 2. Multi-SIM status (Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // The else branch calls isMultiSimSupported again, so an unmatched value n is
                    // labelled "MULTISIM_n" from that second call.
                    val multiSim = when (tm.isMultiSimSupported()) {
                        TelephonyManager.MULTISIM_ALLOWED -> "MULTISIM_ALLOWED"
                        TelephonyManager.MULTISIM_NOT_SUPPORTED_BY_HARDWARE -> "MULTISIM_NOT_SUPPORTED_BY_HARDWARE"
                        TelephonyManager.MULTISIM_NOT_SUPPORTED_BY_CARRIER -> "MULTISIM_NOT_SUPPORTED_BY_CARRIER"
                        else -> "MULTISIM_${tm.isMultiSimSupported()}"
                    }
                    result["is_multi_sim_supported"] = multiSim
                } catch (_: Throwable) {}
            }

            // 3. Capabilities
            try {
                result["is_voice_capable"] = tm.isVoiceCapable
                result["is_sms_capable"] = tm.isSmsCapable
                // isDataCapable exists from Android 12 (S).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    result["is_data_capable"] = tm.isDataCapable
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    result["is_rtt_supported"] = tm.isRttSupported
                }

                result["is_hearing_aid_compatibility_supported"] = tm.isHearingAidCompatibilitySupported
            } catch (_: Throwable) {}

        } catch (e: Throwable) {
            // This outer catch handles failures outside the grouped blocks, and a null message
            // gets a fixed fallback.
            result["telephony_modem_error"] = e.message ?: "Failed to query telephony modem"
        }
        return result
    }
}
