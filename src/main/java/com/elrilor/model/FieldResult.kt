package com.elrilor.model

data class FieldResult(
    val key: String,
    val java_value: Any?,
    val java_status: FieldStatus,
    val source_java: String,
    val native_value: Any?,
    val native_status: FieldStatus,
    val source_native: String,
    val match: MatchResult,
    val notes: String = ""
) {
    // Prefer the Java-side reading, fall back to the native one
    val value: Any? get() = java_value ?: native_value
    /**
     * Status follows the side that supplied value. A null java_value reports native_status,
     * whatever java_status holds.
     */
    val status: FieldStatus get() = if (java_value != null) java_status else native_status
    /**
     * Source is chosen separately from value: an empty source_java falls back to source_native.
     */
    val source: String get() = if (source_java.isEmpty()) source_native else source_java
    
    // Java-only result: the native side is marked unavailable
    constructor(key: String, value: Any?, status: FieldStatus, source: String, notes: String = "") : 
        this(key, value, status, source, null, FieldStatus.UNAVAILABLE, "N/A", 
             if (value != null) MatchResult.JAVA_ONLY else MatchResult.BOTH_UNAVAILABLE, notes)
}
