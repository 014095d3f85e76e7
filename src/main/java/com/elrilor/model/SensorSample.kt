/*
 * Holds one timestamped three-axis reading; per-axis bias and raw values default to null.
 */
package com.elrilor.model

data class SensorSample(
    val timestamp_ns: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val bias_x: Float? = null,
    val bias_y: Float? = null,
    val bias_z: Float? = null,
    val raw_values: List<Float>? = null
)
