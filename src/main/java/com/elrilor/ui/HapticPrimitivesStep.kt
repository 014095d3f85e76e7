/*
 * When called, this step collects haptic primitive and duration data with the view model's context
 * and adds it to javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.HapticMotorPrimitivesAndDurationsCollector

internal class HapticPrimitivesStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val hapticPrimitives = HapticMotorPrimitivesAndDurationsCollector(viewModel.context).collect()
        javaDeepMap["haptic_primitives_and_durations_matrix"] = hapticPrimitives
        // Entries are also flattened into the map, replacing same-named keys, including the nested
        // key itself.
        javaDeepMap.putAll(hapticPrimitives)
    }
}
