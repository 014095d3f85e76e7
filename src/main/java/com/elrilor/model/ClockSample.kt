/*
 * Holds one clock reading: raw monotonic, realtime and boottime nanosecond values plus a
 * raw-versus-realtime delta.
 */
package com.elrilor.model

data class ClockSample(
    val timestamp_ms: Long,
    val monotonic_raw_ns: Long,
    val realtime_ns: Long,
    val boottime_ns: Long,
    val delta_raw_vs_realtime_ns: Long
)
