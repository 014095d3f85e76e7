package com.elrilor.ui

import com.elrilor.collector.ShellCommandCollector

internal class ShellCommandStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This result is kept nested only, and unlike the map-returning steps, nothing is
        // flattened here.
        javaDeepMap["shell_command_matrix"] = ShellCommandCollector().collect()
    }
}
