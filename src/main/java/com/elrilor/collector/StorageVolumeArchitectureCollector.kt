/*
 * Builds a map in four independent sections: the storage volumes, StorageStatsManager totals for
 * the default volume, system RAM figures from ActivityManager, and the current JVM heap sizes.
 * Each of the first three sections sits in its own try. A failure there drops or replaces only
 * that section's keys, and the later sections still run. The heap section is read last, outside
 * any try.
 */
package com.elrilor.collector

import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.storage.StorageManager

class StorageVolumeArchitectureCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        // 1. Enumeration of Mounted Storage Volumes (UUID, Description, State)
        try {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (sm != null) {
                val volList = mutableListOf<Map<String, Any?>>()
                val volumes = sm.storageVolumes
                // Each volume becomes its own mutable map, so the key sets can differ between
                // volumes when the API-30 fields fail.
                volumes.forEach { vol ->
                    val vMap = mutableMapOf<String, Any?>()
                    vMap["uuid"] = vol.uuid
                    vMap["description"] = vol.getDescription(context)
                    vMap["state"] = vol.state
                    vMap["is_primary"] = vol.isPrimary
                    vMap["is_removable"] = vol.isRemovable
                    vMap["is_emulated"] = vol.isEmulated

                    // API >= R (30) supports directory property and mediaStoreVolumeName
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The directory is written before the media store name, so if the second
                        // read throws, the directory stays and only that key is missing.
                        try {
                            val dir = vol.directory
                            vMap["directory"] = dir?.absolutePath
                            vMap["media_store_volume_name"] = vol.mediaStoreVolumeName
                        } catch (t: Throwable) {
                            // Directory details are optional
                        }
                    }
                    volList.add(vMap)
                }
                result["storage_volumes_catalog"] = volList
                result["total_storage_volumes"] = volList.size
            }
        } catch (t: Throwable) {
            // On failure the catalog and count keys are absent and only this error text is
            // present; any volumes already listed are discarded.
            result["storage_volumes_error"] = t.message ?: "Failed to query StorageManager"
        }

        // 2. Direct Storage Statistics via StorageStatsManager
        try {
            val ssm = context.getSystemService(Context.STORAGE_STATS_SERVICE) as? StorageStatsManager
            if (ssm != null) {
                val statsMap = mutableMapOf<String, Any?>()
                // If the total read throws, the map stays empty. If only the free read throws, the
                // total is kept. Either way, storage_stats is still written.
                try {
                    statsMap["total_bytes_default_uuid"] = ssm.getTotalBytes(StorageManager.UUID_DEFAULT)
                    statsMap["free_bytes_default_uuid"] = ssm.getFreeBytes(StorageManager.UUID_DEFAULT)
                } catch (t: Throwable) {
                    // Keep whatever was collected before the failure
                }
                result["storage_stats"] = statsMap
            }
        } catch (t: Throwable) {
            // Safe catch
        }

        // 3. Physical Memory Boundaries (RAM, LowMemoryKiller Thresholds, Actual Available RAM)
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val memInfo = ActivityManager.MemoryInfo()
                // getMemoryInfo fills the object passed in, so it must run before the fields below
                // are read. Here, threshold is the availMem level that the system treats as low
                // memory.
                am.getMemoryInfo(memInfo)

                val ramMap = mutableMapOf<String, Any?>()
                ramMap["total_mem_bytes"] = memInfo.totalMem
                ramMap["avail_mem_bytes"] = memInfo.availMem
                ramMap["threshold_lmk_bytes"] = memInfo.threshold
                ramMap["is_low_memory"] = memInfo.lowMemory

                result["physical_ram_and_lmk_thresholds"] = ramMap
            }
        } catch (t: Throwable) {
            result["ram_error"] = t.message ?: "Failed to query ActivityManager"
        }

        // 4. Heap Geometry (JVM memory boundaries)
        val runtime = Runtime.getRuntime()
        // maxMemory is the heap limit, totalMemory is the heap currently reserved and freeMemory
        // is the unused part of that reservation, so used heap is total minus free. For example,
        // 64 MiB total with 16 MiB free means 48 MiB in use.
        val heapMap = mutableMapOf<String, Any?>()
        heapMap["max_memory_bytes"] = runtime.maxMemory()
        heapMap["total_memory_bytes"] = runtime.totalMemory()
        heapMap["free_memory_bytes"] = runtime.freeMemory()
        result["jvm_heap_geometry"] = heapMap

        return result
    }
}
