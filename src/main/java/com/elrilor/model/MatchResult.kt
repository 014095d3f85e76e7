/*
 * Lists five outcomes of a comparison, including the cases where only one side has a value or
 * neither does.
 */
package com.elrilor.model

enum class MatchResult {
    MATCH, MISMATCH, JAVA_ONLY, NATIVE_ONLY, BOTH_UNAVAILABLE
}
