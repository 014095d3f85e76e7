/*
 * Gathers a snapshot of memory and process state from ActivityManager and android.os.Process into
 * a flat map with snake_case keys. collect fills the map in five numbered steps. Running processes
 * become a list of per-process maps plus a count. Any Throwable stops collection at that point,
 * but every key written before it is still returned.
 */
package com.elrilor.collector

import android.app.ActivityManager
import android.content.Context

/**
 * Runtime & Processes.
 *
 * Collects application memory class limits, device memory state,
 * running processes, and the memory state of this process.
 */
class RuntimeProcessesCollector(private val context: Context) {

    fun collect(): Map<String, Any> {
        val results = mutableMapOf<String, Any>()

        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // When the service is missing or is not an ActivityManager, every step is skipped and
            // collect returns an empty map.
            if (am != null) {
                // 1. Memory classes
                results["memory_class_mb"] = am.memoryClass
                results["large_memory_class_mb"] = am.largeMemoryClass
                results["is_low_ram_device"] = am.isLowRamDevice

                // 2. System MemoryInfo
                val memoryInfo = ActivityManager.MemoryInfo()
                // getMemoryInfo fills the supplied MemoryInfo in place, so its fields are read
                // only after this call.
                am.getMemoryInfo(memoryInfo)
                results["avail_mem_bytes"] = memoryInfo.availMem
                results["total_mem_bytes"] = memoryInfo.totalMem
                results["threshold_bytes"] = memoryInfo.threshold
                results["is_low_memory"] = memoryInfo.lowMemory

                // 3. Running Processes
                val runningProcesses = am.runningAppProcesses
                // runningAppProcesses can be null; then neither running_processes_count nor
                // running_processes is written, so a missing list is not reported as zero
                // processes.
                if (runningProcesses != null) {
                    val processList = runningProcesses.map { process ->
                        mapOf(
                            "process_name" to process.processName,
                            "pid" to process.pid,
                            "uid" to process.uid,
                            "importance" to process.importance,
                            "importance_reason_code" to process.importanceReasonCode
                        )
                    }
                    results["running_processes_count"] = processList.size
                    results["running_processes"] = processList
                }

                // 4. Process Memory States
                val myMemoryState = ActivityManager.RunningAppProcessInfo()
                // Fills myMemoryState in place for the calling process; it is not taken from the
                // list built above.
                ActivityManager.getMyMemoryState(myMemoryState)
                results["my_process_importance"] = myMemoryState.importance
                results["my_process_last_trim_level"] = myMemoryState.lastTrimLevel
                
                // 5. Current PID and UID
                results["my_pid"] = android.os.Process.myPid()
                results["my_uid"] = android.os.Process.myUid()
            }
        } catch (e: Throwable) {
            // Do not crash collector
        }

        return results
    }
}
