/*
 * Builds a nested map that describes the audio path: raw AudioManager properties, the current mode
 * and routing flags, every input and output device with its supported formats, and minimum buffer
 * sizes for common PCM track and record setups. Each section is written into results as soon as it
 * is built. If a later step throws, the outer catch keeps the earlier sections and adds an "error"
 * message. A missing audio service short-circuits to a map holding only a status key.
 * formatDeviceType turns device type codes into readable names for the catalog.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build

class AudioHardwareAndLatencyCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
            if (audioManager == null) {
                results["status"] = "AUDIO_SERVICE_UNAVAILABLE"
                return results
            }

            // 1. Audio DSP properties
            val dspProps = mutableMapOf<String, Any?>()
            // getProperty values are stored as the returned strings, possibly null, without
            // parsing them to numbers.
            dspProps["output_sample_rate"] = audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            dspProps["output_frames_per_buffer"] = audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            // These three reads share one try. If one throws, the reads after it are skipped,
            // earlier entries remain, and the exception is swallowed instead of reaching the outer
            // error key.
            try {
                dspProps["support_mic_near_ultrasound"] = audioManager.getProperty(android.media.AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND)
                dspProps["support_speaker_near_ultrasound"] = audioManager.getProperty(android.media.AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND)
                dspProps["support_audio_source_unprocessed"] = audioManager.getProperty(android.media.AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
            } catch (_: Throwable) {}
            results["audio_dsp_properties"] = dspProps

            // 2. Audio Routing & Mode
            val stateMap = mutableMapOf<String, Any?>()
            // Known modes become their constant names, and any other int n is stored as "MODE_n",
            // so this field is always a string.
            stateMap["audio_mode"] = when (audioManager.mode) {
                android.media.AudioManager.MODE_NORMAL -> "MODE_NORMAL"
                android.media.AudioManager.MODE_RINGTONE -> "MODE_RINGTONE"
                android.media.AudioManager.MODE_IN_CALL -> "MODE_IN_CALL"
                android.media.AudioManager.MODE_IN_COMMUNICATION -> "MODE_IN_COMMUNICATION"
                else -> "MODE_${audioManager.mode}"
            }
            stateMap["is_speakerphone_on"] = audioManager.isSpeakerphoneOn
            stateMap["is_bluetooth_sco_on"] = audioManager.isBluetoothScoOn
            stateMap["is_music_active"] = audioManager.isMusicActive
            stateMap["is_volume_fixed"] = audioManager.isVolumeFixed
            results["audio_manager_state"] = stateMap

            // 3. Audio Devices Tree
            val devices = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_ALL)
            // Holds one map per device from GET_DEVICES_ALL, covering both sinks and sources, in
            // the order the returned array lists them.
            val devicesList = mutableListOf<Map<String, Any?>>()
            for (device in devices) {
                val devMap = mutableMapOf<String, Any?>()
                devMap["id"] = device.id
                // The safe call stores null instead of failing when no product name comes back.
                devMap["product_name"] = device.productName?.toString()
                devMap["is_sink"] = device.isSink
                devMap["is_source"] = device.isSource
                devMap["type"] = formatDeviceType(device.type)
                // Each capability array is copied into a List, so the map holds collections rather
                // than primitive arrays.
                devMap["sample_rates"] = device.sampleRates.toList()
                devMap["channel_counts"] = device.channelCounts.toList()
                devMap["channel_masks"] = device.channelMasks.toList()
                devMap["channel_index_masks"] = device.channelIndexMasks.toList()
                devMap["encodings"] = device.encodings.toList()
                // The address is read only on API 28 and above, in its own try, so a failure omits
                // that key without dropping the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        devMap["address"] = device.address
                    } catch (_: Throwable) {}
                }
                devicesList.add(devMap)
            }
            results["audio_devices_catalog"] = devicesList
            // Always equals the number of catalog entries built in this run.
            results["total_audio_devices"] = devicesList.size

            // 4. Hardware Buffer Sizes (Low latency buffer checks)
            val buffers = mutableMapOf<String, Any?>()
            // getMinBufferSize returns a byte count or a negative error code, and either is stored
            // as is. The four entries pair 48000 and 44100 Hz with 16-bit stereo output and with
            // 16-bit mono input.
            buffers["min_buffer_audiotrack_48k_stereo_16bit"] = android.media.AudioTrack.getMinBufferSize(48000, android.media.AudioFormat.CHANNEL_OUT_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            buffers["min_buffer_audiotrack_44k_stereo_16bit"] = android.media.AudioTrack.getMinBufferSize(44100, android.media.AudioFormat.CHANNEL_OUT_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            buffers["min_buffer_audiorecord_48k_mono_16bit"] = android.media.AudioRecord.getMinBufferSize(48000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            buffers["min_buffer_audiorecord_44k_mono_16bit"] = android.media.AudioRecord.getMinBufferSize(44100, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            results["audio_hardware_buffer_sizes"] = buffers

        } catch (e: Throwable) {
            results["error"] = e.message ?: "Failed to collect audio hardware details"
        }
        return results
    }

    /**
     * Unlisted codes fall back to "TYPE_" plus the number, e.g. a code of 99 becomes "TYPE_99", so
     * unknown device kinds still get a value.
     */
    private fun formatDeviceType(type: Int): String {
        return when (type) {
            android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            android.media.AudioDeviceInfo.TYPE_LINE_ANALOG -> "LINE_ANALOG"
            android.media.AudioDeviceInfo.TYPE_LINE_DIGITAL -> "LINE_DIGITAL"
            android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            android.media.AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            android.media.AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI_ARC"
            android.media.AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
            android.media.AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
            android.media.AudioDeviceInfo.TYPE_DOCK -> "DOCK"
            android.media.AudioDeviceInfo.TYPE_FM -> "FM"
            android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
            android.media.AudioDeviceInfo.TYPE_FM_TUNER -> "FM_TUNER"
            android.media.AudioDeviceInfo.TYPE_TV_TUNER -> "TV_TUNER"
            android.media.AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
            android.media.AudioDeviceInfo.TYPE_AUX_LINE -> "AUX_LINE"
            android.media.AudioDeviceInfo.TYPE_IP -> "IP"
            android.media.AudioDeviceInfo.TYPE_BUS -> "BUS"
            android.media.AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            android.media.AudioDeviceInfo.TYPE_HEARING_AID -> "HEARING_AID"
            android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "BUILTIN_SPEAKER_SAFE"
            else -> "TYPE_$type"
        }
    }
}
