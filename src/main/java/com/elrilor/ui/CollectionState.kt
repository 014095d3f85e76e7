/*
 * Holds an immutable snapshot of collection progress, completion, summary text, upload status and
 * an optional error.
 */
package com.elrilor.ui

data class CollectionState(
    val isCollecting: Boolean = false,
    val currentStep: String = "",
    val progress: Int = 0,
    val totalSteps: Int = 4,
    val isComplete: Boolean = false,
    val summaryText: String = "",
    val uploadStatus: String = "",
    val error: String? = null
)
