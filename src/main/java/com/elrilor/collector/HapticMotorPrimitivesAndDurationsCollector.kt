/*
 * Reports which haptic composition primitives the default vibrator supports and, on API 31 and
 * later, how long each supported primitive lasts, all in a string-keyed map. Below API 30, or when
 * no vibrator is present, the map holds only a "status" string. Any Throwable during the query is
 * stored under "haptic_primitives_error" instead of being thrown. Results are written to the
 * output map only after the loop ends, so an error partway through leaves no partial support data.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class HapticMotorPrimitivesAndDurationsCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val out = mutableMapOf<String, Any>()

        // areAllPrimitivesSupported and the Composition primitive constants need API 30, so older
        // releases stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            out["status"] = "API_LEVEL_BELOW_30"
            return out
        }

        try {
            // The as? casts give null instead of throwing when the service is missing or has
            // another type, and that null is handled by the check below.
            val vibrator: android.os.Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            if (vibrator == null || !vibrator.hasVibrator()) {
                out["status"] = "NO_VIBRATOR_HARDWARE"
                return out
            }

            // API 30 per-primitive support: areAllPrimitivesSupported(...) queries device support for specific primitives.
            val primitives = mapOf(
                "PRIMITIVE_CLICK" to VibrationEffect.Composition.PRIMITIVE_CLICK,
                "PRIMITIVE_THUD" to VibrationEffect.Composition.PRIMITIVE_THUD,
                "PRIMITIVE_SPIN" to VibrationEffect.Composition.PRIMITIVE_SPIN,
                "PRIMITIVE_QUICK_RISE" to VibrationEffect.Composition.PRIMITIVE_QUICK_RISE,
                "PRIMITIVE_SLOW_RISE" to VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,
                "PRIMITIVE_QUICK_FALL" to VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,
                "PRIMITIVE_TICK" to VibrationEffect.Composition.PRIMITIVE_TICK,
                "PRIMITIVE_LOW_TICK" to VibrationEffect.Composition.PRIMITIVE_LOW_TICK
            )

            val supported = mutableMapOf<String, Any>()
            val durations = mutableMapOf<String, Any>()

            for ((name, const) in primitives) {
                val ok = vibrator.areAllPrimitivesSupported(const)
                supported[name] = ok
                // Durations are queried only for primitives reported as supported, and only on API
                // 31 and later.
                if (ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Duration query is API 31+. If unavailable, omit.
                    val d = try {
                        // One primitive is passed, so the result array has at most one entry;
                        // getOrNull gives null on an empty array instead of throwing.
                        val arr = vibrator.getPrimitiveDurations(const)
                        arr.getOrNull(0)
                    } catch (_: Throwable) {
                        null
                    }
                    // A primitive with no readable duration is left out of the map, not stored as
                    // null.
                    if (d != null) durations[name] = d
                }
            }

            out["haptic_primitives_supported"] = supported
            // The durations key is omitted when empty, for example on API 30, where every duration
            // query is skipped.
            if (durations.isNotEmpty()) out["haptic_primitives_durations_ms"] = durations
        } catch (e: Throwable) {
            out["haptic_primitives_error"] = e.message ?: "Failed to query haptic primitives"
        }

        return out
    }
}
