/*
 * Reads a fixed set of Linux proc and sysfs files, plus one build constant, and turns each reading
 * into a FieldResult added to one list that collect returns. collect does the proc reads inline,
 * then passes the same list to collectThermal, collectNetStats and collectCpu, which append their
 * own entries. Most readings go through ok, which marks a value OK when read and UNAVAILABLE when
 * null. Some blocks add an ERROR entry when an exception escapes, others swallow it and add
 * nothing, and entries keep the order the reads run.
 */
package com.elrilor.collector

import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus
import java.io.File

class ProcFsCollector {

    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        ok(results, "proc_self_status",    readFile("/proc/self/status"),    "/proc/self/status")
        // Arguments in cmdline are separated by NUL bytes
        val cmdline = readFile("/proc/self/cmdline")?.replace('\u0000', ' ')?.trim()
        // The trim removes the trailing space left by the final NUL, so "app\0--x\0" becomes "app
        // --x".
        ok(results, "proc_self_cmdline",   cmdline,                          "/proc/self/cmdline")
        ok(results, "proc_self_cgroup",    readFile("/proc/self/cgroup"),   "/proc/self/cgroup")
        ok(results, "proc_self_oom_score", readFile("/proc/self/oom_score"), "/proc/self/oom_score")
        ok(results, "proc_self_oom_score_adj", readFile("/proc/self/oom_score_adj"), "/proc/self/oom_score_adj")

        try {
            // readLines already returns null on failure, so an unreadable maps file adds no
            // entries; the catch only covers errors raised while parsing the lines.
            readLines("/proc/self/maps")?.let { lines ->
                ok(results, "proc_self_maps_line_count", lines.size, "/proc/self/maps")
                val libs = lines
                    .filter { it.contains(".so") }
                    .mapNotNull {
                        // The mapped path is taken as the last whitespace-separated column; lines
                        // whose last column is not a library name are dropped by mapNotNull.
                        val parts = it.trim().split(Regex("\\s+"))
                        // Accepts both plain names ending in .so and versioned ones such as
                        // libfoo.so.1; distinct then merges the several segments one library is
                        // mapped in, and sorting gives a stable order.
                        parts.lastOrNull()?.takeIf { p -> p.endsWith(".so") || p.contains(".so.") }
                    }
                    .distinct()
                    .sorted()
                ok(results, "proc_self_loaded_libraries",        libs,       "/proc/self/maps [.so entries]")
                ok(results, "proc_self_loaded_libraries_count",  libs.size,  "/proc/self/maps [.so count]")
            }
        } catch (e: Exception) {
            results.add(FieldResult("proc_self_maps", null, FieldStatus.ERROR, "/proc/self/maps", e.message ?: ""))
        }

        ok(results, "proc_version", readFile("/proc/version"), "/proc/version")
        try {
            // Keeps only the first number, so "12345.67 98765.43" gives 12345.67; text that does
            // not parse yields null and an UNAVAILABLE entry.
            val uptimeStr = readFile("/proc/uptime")?.split(" ")?.firstOrNull()?.toDoubleOrNull()
            ok(results, "proc_uptime_seconds", uptimeStr, "/proc/uptime")
        } catch (_: Exception) {}

        ok(results, "proc_loadavg", readFile("/proc/loadavg"), "/proc/loadavg")

        try {
            // The first line is a column header, so a file holding only the header produces no
            // entry at all.
            readLines("/proc/net/arp")?.takeIf { it.size > 1 }?.let { lines ->
                val arpEntries = lines.drop(1).map { line ->
                    val p = line.trim().split(Regex("\\s+"))
                    // Columns are read by position, and a short line gives empty strings instead
                    // of failing.
                    mapOf("ip" to (p.getOrNull(0) ?: ""), "hw_type" to (p.getOrNull(1) ?: ""),
                          "flags" to (p.getOrNull(2) ?: ""), "mac" to (p.getOrNull(3) ?: ""),
                          "mask" to (p.getOrNull(4) ?: ""), "device" to (p.getOrNull(5) ?: ""))
                }
                ok(results, "proc_net_arp", arpEntries, "/proc/net/arp")
            }
        } catch (e: Exception) {
            results.add(FieldResult("proc_net_arp", null, FieldStatus.ERROR, "/proc/net/arp", e.message ?: ""))
        }

