/*
 * Immutable value that pairs a timestamp with four rotation components, x, y, z and w.
 */
package com.elrilor.model

data class RotationSample(
    val timestamp_ns: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val w: Float
)
