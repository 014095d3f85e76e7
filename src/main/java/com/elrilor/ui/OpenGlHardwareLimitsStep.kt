package com.elrilor.ui

import com.elrilor.collector.OpenGlHardwareLimitsCollector

/**
 * Writes to cppDeepMap, not javaDeepMap, and needs no view model.
 */
internal class OpenGlHardwareLimitsStep(
    private val cppDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val openGlLimits = OpenGlHardwareLimitsCollector().collect()
        cppDeepMap["opengl_hardware_limits_matrix"] = openGlLimits
        cppDeepMap.putAll(openGlLimits)
    }
}
