/*
 * Probes two DRM schemes through MediaDrm and reports, for each scheme, the property strings the
 * device exposes. For the first scheme it also reports a hex device ID. Each scheme runs in its
 * own try block, so a failure in one leaves the other's result intact. For each scheme, the
 * returned map holds a property map, a NOT_SUPPORTED marker string, or an error message under a
 * separate key.
 */
package com.elrilor.collector

import android.media.MediaDrm
import java.util.UUID

class MediaDrmSiliconSecurityCollector {

    fun collect(): Map<String, Any?> {
        val data = mutableMapOf<String, Any>()
        
        // Widevine scheme
        val widevineUUID = UUID(-1301668207276963122L, -6645017420763422227L)
        try {
            // A session is opened only when the scheme is reported as supported; otherwise a
            // marker string is stored under the same key instead of a map.
            if (MediaDrm.isCryptoSchemeSupported(widevineUUID)) {
                val mediaDrm = MediaDrm(widevineUUID)
                val wMap = mutableMapOf<String, Any>()
                
                // List properties requested
                val props = listOf(
                    "vendor",
                    "version",
                    "description",
                    "algorithms",
                    "securityLevel",
                    "systemId",
                    "hdcpLevel",
                    "maxHdcpLevel",
                    "usageReportingSupport",
                    "appId"
                )
                // Each property is read in its own try, and null or blank values are dropped, so
                // the map holds only properties that returned text and can end up empty.
                for (p in props) {
                    try {
                        val v = mediaDrm.getPropertyString(p)
                        if (!v.isNullOrBlank()) {
                            wMap[p] = v
                        }
                    } catch (e: Throwable) {
                        // Ignore properties that are not supported by the device
                    }
                }
                
                // Device unique id as a hex string
                try {
                    val devId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                    if (devId != null && devId.isNotEmpty()) {
                        // Each byte becomes two lowercase hex digits, negative bytes included;
                        // e.g. bytes 0x0A and 0xFF give "0aff".
                        val hexId = devId.joinToString("") { "%02x".format(it) }
                        wMap["device_unique_id_hex"] = hexId
                    }
                } catch (e: Throwable) {
                    // Ignore property if not permitted or not supported
                }
                
                data["widevine_hardware_drm"] = wMap
                
                // Released only after every property read is done; the object is not used after
                // this point.
                mediaDrm.release()
            } else {
                data["widevine_hardware_drm"] = "WIDEVINE_NOT_SUPPORTED"
            }
        } catch (t: Throwable) {
            // A throw from the support check or the constructor lands here, and then no
            // widevine_hardware_drm key is stored.
            data["widevine_error"] = t.message ?: "Failed"
        }
        
        // ClearKey scheme
        val clearkeyUUID = UUID(-2129748144642739255L, 8654423357094679310L)
        try {
            if (MediaDrm.isCryptoSchemeSupported(clearkeyUUID)) {
                val mediaDrm = MediaDrm(clearkeyUUID)
                val cMap = mutableMapOf<String, Any>()
                // ClearKey reads a shorter property list and no device ID, with the same blank
                // filtering as the first scheme.
                val props = listOf("vendor", "version", "description")
                for (p in props) {
                    try {
                        val v = mediaDrm.getPropertyString(p)
                        if (!v.isNullOrBlank()) {
                            cMap[p] = v
                        }
                    } catch (e: Throwable) {}
                }
                data["clearkey_hardware_drm"] = cMap
                
                mediaDrm.release()
            } else {
                data["clearkey_hardware_drm"] = "CLEARKEY_NOT_SUPPORTED"
            }
        } catch (t: Throwable) {
            data["clearkey_error"] = t.message ?: "Failed"
        }
        
        return data
    }
}
