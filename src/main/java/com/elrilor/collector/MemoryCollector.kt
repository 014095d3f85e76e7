/*
 * Gathers memory figures from three sources: ActivityManager.MemoryInfo, /proc/meminfo and the
 * process Runtime. It returns them as a flat list of FieldResult entries. Each source sits in its
 * own try block, so a failing source adds a single ERROR entry while the others still report.
 * Every successful read goes through collectOk, which sets the status from whether the value is
 * null.
 */
package com.elrilor.collector

import android.app.ActivityManager
import android.content.Context
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus
import java.io.File

class MemoryCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        // ActivityManager.MemoryInfo
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Byte counts are stored raw; the same totalMem also appears in gigabytes a few lines
            // below.
            collectOk(results, "ram_total_bytes", mi.totalMem, "ActivityManager.MemoryInfo.totalMem")
            collectOk(results, "ram_available_bytes", mi.availMem, "ActivityManager.MemoryInfo.availMem")
            collectOk(results, "ram_low_memory_threshold_bytes", mi.threshold, "ActivityManager.MemoryInfo.threshold")
            collectOk(results, "ram_is_low_memory", mi.lowMemory, "ActivityManager.MemoryInfo.lowMemory")
            // Divides bytes by 1024 three times and keeps two decimals, e.g. 8589934592 bytes
            // gives "8.00". This value is a String, unlike the numeric entries around it.
            collectOk(results, "ram_total_gb",
                "%.2f".format(mi.totalMem / 1024.0 / 1024.0 / 1024.0),
                "ActivityManager.MemoryInfo")
        } catch (e: Exception) {
            results.add(FieldResult("memory_activity_manager", null, FieldStatus.ERROR,
                "ActivityManager.MemoryInfo", e.message ?: ""))
        }

        // /proc/meminfo fields
        try {
            // Maps /proc/meminfo labels to output keys; any label missing from this map is skipped
            // without producing an entry.
            val targetFields = mapOf(
                "MemTotal" to "proc_meminfo_total_kb",
                "MemFree" to "proc_meminfo_free_kb",
                "MemAvailable" to "proc_meminfo_available_kb",
                "Buffers" to "proc_meminfo_buffers_kb",
                "Cached" to "proc_meminfo_cached_kb",
                "SwapTotal" to "proc_meminfo_swap_total_kb",
                "SwapFree" to "proc_meminfo_swap_free_kb",
                "VmPeak" to "proc_meminfo_vm_peak_kb",
                "Dirty" to "proc_meminfo_dirty_kb",
                "Shmem" to "proc_meminfo_shmem_kb"
            )
            File("/proc/meminfo").forEachLine { line ->
                val parts = line.split(":")
                // A line such as "MemTotal:    3801432 kB" splits into exactly two parts on the
                // colon; lines with no colon or extra colons are ignored.
                if (parts.size == 2) {
                    val key = parts[0].trim()
                    val outKey = targetFields[key] ?: return@forEachLine
                    // Takes the first word after the colon, so the example gives 3801432, in kB. A
                    // non-numeric first word yields null, which is recorded as UNAVAILABLE. A
                    // label appearing twice adds two entries.
                    val value = parts[1].trim().split(" ")[0].toLongOrNull()
                    collectOk(results, outKey, value, "/proc/meminfo [$key]")
                }
            }
        } catch (e: Exception) {
            results.add(FieldResult("proc_meminfo", null, FieldStatus.ERROR, "/proc/meminfo", e.message ?: ""))
        }

        // Runtime memory
        try {
            val rt = Runtime.getRuntime()
            collectOk(results, "runtime_max_memory_bytes", rt.maxMemory(), "Runtime.getRuntime().maxMemory()")
            collectOk(results, "runtime_total_memory_bytes", rt.totalMemory(), "Runtime.getRuntime().totalMemory()")
            collectOk(results, "runtime_free_memory_bytes", rt.freeMemory(), "Runtime.getRuntime().freeMemory()")
            // Besides the heap limits of this process's runtime, the processor count is recorded
            // here too.
            collectOk(results, "runtime_available_processors", rt.availableProcessors(), "Runtime.getRuntime().availableProcessors()")
        } catch (e: Exception) {
            results.add(FieldResult("runtime_memory", null, FieldStatus.ERROR,
                "Runtime", e.message ?: ""))
        }

        return results
    }

    /**
     * Adds one result per call: OK for a non-null value and UNAVAILABLE for null, with notes left
     * empty unless given. No caller in this class passes notes.
     */
    private fun collectOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String,
                          notes: String = "") {
        results.add(FieldResult(key, value,
            if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE,
            source, notes))
    }
}