        ok(results, "proc_net_if_inet6", readFile("/proc/net/if_inet6"), "/proc/net/if_inet6")
        try {
            // Two header lines are skipped before the per-interface rows.
            readLines("/proc/net/dev")?.let { lines ->
                val ifaces = lines.drop(2).map { line ->
                    val p = line.trim().split(Regex("\\s+"))
                    // The name column loses its trailing colon, so "wlan0:" becomes "wlan0";
                    // positions 9 and 10 are read as transmit bytes and packets.
                    mapOf("iface" to (p.getOrNull(0)?.trimEnd(':') ?: ""),
                          "rx_bytes" to (p.getOrNull(1) ?: ""), "rx_packets" to (p.getOrNull(2) ?: ""),
                          "tx_bytes" to (p.getOrNull(9) ?: ""), "tx_packets" to (p.getOrNull(10) ?: ""))
                }
                ok(results, "proc_net_dev", ifaces, "/proc/net/dev")
            }
        } catch (_: Exception) {}

        try {
            // One is subtracted for the header line, so each remaining line counts as one
            // connection; an unreadable file gives null.
            val tcpCount = readLines("/proc/net/tcp")?.size?.minus(1)
            ok(results, "proc_net_tcp_connection_count", tcpCount, "/proc/net/tcp")
        } catch (_: Exception) {}

        collectThermal(results)

        try {
            val batteryDir = File("/sys/class/power_supply/battery")
            // Used only when no directory named battery exists: the first power_supply entry that
            // isBatteryName accepts is taken, and with no match nothing is added.
            val altDir     = File("/sys/class/power_supply").listFiles()?.firstOrNull { isBatteryName(it.name) }
            val dir = when { batteryDir.exists() -> batteryDir; altDir != null -> altDir; else -> null }
            if (dir != null) {
                val fields = listOf("capacity", "capacity_level", "charge_full", "charge_full_design",
                    "charge_now", "current_now", "current_avg", "voltage_now", "voltage_avg",
                    "temp", "health", "status", "technology", "cycle_count",
                    "charge_type", "input_current_limit", "constant_charge_current",
                    "charge_counter", "energy_full", "energy_now", "power_now")
                // Each attribute is read on its own and unreadable ones are skipped, so only
                // readable attributes get entries, all OK, holding raw trimmed strings.
                val data = fields.mapNotNull { f ->
                    try { "battery_sys_$f" to File(dir, f).readText().trim() } catch (_: Exception) { null }
                }.toMap()
                data.forEach { (k, v) ->
                    ok(results, k, v, "/sys/class/power_supply/${dir.name}/${k.removePrefix("battery_sys_")}")
                }
            }
        } catch (e: Exception) {
            results.add(FieldResult("battery_sys", null, FieldStatus.ERROR, "/sys/class/power_supply/battery/", e.message ?: ""))
        }

        collectNetStats(results)
        collectCpu(results)

        try {
            val blockDir = File("/sys/block")
            if (blockDir.exists()) {
                val data = blockDir.listFiles()?.map { it.name } ?: emptyList()
                ok(results, "sys_block_devices", data, "/sys/block/")
            }
        } catch (_: Exception) {}

