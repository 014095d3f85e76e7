/*
 * Gathers microphone and audio silicon data with the view model's context and stores it in the
 * shared Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.MicrophoneAndAudioSiliconCollector

// Microphone and Audio Silicon Matrix
internal class MicrophoneAndAudioSiliconStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val micAudio = MicrophoneAndAudioSiliconCollector(viewModel.context).collect()
        javaDeepMap["microphone_and_audio_silicon_matrix"] = micAudio
        // Each entry is also copied to top level, replacing any existing value under an equal key.
        javaDeepMap.putAll(micAudio)
    }
}
