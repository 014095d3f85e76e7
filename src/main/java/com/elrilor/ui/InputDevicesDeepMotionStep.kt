/*
 * This step reads deep input device and motion data through the view model's context into
 * javaDeepMap.
 */
package com.elrilor.ui

import com.elrilor.collector.InputDevicesDeepMotionCollector

internal class InputDevicesDeepMotionStep(
    private val viewModel: MainViewModel,
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val inputDeep = InputDevicesDeepMotionCollector(viewModel.context).collect()
        javaDeepMap["input_devices_deep_motion_matrix"] = inputDeep
        // The result is nested under one key and then merged flat, with flat entries winning on
        // clashes.
        javaDeepMap.putAll(inputDeep)
    }
}
