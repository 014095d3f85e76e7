/*
 * Groups keys into three separate lists: mismatched keys, error keys and permission-denied keys.
 */
package com.elrilor.model

data class BlockDiagnostics(
    val mismatch_keys: List<String>,
    val error_keys: List<String>,
    val permission_denied_keys: List<String>
)
