package com.elrilor.collector

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Reads configuration, display metrics and memory figures in one pass, under one try.
 */
class ConfigurationAndScreenMetricsCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        try {
            val res = context.resources
            val config = res.configuration
            val dm = res.displayMetrics

            val configMap = mutableMapOf<String, Any?>()
            configMap["font_scale"] = config.fontScale
            configMap["mcc"] = config.mcc
            configMap["mnc"] = config.mnc
            configMap["orientation"] = config.orientation
            configMap["screen_layout"] = config.screenLayout
            configMap["touchscreen"] = config.touchscreen
            configMap["keyboard"] = config.keyboard
            configMap["keyboard_hidden"] = config.keyboardHidden
            configMap["hard_keyboard_hidden"] = config.hardKeyboardHidden
            configMap["navigation"] = config.navigation
            configMap["navigation_hidden"] = config.navigationHidden
            configMap["screen_width_dp"] = config.screenWidthDp
            configMap["screen_height_dp"] = config.screenHeightDp
            configMap["smallest_screen_width_dp"] = config.smallestScreenWidthDp
            configMap["density_dpi"] = config.densityDpi
            configMap["color_mode"] = config.colorMode

            // fontWeightAdjustment exists only from S. Older releases omit the key entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                configMap["font_weight_adjustment"] = config.fontWeightAdjustment
            }
            // The configuration map is stored before display metrics are read, so a later failure
            // still leaves it in the result.
            map["system_configuration_matrix"] = configMap

            val dmMap = mapOf(
                "density" to dm.density,
                "scaled_density" to dm.scaledDensity,
                "density_dpi" to dm.densityDpi,
                "xdpi" to dm.xdpi,
                "ydpi" to dm.ydpi,
                "width_pixels" to dm.widthPixels,
                "height_pixels" to dm.heightPixels
            )
            map["display_metrics_matrix"] = dmMap

            // If the activity service is unavailable, the whole memory section is left out, not
            // written as null.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (activityManager != null) {
                val memMap = mutableMapOf<String, Any?>()
                memMap["memory_class_mb"] = activityManager.memoryClass
                memMap["large_memory_class_mb"] = activityManager.largeMemoryClass
                memMap["is_low_ram_device"] = activityManager.isLowRamDevice

                val mi = android.app.ActivityManager.MemoryInfo()
                // getMemoryInfo fills mi in place, so the fields below are only meaningful after
                // this call.
                activityManager.getMemoryInfo(mi)
                memMap["avail_mem_bytes"] = mi.availMem
                memMap["total_mem_bytes"] = mi.totalMem
                memMap["threshold_bytes"] = mi.threshold
                memMap["low_memory"] = mi.lowMemory

                // isRunningInTestHarness is gated to Q and guarded separately, so its failure only
                // drops that one key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        memMap["is_running_in_test_harness"] = ActivityManager.isRunningInTestHarness()
                    } catch (e: Throwable) {}
                }
                map["activity_manager_memory_bounds"] = memMap
            }
        } catch (e: Throwable) {
            // A failure keeps any sections already stored, and the message goes under its own key.
            map["config_metrics_error"] = e.message ?: "Failed"
        }
        return map
    }
}