        // Build.TIME is a primitive long, so this entry is always OK.
        ok(results, "os_build_time", Build.TIME, "Build.TIME")
        return results
    }

    private fun collectThermal(results: MutableList<FieldResult>) {
        try {
            val thermalDir = File("/sys/class/thermal")
            if (!thermalDir.exists()) return
            // Only entries named thermal_zone* count; a null listing becomes an empty list, giving
            // an empty data list and a count of 0.
            val zones = thermalDir.listFiles()?.filter { it.name.startsWith("thermal_zone") } ?: emptyList()
            // A zone is dropped whole if its type or temp file fails to read, while a non-integer
            // temp keeps the zone with a null temp_c; 45000 becomes 45.0.
            val data  = zones.mapNotNull { zone ->
                try {
                    // Zone temperatures are reported in millidegrees Celsius
                    mapOf("zone"   to zone.name,
                          "type"   to File(zone, "type").readText().trim(),
                          "temp_c" to File(zone, "temp").readText().trim().toLongOrNull()?.let { it / 1000.0 })
                } catch (_: Exception) { null }
            }
            ok(results, "thermal_zones",      data, "/sys/class/thermal/thermal_zone*/type+temp")
            // The count covers zones that read successfully, not every zone directory.
            ok(results, "thermal_zone_count", data.size, "/sys/class/thermal/")
        } catch (e: Exception) {
            results.add(FieldResult("thermal_zones", null, FieldStatus.ERROR, "/sys/class/thermal/", e.message ?: ""))
        }
    }

    private fun collectNetStats(results: MutableList<FieldResult>) {
        try {
            val netDir = File("/sys/class/net")
            if (!netDir.exists()) return
            val data = (netDir.listFiles() ?: emptyArray()).mapNotNull { iface ->
                val s = File(iface, "statistics")
                // Interfaces without a statistics directory are skipped, and if any one of the six
                // counters fails to read, that interface is dropped.
                if (!s.exists()) return@mapNotNull null
                try {
                    mapOf("iface" to iface.name,
                          "rx_bytes"   to File(s, "rx_bytes").readText().trim(),
                          "tx_bytes"   to File(s, "tx_bytes").readText().trim(),
                          "rx_packets" to File(s, "rx_packets").readText().trim(),
                          "tx_packets" to File(s, "tx_packets").readText().trim(),
                          "rx_errors"  to File(s, "rx_errors").readText().trim(),
                          "tx_errors"  to File(s, "tx_errors").readText().trim())
                } catch (_: Exception) { null }
            }
            ok(results, "sys_net_statistics", data, "/sys/class/net/*/statistics/")
        } catch (_: Exception) {}
    }

    private fun collectCpu(results: MutableList<FieldResult>) {
        try {
            val cpuDir = File("/sys/devices/system/cpu")
            if (!cpuDir.exists()) return
            // Only names of cpu followed by digits match, so cpu0 to cpu7 give 8 while cpufreq and
            // cpuidle are excluded; a null listing gives 0.
            ok(results, "cpu_count_from_sys",
               cpuDir.listFiles()?.count { it.name.matches(Regex("cpu\\d+")) } ?: 0,
               "/sys/devices/system/cpu/cpu*/")

            val topoDir = File("/sys/devices/system/cpu/cpu0/topology")
            // Returning here skips the topology entries, but the count already added stays.
            if (!topoDir.exists()) return

            // Each topology file is read independently, so a missing one gives null and an
            // UNAVAILABLE entry without affecting the others.
            fun readTopo(name: String): String? = try { File(topoDir, name).readText().trim() } catch (_: Exception) { null }

            // Only cpu0 is inspected; other cores' topology is not read.
            ok(results, "cpu_core_id",
               readTopo("core_id"), "/sys/cpu0/topology/core_id")
            ok(results, "cpu_cluster_id",
               readTopo("cluster_id"), "/sys/cpu0/topology/cluster_id")
            ok(results, "cpu_physical_package_id",
               readTopo("physical_package_id"), "/sys/cpu0/topology/physical_package_id")
            ok(results, "cpu_core_siblings",
               readTopo("core_siblings_list"), "/sys/cpu0/topology/core_siblings_list")
            ok(results, "cpu_thread_siblings",
               readTopo("thread_siblings_list"), "/sys/cpu0/topology/thread_siblings_list")
        } catch (_: Exception) {}
    }

    private fun isBatteryName(name: String): Boolean {
        val l = name.lowercase()
        // Case is ignored, so names such as "Battery" or "BMS" both match.
        return l.contains("bat") || l.contains("bms")
    }

    /**
     * Any failure becomes null, and the text is trimmed; readLines below returns lines untrimmed.
     */
    private fun readFile(path: String): String? = try { File(path).readText().trim() } catch (_: Exception) { null }
    private fun readLines(path: String): List<String>? = try { File(path).readLines() } catch (_: Exception) { null }

    /**
     * Status depends only on null, so an empty string or empty list still counts as OK.
     */
    private fun ok(results: MutableList<FieldResult>, key: String, value: Any?, source: String, notes: String = "") {
        results.add(FieldResult(key, value,
            if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
    }
}
