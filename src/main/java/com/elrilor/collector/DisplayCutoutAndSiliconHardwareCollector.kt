/*
 * Builds a nested map describing the default display's modes, HDR, color, cutout and
 * rounded-corner geometry. Keys are fixed strings, and values are numbers, lists, nested maps or
 * marker strings. The display is found once and then read in numbered sections. Sections 1 to 5
 * share one outer try: if it fails, the code stores display_silicon_error and returns what was
 * collected so far, while the HDR and cutout parts have their own catches that drop only their own
 * key. Section 6 runs after that try and reads the display through displayObj. Keys for API-gated
 * sections are absent on older versions.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.DisplayCutout
import android.view.WindowManager

class DisplayCutoutAndSiliconHardwareCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        
        // Held outside the try so section 6 can reach it. By then it is non-null, since a missing
        // display and any failure in the try both return early.
        var displayObj: android.view.Display? = null

        try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            // Falls back to WindowManager's default display when DisplayManager is missing or
            // returns null for the default display id.
            displayObj = displayManager?.getDisplay(android.view.Display.DEFAULT_DISPLAY)
                ?: (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
            
            // A val copy lets the null check below smart-cast display to non-null for the rest of
            // the block.
            val display = displayObj
            if (display == null) {
                result["status"] = "DISPLAY_UNAVAILABLE"
                return result
            }

            // 1. Current Active Display Mode Specifications
            val currentMode = display.mode
            result["active_display_mode"] = mapOf(
                "mode_id" to currentMode.modeId,
                "physical_width" to currentMode.physicalWidth,
                "physical_height" to currentMode.physicalHeight,
                "refresh_rate_hz" to currentMode.refreshRate
            )

            // 2. Supported Display Modes Array Catalog
            val supportedModes = display.supportedModes
            // Same shape as active_display_mode, so callers can find the active entry in this list
            // by mode_id.
            val supportedModesMap = supportedModes.map { m ->
                mapOf(
                    "mode_id" to m.modeId,
                    "physical_width" to m.physicalWidth,
                    "physical_height" to m.physicalHeight,
                    "refresh_rate_hz" to m.refreshRate
                )
            }
            result["supported_modes_catalog"] = supportedModesMap
            result["supported_modes_count"] = supportedModesMap.size

            // 3. High Dynamic Range (HDR) Technical Attributes
            try {
                val hdrCaps = display.hdrCapabilities
                if (hdrCaps != null) {
                    // HDR type codes mapped to readable names
                    val hdrTypeLookup = mapOf(
                        1 to "HDR_TYPE_DOLBY_VISION",
                        2 to "HDR_TYPE_HDR10",
                        3 to "HDR_TYPE_HLG",
                        4 to "HDR_TYPE_HDR10_PLUS"
                    )
                    // Codes outside the lookup keep their number, so a code of 7 becomes
                    // HDR_TYPE_7.
                    val types = hdrCaps.supportedHdrTypes.map { t -> hdrTypeLookup[t] ?: "HDR_TYPE_$t" }
                    result["hdr_capabilities"] = mapOf(
                        "supported_hdr_types" to types,
                        "max_luminance_nits" to hdrCaps.desiredMaxLuminance,
                        "min_luminance_nits" to hdrCaps.desiredMinLuminance,
                        "max_average_luminance_nits" to hdrCaps.desiredMaxAverageLuminance
                    )
                }
            } catch (t: Throwable) {
                // HDR details are optional; failures are ignored
            }

            // 4. General HDR & Color Gamut metrics
            result["is_hdr_display"] = display.isHdr
            // These two reads sit outside the HDR catch, so a throw here ends the outer try and
            // skips the cutout section.
            result["is_wide_color_gamut"] = display.isWideColorGamut

            // 5. Display Cutout Geometry (Notch, Punch-hole Camera, Pill cutouts)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A throw while reading the cutout leaves display_cutout_geometry absent; below
                // API 29 this whole section is skipped and the key is also absent.
                try {
                    val cutout: DisplayCutout? = display.cutout
                    if (cutout != null) {
                        val cutoutMap = mutableMapOf<String, Any>()
                        cutoutMap["safe_insets"] = mapOf(
                            "left" to cutout.safeInsetLeft,
                            "top" to cutout.safeInsetTop,
                            "right" to cutout.safeInsetRight,
                            "bottom" to cutout.safeInsetBottom
                        )
                        
                        // Each bounding rect becomes a map of its four edges, giving a possibly
                        // empty list.
                        val rects = cutout.boundingRects.map { r ->
                            mapOf(
                                "left" to r.left,
                                "top" to r.top,
                                "right" to r.right,
                                "bottom" to r.bottom
                            )
                        }
                        cutoutMap["bounding_rects"] = rects

                        // Waterfall insets need API 30, so on API 29 the cutout map holds only
                        // safe_insets and bounding_rects.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val wf = cutout.waterfallInsets
                            cutoutMap["waterfall_insets"] = mapOf(
                                "left" to wf.left,
                                "top" to wf.top,
                                "right" to wf.right,
                                "bottom" to wf.bottom
                            )
                        }
                        result["display_cutout_geometry"] = cutoutMap
                    } else {
                        // A null cutout stores a marker string, so this key holds either a map or
                        // a string and callers must check the type.
                        result["display_cutout_geometry"] = "NO_CUTOUT_OR_RECTANGULAR_SCREEN"
                    }
                } catch (t: Throwable) {
                    // Cutout details are optional; failures are ignored
                }
            }
        } catch (e: Throwable) {
            // Keys stored before the failure stay in the result, and the return skips section 6.
            result["display_silicon_error"] = e.message ?: "Failed to query display silicon hardware"
            return result
        }

        // 6. Physical Rounded Display Corners Geometry (Requires Android 12 API / Level 31)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Corner names and their RoundedCorner position codes
                val cornerTargets = mapOf(
                    "TOP_LEFT" to android.view.RoundedCorner.POSITION_TOP_LEFT,
                    "TOP_RIGHT" to android.view.RoundedCorner.POSITION_TOP_RIGHT,
                    "BOTTOM_RIGHT" to android.view.RoundedCorner.POSITION_BOTTOM_RIGHT,
                    "BOTTOM_LEFT" to android.view.RoundedCorner.POSITION_BOTTOM_LEFT
                )
                
                val cornerMap = mutableMapOf<String, Any>()
                var hasRoundedCorners = false

                for ((posKey, posVal) in cornerTargets) {
                    // getRoundedCorner returns null for a position with no rounded corner, and
                    // only non-null corners are added to cornerMap.
                    val corner = displayObj?.getRoundedCorner(posVal)
                    if (corner != null) {
                        hasRoundedCorners = true
                        cornerMap[posKey] = mapOf(
                            "radius_px" to corner.radius,
                            "center_x" to corner.center.x,
                            "center_y" to corner.center.y
                        )
                    }
                }

                // The key is written only after all four positions are read, so a throw midway
                // through the loop leaves the key absent rather than partly filled.
                if (hasRoundedCorners) {
                    result["physical_rounded_corners"] = cornerMap
                } else {
                    // No rounded corner at any position gives this marker; below API 31 the key is
                    // absent.
                    result["physical_rounded_corners"] = "SHARP_CORNERS_OR_UNAVAILABLE"
                }
            }
        } catch (t: Throwable) {
            // Safely catch unexpected display subsystem states
        }

        return result
    }
}
