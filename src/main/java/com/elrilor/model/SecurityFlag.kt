/*
 * Immutable record of one flagged check with its detected value and its expected value.
 */
package com.elrilor.model

/**
 * value_detected is typed Any?, so it can hold any type or null.
 */
data class SecurityFlag(
    val trap_name: String,
    val severity: String,
    val description: String,
    val value_detected: Any?,
    val safe_expected: String
)
