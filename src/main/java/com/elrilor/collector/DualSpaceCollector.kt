package com.elrilor.collector

import android.content.Context

import com.elrilor.engine.JavaInstructionExecutor
import com.elrilor.engine.NativeInstructionExecutor
import com.elrilor.model.LayerEntry
import com.elrilor.model.Question
import com.elrilor.model.QuestionBank

/**
 * DualSpaceCollector — runs every question through the Java and native executors,
 * with progress reporting, and merges in the filesystem collector's results.
 */
class DualSpaceCollector(private val context: Context) {

    /**
     * rawFsMatrix stays empty unless the filesystem collector supplies one.
     */
    data class DualResult(
        val javaMap  : Map<String, LayerEntry>,
        val nativeMap: Map<String, LayerEntry>,
        val errors   : List<String>,
        val rawFsMatrix: Map<String, Any> = emptyMap()
    )

    /**
     * Full dual-space collection.
     *
     * Executor failures are captured as ERROR entries in LayerEntry.
     *
     * @param onProgress called every 100 questions and on the last one with (current, total, key)
     */
    fun collect(
        onProgress: ((current: Int, total: Int, key: String) -> Unit)? = null
    ): DualResult {
        // Messages are capped at 500, but every question still gets entries in both maps.
        val errors  = mutableListOf<String>()
        val qs      = QuestionBank.load(context)
        val total   = qs.size

        val javaExec   = JavaInstructionExecutor(context)
        val nativeExec = NativeInstructionExecutor()

        val javaMap   = mutableMapOf<String, LayerEntry>()
        val nativeMap = mutableMapOf<String, LayerEntry>()

        // Every question yields one Java and one native entry; a repeated key keeps the later
        // question's entry.
        qs.forEachIndexed { idx, q ->
            val cur = idx + 1
            // cur is 1-based, so progress fires at 100, 200, and so on, plus the last question; an
            // empty bank never reports.
            if (cur % 100 == 0 || cur == total) onProgress?.invoke(cur, total, q.key)

            // Java space — catch absolutely everything so a single bad key can't crash the loop
            try {
                val jEntry = javaExec.execute(q)
                javaMap[q.key] = jEntry
                if (jEntry.status == "ERROR" && errors.size < 500) errors += "[Java/${q.key}] ${jEntry.notes}"
            } catch (e: Throwable) {
                val msg = "Executor crash: ${e.message}"
                if (errors.size < 500) errors += "[Java/${q.key}] $msg"
                // A thrown executor is replaced by an ERROR entry so the loop continues and the
                // key is never missing.
                javaMap[q.key] = LayerEntry(
                    key       = q.key,
                    category  = q.category,
                    value     = null,
                    status    = "ERROR",
                    source    = q.source_java,
                    notes     = msg
                )
            }

            // Native space — same safety
            try {
                // Runs even when the Java executor threw for the same question.
                val nEntry = nativeExec.execute(q)
                nativeMap[q.key] = nEntry
                if (nEntry.status == "ERROR" && errors.size < 500) errors += "[Native/${q.key}] ${nEntry.notes}"
            } catch (e: Throwable) {
                val msg = "Executor crash: ${e.message}"
                if (errors.size < 500) errors += "[Native/${q.key}] $msg"
                nativeMap[q.key] = LayerEntry(
                    key       = q.key,
                    category  = q.category,
                    value     = null,
                    status    = "ERROR",
                    source    = q.source_native,
                    notes     = msg
                )
            }
        }

        // Merge the filesystem collector's Java and native entries
        val fs = ExhaustiveFilesystemCollector()
        val dual = fs.collect()

        // Filesystem entries are merged last and overwrite question entries with the same key.
        javaMap += dual.first
        nativeMap += dual.second

        return DualResult(javaMap, nativeMap, errors, fs.rawMatrix)
    }
}
