/*
 * Gathers storage facts as a list of FieldResult entries in a fixed order: StatFs sizes for the
 * data, cache and files directories, then the external storage state and sizes, the per-volume
 * external files directories, the main storage paths and, on API 30 and up, the volume list. Every
 * entry is appended through collectOk or collectStatFs to the one list passed in. In the guarded
 * sections, a failure adds an error entry or an unavailable entry, and collection then continues.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager

import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

import java.io.File

class StorageCollector(private val context: Context) {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        // ── Internal storage ───────────────────────────────────────────────────
        val dataDir = Environment.getDataDirectory()
        collectStatFs(results, "storage_data", dataDir, "Environment.getDataDirectory()")

        val cacheDir = context.cacheDir
        collectStatFs(results, "storage_cache", cacheDir, "Context.getCacheDir()")

        val filesDir = context.filesDir
        collectStatFs(results, "storage_files", filesDir, "Context.getFilesDir()")

        // ── External storage ───────────────────────────────────────────────────
        val extState = Environment.getExternalStorageState()
        collectOk(results, "external_storage_state", extState, "Environment.getExternalStorageState()")

        // External sizes are read only when the state is exactly MEDIA_MOUNTED, so a read-only
        // mount gets no size fields.
        if (extState == Environment.MEDIA_MOUNTED) {
            val extDir = Environment.getExternalStorageDirectory()
            collectStatFs(results, "storage_external", extDir, "Environment.getExternalStorageDirectory()")
        }

        // ── External files dirs ────────────────────────────────────────────────
        try {
            val externalDirs = context.getExternalFilesDirs(null)
            collectOk(results, "external_dirs_count", externalDirs.size, "Context.getExternalFilesDirs()")
            // getExternalFilesDirs can return null entries for unavailable volumes. These are
            // written as the text "null" for both path and state and keep their index.
            val dirStates = externalDirs.mapIndexed { i, dir ->
                mapOf(
                    "index" to i,
                    "path" to (dir?.absolutePath ?: "null"),
                    "state" to (if (dir != null) Environment.getExternalStorageState(dir) else "null")
                )
            }
            collectOk(results, "external_dirs", dirStates, "Context.getExternalFilesDirs()")
        } catch (e: Exception) {
            // If the call itself fails, no count is written. If the mapping step fails, the count
            // already added stays, and this single ERROR entry takes the list key.
            results.add(FieldResult("external_dirs", null, FieldStatus.ERROR, "getExternalFilesDirs", e.message ?: ""))
        }

        // ── Storage paths ──────────────────────────────────────────────────────
        collectOk(
            results, "internal_storage_path",
            Environment.getDataDirectory().absolutePath,
            "Environment.getDataDirectory().absolutePath"
        )
        // Unlike the blocks around them, these two path reads are not inside a try, so an
        // exception here ends collect() without returning a list.
        collectOk(
            results, "external_storage_path",
            Environment.getExternalStorageDirectory().absolutePath,
            "Environment.getExternalStorageDirectory().absolutePath"
        )

        // ── StorageManager volumes (API 30+) ───────────────────────────────────
        // Collects uuid, description, state and flags of each storage volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Stays null if the service is missing or any call throws, and collectOk then records
            // the key as UNAVAILABLE.
            var volumeNames: List<Map<String, Any?>>? = null
            try {
                val sm = context.getSystemService(StorageManager::class.java)
                volumeNames = sm?.storageVolumes?.map { vol ->
                    mapOf(
                        "uuid" to vol.uuid,
                        "description" to vol.getDescription(context),
                        "state" to vol.state,
                        "isPrimary" to vol.isPrimary,
                        "isRemovable" to vol.isRemovable
                    )
                }
            } catch (e: Exception) {
                // Fall back to null
            }
            collectOk(results, "storage_manager_volumeNames", volumeNames, "StorageManager.getStorageVolumes()")
        }

        return results
    }

    /**
     * Status depends only on nullness: any non-null value, including 0, an empty string or an
     * empty list, is OK, and null is UNAVAILABLE.
     */
    private fun collectOk(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }

    /**
     * Emits five keys built from the label; for example, storage_data yields
     * storage_data_total_bytes through storage_data_block_count. If StatFs fails on the path, a
     * single <label>_statfs ERROR entry is added instead. If a later getter throws, the keys
     * already added stay.
     */
    private fun collectStatFs(results: MutableList<FieldResult>, label: String, dir: File, source: String) {
        try {
            val stat = StatFs(dir.absolutePath)
            collectOk(results, "${label}_total_bytes", stat.totalBytes, "$source StatFs.totalBytes")
            collectOk(results, "${label}_free_bytes", stat.freeBytes, "$source StatFs.freeBytes")
            collectOk(results, "${label}_available_bytes", stat.availableBytes, "$source StatFs.availableBytes")
            collectOk(results, "${label}_block_size_bytes", stat.blockSizeLong, "$source StatFs.blockSizeLong")
            collectOk(results, "${label}_block_count", stat.blockCountLong, "$source StatFs.blockCountLong")
        } catch (e: Exception) {
            results.add(FieldResult("${label}_statfs", null, FieldStatus.ERROR, source, e.message ?: ""))
        }
    }
}
