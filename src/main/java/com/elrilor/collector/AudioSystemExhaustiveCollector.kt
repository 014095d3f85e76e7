/*
 * Gathers a broader snapshot of audio state into a nested map: mode and ringer names with mute and
 * routing flags, a per-stream volume table, and a catalog of all audio devices. Sections are
 * stored as they finish, so an exception keeps what was already stored and adds
 * audio_exhaustive_error. A missing audio service returns only a status key. Unlike the device
 * catalog built by AudioHardwareAndLatencyCollector, the type field here is the raw integer code.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build

class AudioSystemExhaustiveCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
            if (audioManager == null) {
                results["status"] = "AUDIO_SERVICE_UNAVAILABLE"
                return results
            }

            // 1. Audio Routing Status
            val stateMap = mutableMapOf<String, Any?>()
            stateMap["mode"] = when (audioManager.mode) {
                android.media.AudioManager.MODE_NORMAL -> "MODE_NORMAL"
                android.media.AudioManager.MODE_RINGTONE -> "MODE_RINGTONE"
                android.media.AudioManager.MODE_IN_CALL -> "MODE_IN_CALL"
                android.media.AudioManager.MODE_IN_COMMUNICATION -> "MODE_IN_COMMUNICATION"
                else -> "MODE_${audioManager.mode}"
            }
            // Uses the same scheme as the mode: known ringer modes become names, and any other
            // value becomes "RINGER_MODE_" plus the number.
            stateMap["ringer_mode"] = when (audioManager.ringerMode) {
                android.media.AudioManager.RINGER_MODE_SILENT -> "RINGER_MODE_SILENT"
                android.media.AudioManager.RINGER_MODE_VIBRATE -> "RINGER_MODE_VIBRATE"
                android.media.AudioManager.RINGER_MODE_NORMAL -> "RINGER_MODE_NORMAL"
                else -> "RINGER_MODE_${audioManager.ringerMode}"
            }
            stateMap["is_music_active"] = audioManager.isMusicActive
            stateMap["is_speakerphone_on"] = audioManager.isSpeakerphoneOn
            stateMap["is_microphone_mute"] = audioManager.isMicrophoneMute
            stateMap["is_volume_fixed"] = audioManager.isVolumeFixed
            results["audio_system_state"] = stateMap

            // 2. Stream Volumes Matrix
            val streams = mapOf(
                "STREAM_VOICE_CALL" to android.media.AudioManager.STREAM_VOICE_CALL,
                "STREAM_SYSTEM" to android.media.AudioManager.STREAM_SYSTEM,
                "STREAM_RING" to android.media.AudioManager.STREAM_RING,
                "STREAM_MUSIC" to android.media.AudioManager.STREAM_MUSIC,
                "STREAM_ALARM" to android.media.AudioManager.STREAM_ALARM,
                "STREAM_NOTIFICATION" to android.media.AudioManager.STREAM_NOTIFICATION,
                "STREAM_DTMF" to android.media.AudioManager.STREAM_DTMF
            )
            // Each stream name maps to its own map holding current_volume and max_volume.
            // min_volume is added only on API 28 and up, and only when that call succeeds.
            val volMatrix = mutableMapOf<String, Any?>()
            for ((sName, sType) in streams) {
                val sMap = mutableMapOf<String, Any?>()
                sMap["current_volume"] = audioManager.getStreamVolume(sType)
                sMap["max_volume"] = audioManager.getStreamMaxVolume(sType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try { sMap["min_volume"] = audioManager.getStreamMinVolume(sType) } catch (_: Throwable) {}
                }
                volMatrix[sName] = sMap
            }
            results["stream_volumes_matrix"] = volMatrix

            // 3. Audio Device Catalog
            val devices = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_ALL)
            val devCatalog = mutableListOf<Map<String, Any?>>()
            for (d in devices) {
                val dMap = mutableMapOf<String, Any?>()
                dMap["id"] = d.id
                // Stored as the raw AudioDeviceInfo type code, not a name.
                dMap["type"] = d.type
                dMap["product_name"] = d.productName.toString()
                dMap["is_sink"] = d.isSink
                dMap["is_source"] = d.isSource
                dMap["sample_rates"] = d.sampleRates.toList()
                dMap["channel_masks"] = d.channelMasks.toList()
                dMap["channel_index_masks"] = d.channelIndexMasks.toList()
                dMap["encodings"] = d.encodings.toList()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The per-field try means a failing address read omits only that key.
                    try { dMap["address"] = d.address } catch (_: Throwable) {}
                }
                devCatalog.add(dMap)
            }
            results["audio_devices_catalog"] = devCatalog
            // Equals the number of devices returned, since every device adds exactly one entry.
            results["audio_devices_count"] = devCatalog.size

        } catch (e: Throwable) {
            results["audio_exhaustive_error"] = e.message ?: "Failed to query exhaustive audio"
        }
        return results
    }
}
