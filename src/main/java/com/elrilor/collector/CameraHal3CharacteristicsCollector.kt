/*
 * Builds one nested map describing every camera the CameraManager lists: top-level count and IDs,
 * then a per-camera detail list that is stored only after the loop finishes. Each camera's
 * characteristics are translated from Camera2 integer constants into readable names where known.
 * Absent size and range values are left out rather than stored as null. Nested catches keep
 * failures local: each API 28 lookup fails silently, a camera that throws becomes an id-plus-error
 * entry, and a failure outside the loop records an error key beside any top-level keys already
 * written.
 */
package com.elrilor.collector

import android.content.Context
import android.os.Build

/**
 * Collects CameraCharacteristics for all camera IDs available on the device.
 *
 * Reports lens facing, hardware level, sensor and pixel array sizes, focal lengths,
 * color filter arrangement, ISO and exposure ranges, lens distortion and physical
 * camera IDs (API 28+), and request capabilities.
 */
class CameraHal3CharacteristicsCollector(private val context: Context) {

    /**
     * Camera failures never escape, because every level catches Throwable. Callers tell the
     * outcomes apart by keys: status for a missing service, error for a top-level failure, and a
     * per-entry error for a single camera.
     */
    fun collect(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()

        try {
            // The safe cast yields null instead of throwing when the service is absent, which
            // leads to the early CAMERA_SERVICE_UNAVAILABLE return with no other keys set.
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? android.hardware.camera2.CameraManager
            if (cameraManager == null) {
                result["status"] = "CAMERA_SERVICE_UNAVAILABLE"
                return result
            }

            val cameraIds = cameraManager.cameraIdList
            result["total_cameras_reported"] = cameraIds.size
            result["camera_ids"] = cameraIds.toList()

            val camerasDetails = mutableListOf<Map<String, Any?>>()

            for (id in cameraIds) {
                try {
                    val chars = cameraManager.getCameraCharacteristics(id)
                    val cMap = mutableMapOf<String, Any?>()
                    cMap["camera_id"] = id

                    // Lens facing
                    val facingRaw = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    // Unknown and missing facing values both become UNKNOWN, so the raw value is
                    // not kept.
                    cMap["lens_facing"] = when (facingRaw) {
                        android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT -> "FRONT"
                        android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK -> "BACK"
                        android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL -> "EXTERNAL"
                        else -> "UNKNOWN"
                    }

                    // Hardware support level
                    val levelRaw = chars.get(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                    cMap["hardware_level"] = when (levelRaw) {
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
                        // EXTERNAL is named here as a fifth level; any other value, including a
                        // missing key, reports UNKNOWN.
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
                        else -> "UNKNOWN"
                    }

                    // Physical sensor size
                    val sensorSize = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    // Size keys are written only when the value is present, so a missing
                    // characteristic shows up as an absent key rather than a null.
                    if (sensorSize != null) {
                        cMap["sensor_physical_width_mm"] = sensorSize.width
                        cMap["sensor_physical_height_mm"] = sensorSize.height
                    }

                    // Pixel array size
                    val pixelSize = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                    if (pixelSize != null) {
                        cMap["pixel_array_width"] = pixelSize.width
                        cMap["pixel_array_height"] = pixelSize.height
                    }

                    // Active array rect
                    val activeArray = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    if (activeArray != null) {
                        // Stored as one comma-joined left,top,right,bottom string, for example
                        // 0,0,4032,3024 for a rect at the origin, rather than as separate width
                        // and height like the pixel array.
                        cMap["active_array_rect"] = "${activeArray.left},${activeArray.top},${activeArray.right},${activeArray.bottom}"
                    }

                    // Available focal length(s)
                    val focalLengths = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    if (focalLengths != null) {
                        cMap["available_focal_lengths_mm"] = focalLengths.toList()
                    }

                    // Sensor format/CFA
                    val cfa = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
                    cMap["color_filter_arrangement"] = when (cfa) {
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB -> "RGGB"
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG -> "GRBG"
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG -> "GBRG"
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGB -> "RGB"
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO -> "MONO"
                        android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR -> "NIR"
                        else -> cfa?.toString() ?: "UNKNOWN"
                    }

                    // Sensitivity (ISO) Range
                    val isoRange = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                    if (isoRange != null) {
                        cMap["iso_range_min"] = isoRange.lower
                        cMap["iso_range_max"] = isoRange.upper
                    }

                    // Exposure time range
                    val exposureRange = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
                    if (exposureRange != null) {
                        // The bounds are copied straight from the Range; the _ns suffix records
                        // that Camera2 reports exposure time in nanoseconds.
                        cMap["exposure_time_range_min_ns"] = exposureRange.lower
                        cMap["exposure_time_range_max_ns"] = exposureRange.upper
                    }

                    // Analog ISO limits
                    cMap["max_analog_sensitivity"] = chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY)

                    // Minimum focus distance
                    cMap["minimum_focus_distance"] = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)

                    // Flash availability
                    cMap["flash_available"] = chars.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE)

                    // Max face count
                    cMap["max_face_count"] = chars.get(android.hardware.camera2.CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT)

                    // API 28+ properties
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Each API 28 lookup has its own catch, so a throw while reading
                        // distortion does not skip the physical IDs; either failure simply leaves
                        // its key out.
                        try {
                            val dist = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_DISTORTION)
                            if (dist != null) {
                                cMap["lens_distortion_coefficients"] = dist.toList()
                            }
                        } catch (ignored: Throwable) {}

                        try {
                            val physicalIds = chars.physicalCameraIds
                            // An empty set is skipped, so the key appears only when there are
                            // physical IDs, unlike CameraCollector, which stores an empty list.
                            if (physicalIds.isNotEmpty()) {
                                cMap["physical_camera_ids"] = physicalIds.toList()
                            }
                        } catch (ignored: Throwable) {}
                    }

                    // Request capabilities
                    val caps = chars.get(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    if (caps != null) {
                        // Each capability code is mapped to a name, and unlisted codes become CAP_
                        // plus the number, so a code of 11 gives CAP_11. The list keeps the same
                        // length and order as the source array.
                        val capNames = caps.map { cap ->
                            when (cap) {
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE -> "BACKWARD_COMPATIBLE"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR -> "MANUAL_SENSOR"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING -> "MANUAL_POST_PROCESSING"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW -> "RAW"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING -> "PRIVATE_REPROCESSING"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS -> "READ_SENSOR_SETTINGS"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE -> "BURST_CAPTURE"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING -> "YUV_REPROCESSING"
                                android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT -> "DEPTH_OUTPUT"
                                else -> "CAP_$cap"
                            }
                        }
                        cMap["request_capabilities"] = capNames
                    }

                    camerasDetails.add(cMap)
                } catch (e: Throwable) {
                    // The entry holds only camera_id and error, and the loop continues with the
                    // next ID.
                    camerasDetails.add(mapOf("camera_id" to id, "error" to (e.message ?: "Failed to inspect camera")))
                }
            }

            // Written once after the loop, so if cameraIdList throws earlier, the result carries
            // only the error key and no details list.
            result["camera_characteristics_details"] = camerasDetails

        } catch (e: Throwable) {
            result["error"] = e.message ?: "Camera characteristics collection failed"
        }

        return result
    }
}
