package com.elrilor.ui

import com.elrilor.collector.DisplayVsyncAndChoreographerCollector

internal class DisplayVsyncStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        val vsyncDynamics = DisplayVsyncAndChoreographerCollector().collect()
        javaDeepMap["display_vsync_and_choreographer_matrix"] = vsyncDynamics
        // This adds a flat copy beside the nested one, and a key named like the container replaces
        // that container.
        javaDeepMap.putAll(vsyncDynamics)
    }
}
