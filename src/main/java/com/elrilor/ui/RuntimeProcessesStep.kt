/*
 * Stores the runtime process collector's result, gathered with the view model's context, under one
 * key of the Java-side map, without flattening.
 */
package com.elrilor.ui

import com.elrilor.collector.RuntimeProcessesCollector

// Runtime processes
internal class RuntimeProcessesStep(
    private val javaDeepMap: MutableMap<String, Any?>,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["runtime_process_state"] = RuntimeProcessesCollector(viewModel.context).collect()
    }
}
