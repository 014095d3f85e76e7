/*
 * Stores the touch and force collector's result, gathered with the view model's context, under one
 * key of the Java-side map.
 */
package com.elrilor.ui

import com.elrilor.collector.TouchAndForceCollector

// Touch/Force Ground Truth
internal class TouchAndForceStep(
    private val javaDeepMap: MutableMap<String, Any?>,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["touch_and_force_ground_truth"] = TouchAndForceCollector(viewModel.context).collect()
    }
}
