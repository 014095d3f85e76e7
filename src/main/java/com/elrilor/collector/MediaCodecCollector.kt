/*
 * Lists every codec from MediaCodecList.ALL_CODECS. It records total, encoder and decoder counts,
 * then a capability map for each codec and each of its MIME types, then a yes/no flag for ten
 * common MIME types. Any exception outside the per-type handling stops the rest, keeps the results
 * already added, and appends an ERROR entry keyed "codecs".
 */
package com.elrilor.collector

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class MediaCodecCollector {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            val allCodecs = MediaCodecList(MediaCodecList.ALL_CODECS)
            val codecInfoList = allCodecs.codecInfos
            results.add(FieldResult("codec_total_count", codecInfoList.size, FieldStatus.OK, "MediaCodecList.ALL_CODECS"))

            // Both filters use the same predicate, once negated, so the encoder and decoder counts
            // always add up to the total.
            val encoders = codecInfoList.filter { it.isEncoder }
            val decoders = codecInfoList.filter { !it.isEncoder }
            results.add(FieldResult("codec_encoder_count", encoders.size, FieldStatus.OK, "MediaCodecList encoders"))
            results.add(FieldResult("codec_decoder_count", decoders.size, FieldStatus.OK, "MediaCodecList decoders"))

            val codecList = codecInfoList.map { info ->
                val caps = mutableMapOf<String, Any?>()
                caps["name"] = info.name
                caps["is_encoder"] = info.isEncoder
                caps["is_vendor"] = info.isVendor
                caps["is_software_only"] = info.isSoftwareOnly
                caps["is_hardware_accelerated"] = info.isHardwareAccelerated

                val supportedTypes = info.supportedTypes.toList()
                caps["supported_types"] = supportedTypes

                // Types whose capabilities cannot be read are left out
                val typeCaps = info.supportedTypes.mapNotNull { mime ->
                    try {
                        val cap = info.getCapabilitiesForType(mime)
                        val typeCap = mutableMapOf<String, Any?>()
                        typeCap["mime"] = mime

                        // Video capabilities are null for audio types, and audio capabilities are
                        // null for video types, so usually only one of these two blocks adds keys.
                        cap.videoCapabilities?.let { vc ->
                            typeCap["video_width_range"] = "${vc.supportedWidths.lower}-${vc.supportedWidths.upper}"
                            typeCap["video_height_range"] = "${vc.supportedHeights.lower}-${vc.supportedHeights.upper}"
                            typeCap["video_frame_rate_range"] = "${vc.supportedFrameRates.lower}-${vc.supportedFrameRates.upper}"
                            typeCap["video_bitrate_range"] = "${vc.bitrateRange.lower}-${vc.bitrateRange.upper}"
                        }

                        cap.audioCapabilities?.let { ac ->
                            typeCap["audio_sample_rate_ranges"] = ac.supportedSampleRateRanges.map { "${it.lower}-${it.upper}" }
                            typeCap["audio_max_input_channel_count"] = ac.maxInputChannelCount
                            typeCap["audio_bitrate_range"] = "${ac.bitrateRange.lower}-${ac.bitrateRange.upper}"
                        }

                        typeCap
                    } catch (_: Exception) { null }
                }
                caps["type_capabilities"] = typeCaps
                caps
            }
            results.add(FieldResult("codecs", codecList, FieldStatus.OK, "MediaCodecList.ALL_CODECS + getCapabilitiesForType()"))

            val commonCodecs = listOf(
                "video/avc",
                "video/hevc",
                "video/av01",
                "video/vp8",
                "video/vp9",
                "audio/mp4a-latm",
                "audio/mpeg",
                "audio/opus",
                "audio/flac",
                "audio/vorbis"
            )

            commonCodecs.forEach { mime ->
                val supported = codecInfoList.any { it.supportedTypes.contains(mime) }
                // The key replaces slashes and hyphens with underscores; for example,
                // "audio/mp4a-latm" becomes "codec_supports_audio_mp4a_latm".
                results.add(FieldResult("codec_supports_${mime.replace('/', '_').replace('-', '_')}", supported, FieldStatus.OK, "MediaCodecList"))
            }
        } catch (e: Exception) {
            results.add(FieldResult("codecs", null, FieldStatus.ERROR, "MediaCodecList", e.message ?: ""))
        }

        return results
    }
}
