package com.elrilor.collector

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

/**
 * Gathers the visible cells into a map. Every failure is recorded as a status or error entry, so
 * callers never see an exception.
 */
class CellularTowersAndSignalsCollector(private val context: Context) {

    fun collect(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm == null) {
                map["status"] = "TELEPHONY_UNAVAILABLE"
                return map
            }

            // getAllCellInfo can be refused for lack of permission. A SecurityException and any
            // other throwable both become null here. That null is then reported exactly like
            // having no cells, so a missing permission cannot be told apart from having no SIM.
            val cells: List<CellInfo>? = try {
                tm.allCellInfo
            } catch (e: SecurityException) {
                null
            } catch (e: Throwable) {
                null
            }

            // Null and empty lists both give cells_count 0 plus a status. In that case cell_towers
            // is never written.
            if (cells.isNullOrEmpty()) {
                map["cells_count"] = 0
                map["status"] = "NO_CELL_INFO_OR_NO_SIM"
                return map
            }

            map["cells_count"] = cells.size
            val cellList = mutableListOf<Map<String, Any?>>()
            for (cell in cells) {
                val cMap = mutableMapOf<String, Any?>()
                cMap["is_registered"] = cell.isRegistered
                // cellConnectionStatus only exists from P. If reading it fails, connection_status
                // is left out rather than set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        val status = when (cell.cellConnectionStatus) {
                            android.telephony.CellInfo.CONNECTION_NONE -> "NONE"
                            android.telephony.CellInfo.CONNECTION_PRIMARY_SERVING -> "PRIMARY_SERVING"
                            android.telephony.CellInfo.CONNECTION_SECONDARY_SERVING -> "SECONDARY_SERVING"
                            else -> "UNKNOWN"
                        }
                        cMap["connection_status"] = status
                    } catch (e: Throwable) {
                    }
                }

                when (cell) {
                    is CellInfoLte -> {
                        cMap["type"] = "LTE"
                        val id = cell.cellIdentity
                        cMap["ci"] = id.ci // Cell Identity
                        cMap["pci"] = id.pci // Physical Cell Id
                        cMap["tac"] = id.tac // Tracking Area Code
                        cMap["earfcn"] = id.earfcn // Absolute RF Channel Number
                        // Version-gated fields are absent from the map on older releases, not
                        // stored as null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cMap["bandwidth"] = id.bandwidth // Bandwidth in kHz
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cMap["mcc"] = id.mccString
                            cMap["mnc"] = id.mncString
                        }
                        val sig = cell.cellSignalStrength
                        cMap["dbm"] = sig.dbm // Cell signal strength in dBm
                        cMap["level"] = sig.level // Signal level as an int from 0 to 4
                        cMap["asu_level"] = sig.asuLevel // "asu" refers to the arbitrary strength unit
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cMap["rsrp"] = sig.rsrp // Reference Signal Received Power
                            cMap["rsrq"] = sig.rsrq // Reference Signal Received Quality
                            cMap["rssnr"] = sig.rssnr // Reference Signal Signal to Noise Ratio
                            cMap["cqi"] = sig.cqi // Channel Quality Indicator
                            cMap["timing_advance"] = sig.timingAdvance // Timing Advance
                        }
                    }
                    is CellInfoWcdma -> {
                        cMap["type"] = "WCDMA"
                        val id = cell.cellIdentity
                        cMap["cid"] = id.cid
                        cMap["lac"] = id.lac
                        cMap["psc"] = id.psc // Primary Scrambling Code
                        cMap["uarfcn"] = id.uarfcn // UMTS Absolute RF Channel Number
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cMap["mcc"] = id.mccString
                            cMap["mnc"] = id.mncString
                        }
                        val sig = cell.cellSignalStrength
                        cMap["dbm"] = sig.dbm
                        cMap["level"] = sig.level
                        cMap["asu_level"] = sig.asuLevel
                    }
                    is CellInfoGsm -> {
                        cMap["type"] = "GSM"
                        val id = cell.cellIdentity
                        cMap["cid"] = id.cid
                        cMap["lac"] = id.lac
                        cMap["bsic"] = id.bsic // Base Station Identity Code
                        cMap["arfcn"] = id.arfcn // Absolute RF Channel Number
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cMap["mcc"] = id.mccString
                            cMap["mnc"] = id.mncString
                        }
                        val sig = cell.cellSignalStrength
                        cMap["dbm"] = sig.dbm
                        cMap["level"] = sig.level
                        cMap["asu_level"] = sig.asuLevel
                    }
                    else -> {
                        // The NR cell is matched by its simple class name and read through
                        // reflection, so no NR types are referenced directly. Below Q, such a cell
                        // falls through to the generic branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell.javaClass.simpleName == "CellInfoNr") {
                            cMap["type"] = "NR_5G"
                            // NR cell details are read through reflection
                            try {
                                // If any reflective lookup throws, fields written before it stay
                                // in cMap and the rest are missing. The type stays "NR_5G" even
                                // when no details were read.
                                val infoNrClass = cell.javaClass
                                val getCellIdentity = infoNrClass.getMethod("getCellIdentity")
                                val cellIdentityNr = getCellIdentity.invoke(cell)
                                if (cellIdentityNr != null) {
                                    val identityClass = cellIdentityNr.javaClass
                                    cMap["nci"] = identityClass.getMethod("getNci").invoke(cellIdentityNr)
                                    cMap["pci"] = identityClass.getMethod("getPci").invoke(cellIdentityNr)
                                    cMap["tac"] = identityClass.getMethod("getTac").invoke(cellIdentityNr)
                                    cMap["nrarfcn"] = identityClass.getMethod("getNrarfcn").invoke(cellIdentityNr)
                                    cMap["mcc"] = identityClass.getMethod("getMccString").invoke(cellIdentityNr)
                                    cMap["mnc"] = identityClass.getMethod("getMncString").invoke(cellIdentityNr)
                                }
                                
                                val getStrength = infoNrClass.getMethod("getCellSignalStrength")
                                val cellSignalNr = getStrength.invoke(cell)
                                if (cellSignalNr != null) {
                                    val strengthClass = cellSignalNr.javaClass
                                    cMap["dbm"] = strengthClass.getMethod("getDbm").invoke(cellSignalNr)
                                    cMap["level"] = strengthClass.getMethod("getLevel").invoke(cellSignalNr)
                                    cMap["asu_level"] = strengthClass.getMethod("getAsuLevel").invoke(cellSignalNr)
                                }
                            } catch (e: Throwable) {
                                // silently omit details if method invocation fails
                            }
                        } else {
                            // Any other cell type is recorded only by its simple class name, with
                            // no identity or signal fields.
                            cMap["type"] = cell.javaClass.simpleName
                        }
                    }
                }
                // Each cell's map is added even when only some of its fields were filled.
                cellList.add(cMap)
            }
            map["cell_towers"] = cellList
        } catch (e: Throwable) {
            // Entries written before the failure remain. For example, cells_count can be present
            // while cell_towers is missing.
            map["error"] = e.message ?: "Failed to collect cell towers info"
        }
        return map
    }
}
