/*
 * Queries AudioManager for the device's microphone list and flattens each entry into a map of
 * plain values, then adds a count. If the audio service is missing, the result holds only a status
 * entry. Any throw during the query or the mapping is caught and stored under microphone_error, so
 * collect() returns a map instead of propagating the failure.
 */
package com.elrilor.collector

import android.content.Context
import android.media.AudioManager

/**
 * Lists the device's microphones (AudioManager.getMicrophones) with their placement, sensitivity,
 * sound-pressure range, directionality and frequency response.
 */
class MicrophoneAndAudioSiliconCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager == null) {
                results["status"] = "AUDIO_SERVICE_UNAVAILABLE"
                return results
            }
            val microphones = audioManager.microphones
            // Frequency-response pairs become two-element lists, so the result holds only maps,
            // lists and scalars. The whole list is mapped before it is assigned, so a throw
            // part-way leaves no microphones key at all.
            results["microphones"] = microphones.map { mic ->
                mapOf(
                    "id" to mic.id,
                    "description" to mic.description,
                    "type" to mic.type,
                    "address" to mic.address,
                    "location" to mic.location,
                    "group" to mic.group,
                    "sensitivity" to mic.sensitivity,
                    "max_spl" to mic.maxSpl,
                    "min_spl" to mic.minSpl,
                    "directionality" to mic.directionality,
                    "frequency_response" to mic.frequencyResponse.map { listOf(it.first, it.second) }
                )
            }
            // The count is written only after the list mapped without error, so it is never
            // present without the microphones entry.
            results["microphone_count"] = microphones.size
        } catch (e: Throwable) {
            results["microphone_error"] = e.message ?: "Failed to query microphones"
        }
        return results
    }
}
