/*
 * Reads identity, power state, color, HDR, mode and cutout facts for the default display into one
 * flat map with a few nested values. Everything runs in one outer try. On a throw, the message
 * goes under error and the keys already written stay, because the map is returned either way. Only
 * the cutout part has its own catch. Raw codes for state and HDR types are turned into names, and
 * cutout rectangles are flattened into comma-separated strings.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.DisplayCutout
import android.view.WindowManager

class DisplayHdrAndCutoutCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            // WindowManager is tried only when DisplayManager itself is missing; a null from
            // getDisplay goes straight to DISPLAY_UNAVAILABLE.
            val display: Display? = if (displayManager != null) displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                else (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

            if (display == null) {
                result["status"] = "DISPLAY_UNAVAILABLE"
                return result
            }

            // 1. Core Display Identity & State
            result["display_id"] = display.displayId
            result["display_name"] = display.name
            result["display_flags"] = display.flags
            
            // Known states map to their constant names; any other code keeps its number, so an
            // unknown state 9 becomes STATE_9.
            val stateStr = when (display.state) {
                Display.STATE_OFF -> "STATE_OFF"
                Display.STATE_ON -> "STATE_ON"
                Display.STATE_DOZE -> "STATE_DOZE"
                Display.STATE_DOZE_SUSPEND -> "STATE_DOZE_SUSPEND"
                Display.STATE_VR -> "STATE_VR"
                Display.STATE_ON_SUSPEND -> "STATE_ON_SUSPEND"
                else -> "STATE_${display.state}"
            }
            result["display_state"] = stateStr
            result["is_wide_color_gamut"] = display.isWideColorGamut

            // 2. HDR Capabilities
            val hdrCaps = display.hdrCapabilities
            // With no HDR capabilities, the hdr_capabilities key is left out rather than set to a
            // marker.
            if (hdrCaps != null) {
                val hdrMap = mutableMapOf<String, Any>()
                
                // Types are matched against the platform's HdrCapabilities constants; unmatched
                // codes become HDR_TYPE_ followed by the number.
                val hdrTypes = hdrCaps.supportedHdrTypes.map { type ->
                    when (type) {
                        android.view.Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "DOLBY_VISION"
                        android.view.Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
                        android.view.Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
                        android.view.Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10_PLUS"
                        else -> "HDR_TYPE_$type"
                    }
                }
                hdrMap["supported_hdr_types"] = hdrTypes
                hdrMap["desired_max_luminance_nits"] = hdrCaps.desiredMaxLuminance
                hdrMap["desired_min_luminance_nits"] = hdrCaps.desiredMinLuminance
                hdrMap["desired_max_average_luminance_nits"] = hdrCaps.desiredMaxAverageLuminance
                
                result["hdr_capabilities"] = hdrMap
            }

            // 3. Supported Modes (Resolution / Refresh Rates)
            val supportedModes = display.supportedModes
            // One entry per supported mode, carrying the mode_id also read for the active mode
            // below, so the active entry can be found in this list.
            val modesList = mutableListOf<Map<String, Any>>()
            for (mode in supportedModes) {
                modesList.add(
                    mapOf(
                        "mode_id" to mode.modeId,
                        "width" to mode.physicalWidth,
                        "height" to mode.physicalHeight,
                        "refresh_rate_hz" to mode.refreshRate
                    )
                )
            }
            result["supported_modes"] = modesList
            result["total_modes_count"] = modesList.size

            // Current active mode
            val activeMode = display.mode
            result["active_mode_id"] = activeMode.modeId
            result["active_refresh_rate"] = activeMode.refreshRate

            // 4. Display Cutout (Notches / Punch Holes)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val cutout: DisplayCutout? = display.cutout
                    if (cutout != null) {
                        val cutoutMap = mutableMapOf<String, Any>()
                        cutoutMap["safe_inset_left"] = cutout.safeInsetLeft
                        cutoutMap["safe_inset_top"] = cutout.safeInsetTop
                        cutoutMap["safe_inset_right"] = cutout.safeInsetRight
                        cutoutMap["safe_inset_bottom"] = cutout.safeInsetBottom
                        
                        // Bounding rectangles of the cutouts
                        val boundingRectsList = cutout.boundingRects.map { rect ->
                            "${rect.left},${rect.top},${rect.right},${rect.bottom}"
                        }
                        // Each rect is stored as a string of left,top,right,bottom, such as
                        // 0,0,120,90, not as a map.
                        cutoutMap["bounding_rects"] = boundingRectsList
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val waterfall = cutout.waterfallInsets
                            // Waterfall insets use the same four-number string format and are read
                            // only from API 30.
                            cutoutMap["waterfall_insets"] = "${waterfall.left},${waterfall.top},${waterfall.right},${waterfall.bottom}"
                        }
                        
                        result["display_cutout"] = cutoutMap
                        // The flag is true whenever the platform returns a cutout object, whatever
                        // its rects contain.
                        result["has_notch_or_punch_hole"] = true
                    } else {
                        result["has_notch_or_punch_hole"] = false
                    }
                } catch (e: Throwable) {
                    // A failure reads the same as no cutout, so false does not tell the two cases
                    // apart.
                    result["has_notch_or_punch_hole"] = false
                }
            }

        } catch (t: Throwable) {
            // There is no return here: control falls through to the final return, so keys written
            // before the throw are kept alongside error.
            result["error"] = t.message ?: "Failed to collect display HDR and cutout details"
        }
        return result
    }
}
