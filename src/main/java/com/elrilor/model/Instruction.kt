/*
 * Describes one call by method name; params, transform, minimum SDK and required permission are
 * optional and default to null.
 */
package com.elrilor.model

data class Instruction(
    val method: String,
    val params: Map<String, Any?>? = null,
    val transform: String? = null,
    val min_sdk: Int? = null,
    val requires_permission: String? = null
)
