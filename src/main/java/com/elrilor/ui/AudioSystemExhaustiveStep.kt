/*
 * Called as a plain function, this step runs the audio system collector with the view model's
 * context and records its map in javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.AudioSystemExhaustiveCollector

internal class AudioSystemExhaustiveStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val audioExhaustive = AudioSystemExhaustiveCollector(viewModel.context).collect()
        javaDeepMap["audio_system_exhaustive_matrix"] = audioExhaustive
        // Besides the nested copy, every entry is merged flat, overwriting existing keys with
        // equal names.
        javaDeepMap.putAll(audioExhaustive)
    }
}
