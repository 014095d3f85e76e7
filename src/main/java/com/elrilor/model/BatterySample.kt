/*
 * Holds one battery reading: a timestamp, current, capacity percentage and charge counter.
 */
package com.elrilor.model

data class BatterySample(
    val timestamp_ms: Long,
    val current_now_ua: Long,
    val capacity_pct: Int,
    val charge_counter_uah: Long
)
