/*
 * Describes one check with optional java and native instructions; every field has a default.
 */
package com.elrilor.model

data class Question(
    val key: String = "",
    val category: String = "",
    val description: String = "",
    val java: Instruction? = null,
    val native: Instruction? = null,
    val error_policy: Map<String, String>? = null,
    val platforms: List<String>? = null,
    val enabled: Boolean = true,
    val block: String? = null,
    val priority: Int = 3
) {
    /**
     * Yields "N/A" when no java instruction is set, so this is never null.
     */
    val source_java: String get() = java?.method ?: "N/A"
    /**
     * Same "N/A" fallback for the native instruction.
     */
    val source_native: String get() = native?.method ?: "N/A"
}
