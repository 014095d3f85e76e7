/*
 * Reads a fixed set of AudioManager values (output properties, MP3 offload support, spatializer
 * state and five stream volumes) and turns each into a FieldResult in a flat list. Every value
 * goes through collectOk, which marks it OK when present and UNAVAILABLE when null, so callers get
 * entries in the order the calls run. Optional reads sit in their own try so that a failure
 * becomes null. Any other exception ends collection early and appends one ERROR entry keyed
 * "audio" after the entries already gathered.
 */
package com.elrilor.collector

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class AudioCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            collectOk(results, "audio_mode", am.mode, "AudioManager.getMode()")
            collectOk(results, "audio_is_music_active", am.isMusicActive, "AudioManager.isMusicActive()")
            collectOk(results, "audio_is_wired_headset_on", am.isWiredHeadsetOn, "AudioManager.isWiredHeadsetOn()")
            collectOk(results, "audio_is_bluetooth_a2dp_on", am.isBluetoothA2dpOn, "AudioManager.isBluetoothA2dpOn()")
            collectOk(results, "audio_is_speakerphone_on", am.isSpeakerphoneOn, "AudioManager.isSpeakerphoneOn()")
            collectOk(results, "audio_ringer_mode", am.ringerMode, "AudioManager.getRingerMode()")

            // getProperty returns text, and toIntOrNull turns "48000" into 48000. A null result,
            // non-numeric text or a thrown exception all yield null, so the field becomes an
            // UNAVAILABLE entry instead of aborting the whole collection.
            val sampleRate = try {
                val prop = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                prop?.toIntOrNull()
            } catch (e: Exception) { null }
            collectOk(results, "audio_output_sample_rate_hz", sampleRate, "AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE")

            val framesPerBuffer = try {
                val prop = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
                prop?.toIntOrNull()
            } catch (e: Exception) { null }
            collectOk(results, "audio_output_frames_per_buffer", framesPerBuffer, "AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER")

            // Asks whether 44.1 kHz stereo MP3 media playback could be offloaded. This call has no
            // try of its own, so if it throws, the outer catch skips the spatializer and stream
            // entries.
            val offloadSupported = AudioManager.isOffloadedPlaybackSupported(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_MP3)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            collectOk(results, "audio_is_offload_playback_supported", offloadSupported, "AudioManager.isOffloadedPlaybackSupported()")

            // Spatializer properties — getSpatializer exists from API 32 (S_V2)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                // Each spatializer flag is fetched in a separate try, so an exception on
                // isAvailable still lets isEnabled be recorded.
                val spatializerAvailable = try {
                    am.spatializer.isAvailable
                } catch (e: Exception) { null }
                collectOk(results, "audio_spatializer_available", spatializerAvailable, "AudioManager.getSpatializer().isAvailable()")

                val spatializerEnabled = try {
                    am.spatializer.isEnabled
                } catch (e: Exception) { null }
                collectOk(results, "audio_spatializer_enabled", spatializerEnabled, "AudioManager.getSpatializer().isEnabled()")
            }

            // mapOf keeps insertion order, so entries come out music, ring, alarm, notification,
            // voice call. Each stream gives max volume, then current volume, with the name
            // embedded in the key, e.g. audio_stream_music_max_volume.
            val streams = mapOf(
                "stream_music" to AudioManager.STREAM_MUSIC,
                "stream_ring" to AudioManager.STREAM_RING,
                "stream_alarm" to AudioManager.STREAM_ALARM,
                "stream_notification" to AudioManager.STREAM_NOTIFICATION,
                "stream_voice_call" to AudioManager.STREAM_VOICE_CALL,
            )
            for ((name, streamType) in streams) {
                collectOk(results, "audio_${name}_max_volume", am.getStreamMaxVolume(streamType), "AudioManager.getStreamMaxVolume($name)")
                collectOk(results, "audio_${name}_volume", am.getStreamVolume(streamType), "AudioManager.getStreamVolume($name)")
            }
        } catch (e: Exception) {
            // Entries added before the failure stay in the list. This entry marks the failure with
            // a null value and the exception message, or an empty string when there is none.
            results.add(FieldResult("audio", null, FieldStatus.ERROR, "AudioManager", e.message ?: ""))
        }
        return results
    }

    /**
     * Only null counts as missing, so a false flag or a zero volume is still reported as OK.
     */
    private fun collectOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
