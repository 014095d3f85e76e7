/*
 * Copies the touch kinematics export, read from the pad collector without creating an instance,
 * into the Java-side map under one key.
 */
package com.elrilor.ui

import com.elrilor.collector.TouchKinematicsPadCollector

// Touch Kinematics Calibration
internal class TouchKinematicsStep(
    private val javaDeepMap: MutableMap<String, Any?>
) : () -> Unit {
    override fun invoke() {
        javaDeepMap["touch_kinematics_calibration"] = TouchKinematicsPadCollector.exportKinematicsData()
    }
}
