/*
 * Line callback that puts in the shared ref the trimmed value of the first line whose part before
 * delim matches key, ignoring case.
 */
package com.elrilor.engine

import kotlin.jvm.internal.Ref

internal class KeyValueLineFinder(
    private val found: Ref.ObjectRef<String?>,
    private val delim: String,
    private val key: String
) : (String) -> Unit {
    override fun invoke(line: String) {
        if (found.element == null && line.contains(delim)) {
            // Limit 2 keeps later delimiters in the value, so "a: b: c" with ":" gives "b: c".
            val parts = line.split(delim, limit = 2)
            if (parts[0].trim().equals(key, ignoreCase = true)) {
                found.element = parts.getOrNull(1)?.trim()
            }
        }
    }
}
