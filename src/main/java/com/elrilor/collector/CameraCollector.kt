/*
 * Reads the system CameraManager's camera list and turns it into FieldResult entries: a camera
 * count, then one list holding a property map for each camera. Each camera is read in its own try,
 * so a camera that fails becomes an entry with only its id and an error message, and the others
 * are still reported. If the service lookup or the ID listing fails, both entries are skipped. A
 * single cameras result is returned instead, with PERMISSION_DENIED for a SecurityException and
 * ERROR for anything else.
 */
package com.elrilor.collector

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class CameraCollector(private val context: Context) {

    /**
     * Returns either two results, camera_count followed by cameras with OK, or one failed cameras
     * result. The per-camera catch absorbs failures inside the loop, so the outer handlers are
     * reached only through the service lookup or the ID listing.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()
        try {
            // The hard cast throws if the service is missing, and that lands in the generic ERROR
            // branch rather than returning early.
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraIds = cm.cameraIdList
            results.add(FieldResult("camera_count", cameraIds.size, FieldStatus.OK, "CameraManager.getCameraIdList()"))

            val cameras = mutableListOf<Map<String, Any?>>()
            for (id in cameraIds) {
                try {
                    val chars = cm.getCameraCharacteristics(id)
                    val cam = mutableMapOf<String, Any?>("id" to id)
                    // An unrecognised facing value falls through as the raw Integer, or as null
                    // when the key is absent, so readers may find a string, a number or null under
                    // this key.
                    cam["facing"] = when (val facing = chars.get(CameraCharacteristics.LENS_FACING)) {
                        CameraCharacteristics.LENS_FACING_BACK -> "BACK"
                        CameraCharacteristics.LENS_FACING_FRONT -> "FRONT"
                        CameraCharacteristics.LENS_FACING_EXTERNAL -> "EXTERNAL"
                        else -> facing
                    }
                    cam["sensor_orientation"] = chars.get(CameraCharacteristics.SENSOR_ORIENTATION)
                    cam["flash_available"] = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                    cam["focal_lengths_mm"] = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.toList()
                    cam["max_digital_zoom"] = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                    cam["min_focus_distance"] = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
                    val level = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    // Only four levels are named here; any other value, including the EXTERNAL
                    // level, is stored as its raw Integer.
                    cam["hardware_level"] = when (level) {
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
                        else -> level
                    }
                    val physicalSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    cam["sensor_physical_width_mm"] = physicalSize?.width
                    cam["sensor_physical_height_mm"] = physicalSize?.height
                    val activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    cam["sensor_active_array_width"] = activeArray?.width()
                    cam["sensor_active_array_height"] = activeArray?.height()
                    val aeRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    cam["ae_compensation_min"] = aeRange?.lower
                    cam["ae_compensation_max"] = aeRange?.upper
                    // physicalCameraIds exists only from API 28, so on older devices the key is
                    // left out of the map rather than set to null. On newer devices an empty list
                    // is still stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        cam["physical_camera_ids"] = chars.physicalCameraIds.toList()
                    }
                    cam["available_apertures"] = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList()
                    cam["optical_stabilization_modes"] = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.toList()
                    cameras.add(cam)
                } catch (e: Exception) {
                    // Error entries hold only id and error, so readers must check for the error
                    // key before expecting any property keys.
                    cameras.add(mapOf("id" to id, "error" to (e.message ?: "unknown")))
                }
            }
            results.add(FieldResult("cameras", cameras, FieldStatus.OK, "CameraManager + CameraCharacteristics"))
        } catch (e: SecurityException) {
            results.add(FieldResult("cameras", null, FieldStatus.PERMISSION_DENIED, "CameraManager", "Requires CAMERA permission"))
        } catch (e: Exception) {
            results.add(FieldResult("cameras", null, FieldStatus.ERROR, "CameraManager", e.message ?: ""))
        }
        return results
    }
}
