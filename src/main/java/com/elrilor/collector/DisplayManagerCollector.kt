/*
 * Queries the display system service for every attached display and reports the count, one
 * property map per display and, on newer releases, a multi-display flag as FieldResult entries.
 * collect builds a fresh list on each call, and the private collectOk extension appends each entry
 * with OK status when its value is non-null and UNAVAILABLE otherwise. An exception anywhere in
 * the queries stops further work and appends one ERROR entry keyed "display_manager" after any
 * entries already added.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * DisplayManagerCollector — enumerates displays via DisplayManager & Display properties.
 */
class DisplayManagerCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results  = mutableListOf<FieldResult>()
        try {
            val dm       = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val displays = dm.displays

            results.collectOk("display_count", displays.size, "DisplayManager.getDisplays()")

            // Each display becomes an insertion-ordered map, so two displays give a list of two
            // maps in getDisplays order.
            val displayList = displays.map { display ->
                buildMap {
                    put("id",            display.displayId)
                    put("name",          display.name)
                    put("flags",         display.flags)
                    put("rotation",      display.rotation)
                    put("refresh_rate",  display.refreshRate)
                    put("state",         display.state)
                    put("supported_modes_count",  display.supportedModes.size)
                    // Mode sizes come from physicalWidth and physicalHeight, so they do not change
                    // with the current rotation.
                    put("supported_modes",        display.supportedModes.map { m ->
                        mapOf("width" to m.physicalWidth, "height" to m.physicalHeight, "refresh_rate" to m.refreshRate)
                    })
                    // This is null when the display reports no HDR capabilities, and the key is
                    // then still present with a null value.
                    put("hdr_types",             display.hdrCapabilities?.supportedHdrTypes?.toList())
                    put("is_wide_color_gamut",   display.isWideColorGamut)
                    // The minimal-post-processing query exists only from API 30, so older devices
                    // omit this key entirely.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        put("is_minimal_post_processing_supported", display.isMinimalPostProcessingSupported)
                    }
                }
            }
            results.collectOk("displays", displayList, "DisplayManager.getDisplays() + Display properties")

            // This key appears only on API 31 and later; one display gives false, and two or more
            // give true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                results.collectOk("display_is_multi_display", displays.size > 1, "DisplayManager.getDisplays().size > 1")
            }

        } catch (e: Exception) {
            results += FieldResult("display_manager", null, FieldStatus.ERROR, "DisplayManager", e.message ?: "")
        }
        return results
    }

    /**
     * Status depends on nullness alone, so a count of 0 or a false flag is still reported as OK.
     */
    private fun MutableList<FieldResult>.collectOk(
        key: String, value: Any?, source: String, notes: String = ""
    ) = add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
}
