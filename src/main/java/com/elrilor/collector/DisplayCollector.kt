/*
 * Gathers screen facts for the default display into a flat list of FieldResult records, one per
 * key, each with a status and a source label naming the API it came from. collect runs three
 * independent try blocks in order: size, density, then display details. A failure in one block
 * adds a single ERROR record for that block, and the next block still runs. Records added before
 * the failure inside a block are kept. addResult sets the status from whether the value is null.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

/**
 * Collects display / screen metrics:
 * display size, density, refresh rate,
 * supported resolutions, HDR capabilities.
 */
class DisplayCollector(private val context: Context) {

    /**
     * Returns records in the order they were added; all three blocks share the same WindowManager.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // ── Screen size ──────────────────────────────────────────────────────
        try {
            // From API 30 the size is the current window's bounds, and below that it is the real
            // metrics of the default display. The two paths can therefore report different numbers
            // on the same device, for example when the app runs in split screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wmMetrics = wm.currentWindowMetrics
                val bounds = wmMetrics.bounds
                addResult(results, "width_px", bounds.width(), "WindowMetrics.bounds.width()")
                addResult(results, "height_px", bounds.height(), "WindowMetrics.bounds.height()")
            } else {
                @Suppress("DEPRECATION")
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealMetrics(dm)
                addResult(results, "width_px", dm.widthPixels, "DisplayMetrics.widthPixels")
                addResult(results, "height_px", dm.heightPixels, "DisplayMetrics.heightPixels")
            }
        } catch (e: Exception) {
            // The error uses the key display_size rather than width_px/height_px, so callers see
            // one error record in place of both size fields.
            results.add(FieldResult("display_size", null, FieldStatus.ERROR, "WindowManager", e.message ?: ""))
        }

        // ── Density (dpi) ────────────────────────────────────────────────────
        try {
            // A fresh DisplayMetrics is filled with getMetrics, so the density fields do not
            // depend on which path the size block took.
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(dm)
            addResult(results, "density_dpi", dm.densityDpi, "DisplayMetrics.densityDpi")
            addResult(results, "xdpi", dm.xdpi, "DisplayMetrics.xdpi")
            addResult(results, "ydpi", dm.ydpi, "DisplayMetrics.ydpi")
            addResult(results, "density", dm.density, "DisplayMetrics.density")
        } catch (e: Exception) {
            results.add(FieldResult("display_metrics", null, FieldStatus.ERROR, "DisplayMetrics", e.message ?: ""))
        }

        // ── Refresh rate ─────────────────────────────────────────────────────
        try {
            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            // Everything from here to the end of the block shares one catch. A throw at
            // supportedModes, for instance, leaves refresh_rate_hz through display_flags in the
            // list, followed by a display_advanced ERROR.
            addResult(results, "refresh_rate_hz", display.refreshRate, "Display.getRefreshRate()")
            addResult(results, "rotation", display.rotation, "Display.getRotation()")
            addResult(results, "display_id", display.displayId, "Display.getDisplayId()")
            addResult(results, "display_name", display.name, "Display.getName()")
            addResult(results, "display_flags", display.flags, "Display.getFlags()")

            // Supported modes
            val modes = display.supportedModes
            // Each mode becomes a small map of physical width, height and refresh rate, so the
            // value is a list of maps, empty if the display reports no modes.
            val modeList = modes.map { mode ->
                mapOf(
                    "width" to mode.physicalWidth,
                    "height" to mode.physicalHeight,
                    "refresh_rate" to mode.refreshRate
                )
            }
            addResult(results, "supported_modes", modeList, "Display.getSupportedModes()")

            // HDR Capabilities
            @Suppress("DEPRECATION")
            val hdr = display.hdrCapabilities
            if (hdr != null) {
                // supportedHdrTypes is converted to a list of raw int codes, not names.
                addResult(results, "hdr_supported_types", hdr.supportedHdrTypes.toList(), "Display.getHdrCapabilities()")
                addResult(results, "hdr_max_luminance", hdr.desiredMaxLuminance, "HdrCapabilities.desiredMaxLuminance")
                addResult(results, "hdr_min_luminance", hdr.desiredMinLuminance, "HdrCapabilities.desiredMinLuminance")
            } else {
                // A null capability object gives one UNSUPPORTED record instead of the three HDR
                // fields.
                results.add(FieldResult("hdr_capabilities", null, FieldStatus.UNSUPPORTED, "Display.getHdrCapabilities()", "Device does not support HDR"))
            }
        } catch (e: Exception) {
            results.add(FieldResult("display_advanced", null, FieldStatus.ERROR, "Display", e.message ?: ""))
        }

        return results
    }

    /**
     * Marks the record OK when value is non-null and UNAVAILABLE when it is null; notes defaults
     * to empty and no caller here passes it.
     */
    private fun addResult(
        results: MutableList<FieldResult>,
        key: String,
        value: Any?,
        source: String,
        notes: String = ""
    ) {
        results.add(FieldResult(
            key = key,
            value = value,
            status = if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
            source = source,
            notes = notes
        ))
    }
}
