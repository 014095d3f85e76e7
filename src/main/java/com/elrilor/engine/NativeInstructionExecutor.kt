/*
 * Runs a question's native instruction through NativeCollector and wraps the outcome as a
 * LayerEntry. A question with no instruction gets JAVA_ONLY with source N/A. The value is trimmed
 * only when transform is "trim", and the source reads Native::method(a=1, b=2), or Native::method
 * when params are null or empty.
 */
package com.elrilor.engine

import com.elrilor.jni.NativeCollector
import com.elrilor.model.Instruction
import com.elrilor.model.LayerEntry
import com.elrilor.model.Question

class NativeInstructionExecutor {
    fun execute(q: Question): LayerEntry {
        val inst = q.native
            ?: return LayerEntry(
                q.key, q.category, null, "JAVA_ONLY", "N/A",
                "No Native instruction defined for this question"
            )
        val result = NativeCollector.executeInstruction(inst.method, inst.params)
        return LayerEntry(
            q.key,
            q.category,
            if (inst.transform == "trim") result.value?.trim() else result.value,
            result.status,
            formatSource(inst),
            result.notes
        )
    }

    private fun formatSource(inst: Instruction): String {
        val pStr = inst.params?.entries?.joinToString(", ") { "${it.key}=${it.value}" } ?: ""
        return if (pStr.isNotEmpty()) "Native::${inst.method}($pStr)" else "Native::${inst.method}"
    }
}
