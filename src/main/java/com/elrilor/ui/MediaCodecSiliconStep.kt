package com.elrilor.ui

import com.elrilor.collector.MediaCodecHardwareSiliconCollector

/**
 * Takes no view model because the collector is built without a context.
 */
internal class MediaCodecSiliconStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val mediaCodecSilicon = MediaCodecHardwareSiliconCollector().collect()
        javaDeepMap["mediacodec_silicon_capabilities_matrix"] = mediaCodecSilicon
        javaDeepMap.putAll(mediaCodecSilicon)
    }
}
