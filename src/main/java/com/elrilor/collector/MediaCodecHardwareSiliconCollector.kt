/*
 * Builds a catalog of the device's hardware or vendor media codecs and returns it as a nested map
 * of plain values. collect walks every codec listed by MediaCodecList.ALL_CODECS and keeps a codec
 * when either the hardware test or the vendor test passes. For each MIME type a kept codec
 * supports, it records a capability map, while two counters split the kept codecs into encoders
 * and decoders. Errors are swallowed at the smallest scope that holds them: a bad MIME type drops
 * only that entry, but a failure while listing codecs replaces the whole result with a single
 * error key.
 */
package com.elrilor.collector

import android.media.MediaCodecList
import android.os.Build

class MediaCodecHardwareSiliconCollector {

    /**
     * Returns either the four catalog keys or, if enumeration throws, only
     * mediacodec_silicon_error; any partial catalog built before the throw is discarded.
     */
    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any>()
        val hardwareCodecsList = mutableListOf<Any>()
        var totalHardwareDecoders = 0
        var totalHardwareEncoders = 0
        
        try {
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            val infos = codecList.codecInfos
            
            for (info in infos) {
                // Determine whether it is hardware-accelerated
                val isHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated
                } else {
                    // Fallback heuristics based on name
                    val name = info.name.lowercase()
                    // Before API 29 a codec counts as hardware unless its lowercased name starts
                    // with a platform software prefix or contains "sw"; e.g.
                    // "OMX.google.h264.decoder" is rejected, while "c2.qti.avc.decoder" passes.
                    !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.contains("sw")
                }
                
                val isVendor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isVendor
                } else {
                    val name = info.name.lowercase()
                    // Same name-based fallback for vendor: "c2.qti.avc.decoder" contains "qti", so
                    // it is vendor as well as hardware. A codec failing both tests is left out of
                    // the catalog entirely.
                    name.contains("qcom") || name.contains("qti") || name.contains("mtk") ||
                    name.contains("exynos") || name.contains("hisilicon") || name.contains("sprd")
                }

                if (isHardware || isVendor) {
                    // Each kept codec bumps exactly one counter, so total_hardware_codecs always
                    // equals decoders plus encoders.
                    if (info.isEncoder) totalHardwareEncoders++ else totalHardwareDecoders++
                    
                    val cMap = mutableMapOf<String, Any>()
                    cMap["name"] = info.name
                    cMap["is_encoder"] = info.isEncoder
                    cMap["is_hardware_accelerated"] = isHardware
                    cMap["is_vendor"] = isVendor
                    
                    val mimeCapabilities = mutableListOf<Any>()
                    for (mime in info.supportedTypes) {
                        try {
                            // If this throws, the outer catch skips just this MIME type; the codec
                            // is still listed, possibly with an empty capability list.
                            val capabilities = info.getCapabilitiesForType(mime)
                            val mMap = mutableMapOf<String, Any>()
                            mMap["mime_type"] = mime
                            
                            // Max supported instances
                            try {
                                // Kept in its own try so a failure here leaves the MIME entry
                                // intact, only without this key.
                                mMap["max_supported_instances"] = capabilities.maxSupportedInstances
                            } catch (e: Throwable) {}
                            
                            // A failure here drops the whole MIME entry
                            try {
                                // Video capabilities
                                val vCaps = capabilities.videoCapabilities
                                // videoCapabilities is null for non-video types such as audio, so
                                // those entries carry no size, frame rate or bitrate keys. Each
                                // range is stored as a two-element [lower, upper] list.
                                if (vCaps != null) {
                                    mMap["supported_widths"] = listOf(vCaps.supportedWidths.lower, vCaps.supportedWidths.upper)
                                    mMap["supported_heights"] = listOf(vCaps.supportedHeights.lower, vCaps.supportedHeights.upper)
                                    mMap["supported_frame_rates"] = listOf(vCaps.supportedFrameRates.lower, vCaps.supportedFrameRates.upper)
                                    mMap["bitrate_range_bps"] = listOf(vCaps.bitrateRange.lower, vCaps.bitrateRange.upper)
                                }
                                
                                // Color formats
                                if (capabilities.colorFormats != null && capabilities.colorFormats.isNotEmpty()) {
                                    mMap["color_formats_count"] = capabilities.colorFormats.size
                                    // Only the first 8 formats are kept, but the count key reports
                                    // the full array size; e.g. 20 formats give a count of 20 and
                                    // an 8-item sample.
                                    mMap["color_formats_sample"] = capabilities.colorFormats.take(8)
                                }
                                
                                // Profile levels
                                if (capabilities.profileLevels != null && capabilities.profileLevels.isNotEmpty()) {
                                    // At most 10 profile/level pairs are kept, each as a small map
                                    // holding the two raw integers.
                                    val profLevels = capabilities.profileLevels.take(10).map {
                                        mapOf("profile" to it.profile, "level" to it.level)
                                    }
                                    mMap["profile_levels_sample"] = profLevels
                                }
                                
                                mimeCapabilities.add(mMap)
                            } catch (e: Throwable) {}
                        } catch (e: Throwable) {
                            // Ignore capability errors for individual MIME type
                        }
                    }
                    
                    cMap["supported_mime_capabilities"] = mimeCapabilities
                    hardwareCodecsList.add(cMap)
                }
            }
        } catch (t: Throwable) {
            data["mediacodec_silicon_error"] = t.message ?: "Failed to query media codec silicon"
            return data
        }
        
        data["hardware_codecs_catalog"] = hardwareCodecsList
        data["total_hardware_codecs"] = hardwareCodecsList.size
        data["total_hardware_decoders"] = totalHardwareDecoders
        data["total_hardware_encoders"] = totalHardwareEncoders
        
        return data
    }
}
