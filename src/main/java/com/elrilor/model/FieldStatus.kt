/*
 * Outcome codes for each side of a FieldResult; its Java-only constructor sets UNAVAILABLE for the
 * native side.
 */
package com.elrilor.model

enum class FieldStatus {
    OK,
    PERMISSION_DENIED,
    UNSUPPORTED,
    UNAVAILABLE,
    HIDDEN,
    ERROR
}
