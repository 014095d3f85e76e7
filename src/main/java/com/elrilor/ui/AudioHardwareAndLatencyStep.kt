/*
 * Gathers audio hardware and latency data with the view model's context and stores it in the
 * shared Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.AudioHardwareAndLatencyCollector

// Audio Hardware and Latency Matrix
internal class AudioHardwareAndLatencyStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val audioLatency = AudioHardwareAndLatencyCollector(viewModel.context).collect()
        javaDeepMap["audio_hardware_and_latency_matrix"] = audioLatency
        // Entries are also merged at top level, replacing any existing value under an equal key,
        // even the nested one.
        javaDeepMap.putAll(audioLatency)
    }
}
