/*
 * Gathers vibrator hardware details into a list of FieldResult records, each tagged with the
 * platform call it came from. On API 31 and later it lists every vibrator ID through
 * VibratorManager and builds one capability map per vibrator. Older releases use the single
 * Vibrator service and report a count of 0 or 1. Any exception ends collection and adds one ERROR
 * record keyed "haptic", keeping whatever records were added before it.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class HapticCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val ids = vm.vibratorIds
                // The count and the ID list come from the same array, so on this branch they
                // always agree; a device with no vibrators gives 0 and an empty list.
                results.ok("vibrator_count", ids.size, "VibratorManager.getVibratorIds()")
                results.ok("vibrator_ids", ids.toList(), "VibratorManager.getVibratorIds()")

                // Each per-vibrator map holds whatever areAllEffectsSupported reports for a single
                // predefined effect, so the four effect keys can be compared across vibrators.
                val vibratorInfo = ids.map { id ->
                    val v = vm.getVibrator(id)
                    mapOf(
                        "id" to id,
                        "has_vibrator" to v.hasVibrator(),
                        "has_amplitude_control" to v.hasAmplitudeControl(),
                        "supports_effect_click" to v.areAllEffectsSupported(VibrationEffect.EFFECT_CLICK),
                        "supports_effect_double_click" to v.areAllEffectsSupported(VibrationEffect.EFFECT_DOUBLE_CLICK),
                        "supports_effect_tick" to v.areAllEffectsSupported(VibrationEffect.EFFECT_TICK),
                        "supports_effect_heavy_click" to v.areAllEffectsSupported(VibrationEffect.EFFECT_HEAVY_CLICK)
                    )
                }
                results.ok("vibrators", vibratorInfo, "VibratorManager + Vibrator per ID")
            } else {
                @Suppress("DEPRECATION")
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // The count comes from hasVibrator, so it mirrors the ID count of the newer
                // branch: 1 when a vibrator is present and 0 otherwise.
                results.ok("vibrator_count", if (v.hasVibrator()) 1 else 0, "Vibrator.hasVibrator()")
                results.ok("vibrator_has_vibrator", v.hasVibrator(), "Vibrator.hasVibrator()")
                results.ok("vibrator_has_amplitude_control", v.hasAmplitudeControl(), "Vibrator.hasAmplitudeControl()")
            }
        } catch (e: Exception) {
            // The message falls back to an empty string when the exception has none.
            results.add(FieldResult("haptic", null, FieldStatus.ERROR, "VibratorManager/Vibrator", e.message ?: ""))
        }
        return results
    }

    /**
     * Status is UNAVAILABLE only when the value is null; every value passed in this class is
     * non-null, so each record added here is OK.
     */
    private fun MutableList<FieldResult>.ok(key: String, value: Any?, source: String, notes: String = "") {
        add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
