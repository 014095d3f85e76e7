/*
 * Holds one barometer reading as a Long timestamp and a Float pressure value.
 */
package com.elrilor.model

data class BarometerSample(
    val timestamp_ns: Long,
    val pressure_hpa: Float
)
