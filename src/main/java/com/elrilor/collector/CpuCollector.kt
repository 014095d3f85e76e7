/*
 * Gathers CPU, SoC, scheduler and load readings from the Android runtime, Build constants, /proc
 * and /sys into one flat list of FieldResult entries, each carrying a key, value, status, source
 * label and notes. The local add helper decides each entry's status from whether its value is
 * null. The local readSysFile helper turns any read failure into null, so a missing or unreadable
 * file becomes an UNAVAILABLE entry instead of stopping collection. Only the /proc/cpuinfo block
 * records an explicit ERROR entry, while a /proc/stat failure adds nothing. Entries appear in the
 * fixed order the reads run.
 */
package com.elrilor.collector

import android.os.Build
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus
import java.io.File

class CpuCollector {

    /**
     * Every call rereads every source, so frequencies, jiffies and load values reflect the moment
     * of the call; nothing is kept between calls.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        // Status depends only on nullity, so an empty string, empty list or zero still counts as
        // OK; notes default to an empty string.
        fun add(key: String, value: Any?, source: String, notes: String = "") {
            results.add(FieldResult(key, value, if (value != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, source, notes))
        }

        // ── Logical CPU info ─────────────────────────────────────────────────

        add("cpu_available_processors",
            Runtime.getRuntime().availableProcessors(),
            "Runtime.getRuntime().availableProcessors()")

        // The array is copied into a List before being stored in the result.
        add("cpu_supported_abis",
            Build.SUPPORTED_ABIS.toList(),
            "Build.SUPPORTED_ABIS")

        // ── /proc/cpuinfo raw (parsed) ───────────────────────────────────────

        try {
            val cpuInfo = mutableMapOf<String, Any?>()
            var coreCount = 0
            // A line such as "model name\t: Foo" splits into ["model name\t", " Foo"], and its key
            // becomes "model_name" after trimming, lowercasing and turning spaces into
            // underscores.
            File("/proc/cpuinfo").forEachLine { line ->
                val parts = line.split(":")
                // Lines without a colon, such as the blank lines between processor blocks, are
                // skipped.
                if (parts.size >= 2) {
                    val k = parts[0].trim().lowercase().replace(" ", "_")
                    // Rejoining on ":" keeps any colons inside the value, because split cut the
                    // line at every colon.
                    val v = parts.drop(1).joinToString(":").trim()
                    // Per-core keys repeat once per processor block, so each later block
                    // overwrites the earlier value and the map ends up holding the last block's
                    // values; only "processor" lines add to the count.
                    when (k) {
                        "processor"        -> coreCount++
                        "model_name"       -> cpuInfo["cpu_model_name"] = v
                        "cpu_implementer"  -> cpuInfo["cpu_implementer"] = v
                        "cpu_architecture" -> cpuInfo["cpu_architecture"] = v
                        "cpu_variant"      -> cpuInfo["cpu_variant"] = v
                        "cpu_part"         -> cpuInfo["cpu_part"] = v
                        "cpu_revision"     -> cpuInfo["cpu_revision"] = v
                        "features"         -> cpuInfo["cpu_features"] = v
                        "hardware"         -> cpuInfo["cpu_hardware"] = v
                        "bogomips"         -> cpuInfo["cpu_bogomips"] = v
                    }
                }
            }
            // coreCount is never null, so it is reported as OK even when it stays 0 because the
            // file had no processor lines.
            add("cpu_core_count_from_cpuinfo", coreCount, "/proc/cpuinfo [processor count]")
            // Only keys actually seen in the file get an entry; a key that never appears produces
            // no entry at all, not an UNAVAILABLE one.
            cpuInfo.forEach { (k, v) -> add(k, v, "/proc/cpuinfo") }
        } catch (e: Exception) {
            // The parsed entries are added only after the whole file has been read, so a failure
            // during the read leaves this single ERROR entry for the block.
            results.add(FieldResult("proc_cpuinfo", null, FieldStatus.ERROR, "/proc/cpuinfo", e.message ?: ""))
        }

        // ── CPU0 frequency ────────────────────────────────────────────────────

        fun readSysFile(path: String): String? = try {
            // Trimming strips the trailing newline that sysfs and procfs files end with; the text
            // is kept as a string and not parsed as a number.
            File(path).readText().trim()
        } catch (e: Exception) { null }

        // These three readings cover cpu0 only; other cores appear in the per-core matrix below.
        add("cpu_max_freq_khz",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"),
            "/sys/cpu0/cpufreq/cpuinfo_max_freq")

        add("cpu_min_freq_khz",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"),
            "/sys/cpu0/cpufreq/cpuinfo_min_freq")

        add("cpu_cur_freq_khz",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"),
            "/sys/cpu0/cpufreq/scaling_cur_freq")

        // ── CPU power state ───────────────────────────────────────────────────

        add("cpu_possible_cores",
            readSysFile("/sys/devices/system/cpu/possible"), "/sys/devices/system/cpu/possible")
        // Each value is the file's range-list text as read; an empty file gives "" and is
        // therefore marked OK.
        add("cpu_online_cores",
            readSysFile("/sys/devices/system/cpu/online"), "/sys/devices/system/cpu/online")
        add("cpu_offline_cores",
            readSysFile("/sys/devices/system/cpu/offline"), "/sys/devices/system/cpu/offline")
        add("cpu_present_cores",
            readSysFile("/sys/devices/system/cpu/present"), "/sys/devices/system/cpu/present")
        add("cpu_isolated_cores",
            readSysFile("/sys/devices/system/cpu/isolated"), "/sys/devices/system/cpu/isolated")
        add("cpu_kernel_max",
            readSysFile("/sys/devices/system/cpu/kernel_max"), "/sys/devices/system/cpu/kernel_max")
        add("cpu_modalias",
            readSysFile("/sys/devices/system/cpu/modalias"), "/sys/devices/system/cpu/modalias")

        // ── CPU frequency metrics and active governor ─────────────────────────

        add("cpu_governor",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"),
            "/sys/cpu0/cpufreq/scaling_governor")

        // Like the governor reading above, this reads cpu0's cpufreq policy only.
        add("cpu_scaling_driver",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver"),
            "/sys/cpu0/cpufreq/scaling_driver")

        add("cpu_available_governors",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors"),
            "/sys/cpu0/cpufreq/scaling_available_governors")

        add("cpu_available_frequencies",
            readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies"),
            "/sys/cpu0/cpufreq/scaling_available_frequencies")

        add("cpu_cpuidle_driver",
            readSysFile("/sys/devices/system/cpu/cpuidle/current_driver"),
            "/sys/devices/system/cpu/cpuidle/current_driver")

        add("cpu_cpuidle_governor",
            readSysFile("/sys/devices/system/cpu/cpuidle/current_governor_ro"),
            "/sys/devices/system/cpu/cpuidle/current_governor_ro")

        // ── Exhaustive Per-Core Sysfs & Cache Iteration ───────────────────────
        val coresMatrix = mutableMapOf<String, Any?>()
        // Only cpu0 through cpu15 are probed, and indices whose directory does not exist are
        // skipped, so a gap in the numbering is tolerated.
        for (cpu in 0..15) {
            val cpuDir = File("/sys/devices/system/cpu/cpu$cpu")
            if (cpuDir.exists()) {
                val coreData = mutableMapOf<String, Any?>()
                // Fields whose file is missing are stored as null inside the nested map and do not
                // affect the status of the outer entry.
                coreData["core_id"] = readSysFile("$cpuDir/topology/core_id")
                coreData["cluster_id"] = readSysFile("$cpuDir/topology/cluster_id")
                coreData["physical_package_id"] = readSysFile("$cpuDir/topology/physical_package_id")
                coreData["core_siblings"] = readSysFile("$cpuDir/topology/core_siblings")
                coreData["core_siblings_list"] = readSysFile("$cpuDir/topology/core_siblings_list")
                coreData["thread_siblings"] = readSysFile("$cpuDir/topology/thread_siblings")
                coreData["thread_siblings_list"] = readSysFile("$cpuDir/topology/thread_siblings_list")
                coreData["core_cpus"] = readSysFile("$cpuDir/topology/core_cpus")
                coreData["core_cpus_list"] = readSysFile("$cpuDir/topology/core_cpus_list")
                coreData["package_cpus"] = readSysFile("$cpuDir/topology/package_cpus")
                coreData["package_cpus_list"] = readSysFile("$cpuDir/topology/package_cpus_list")
                
                // The current, minimum and maximum frequency values are stored exactly as read
                // from the files, without conversion.
                coreData["scaling_cur_freq"] = readSysFile("$cpuDir/cpufreq/scaling_cur_freq")
                coreData["scaling_min_freq"] = readSysFile("$cpuDir/cpufreq/scaling_min_freq")
                coreData["scaling_max_freq"] = readSysFile("$cpuDir/cpufreq/scaling_max_freq")
                coreData["cpuinfo_cur_freq"] = readSysFile("$cpuDir/cpufreq/cpuinfo_cur_freq")
                coreData["cpuinfo_min_freq"] = readSysFile("$cpuDir/cpufreq/cpuinfo_min_freq")
                coreData["cpuinfo_max_freq"] = readSysFile("$cpuDir/cpufreq/cpuinfo_max_freq")
                coreData["cpuinfo_transition_latency"] = readSysFile("$cpuDir/cpufreq/cpuinfo_transition_latency")
                coreData["scaling_governor"] = readSysFile("$cpuDir/cpufreq/scaling_governor")
                coreData["scaling_driver"] = readSysFile("$cpuDir/cpufreq/scaling_driver")
                coreData["scaling_available_governors"] = readSysFile("$cpuDir/cpufreq/scaling_available_governors")
                coreData["scaling_available_frequencies"] = readSysFile("$cpuDir/cpufreq/scaling_available_frequencies")
                coreData["affected_cpus"] = readSysFile("$cpuDir/cpufreq/affected_cpus")
                coreData["related_cpus"] = readSysFile("$cpuDir/cpufreq/related_cpus")
                // time_in_state holds several lines, and it is stored as one trimmed multi-line
                // string.
                coreData["time_in_state"] = readSysFile("$cpuDir/cpufreq/stats/time_in_state")
                coreData["total_trans"] = readSysFile("$cpuDir/cpufreq/stats/total_trans")
                
                // Identification registers MIDR/REVIDR/CTR, captured if present
                coreData["midr_el1"] = readSysFile("$cpuDir/regs/identification/midr_el1")
                coreData["revidr_el1"] = readSysFile("$cpuDir/regs/identification/revidr_el1")
                coreData["ctr_el0"] = readSysFile("$cpuDir/regs/identification/ctr_el0")

                // Only cache index0 through index3 are examined, and each index whose directory
                // exists adds one map of string fields.
                val cacheList = mutableListOf<Map<String, String?>>()
                for (idx in 0..3) {
                    val cacheDir = "$cpuDir/cache/index$idx"
                    if (File(cacheDir).exists()) {
                        cacheList.add(mapOf(
                            "index" to idx.toString(),
                            "level" to readSysFile("$cacheDir/level"),
                            "type" to readSysFile("$cacheDir/type"),
                            "size" to readSysFile("$cacheDir/size"),
                            "coherency_line_size" to readSysFile("$cacheDir/coherency_line_size"),
                            "number_of_sets" to readSysFile("$cacheDir/number_of_sets"),
                            "ways_of_associativity" to readSysFile("$cacheDir/ways_of_associativity"),
                            "shared_cpu_map" to readSysFile("$cacheDir/shared_cpu_map"),
                            "shared_cpu_list" to readSysFile("$cacheDir/shared_cpu_list")
                        ))
                    }
                }
                // The cache_hierarchy key is left out, rather than set to an empty list, when no
                // cache directory was found.
                if (cacheList.isNotEmpty()) {
                    coreData["cache_hierarchy"] = cacheList
                }
                // Cores are keyed "cpu" followed by the index, for example "cpu3".
                coresMatrix["cpu$cpu"] = coreData
            }
        }
        // The matrix is a map and never null, so it is reported OK even when no core directory
        // existed and it is empty.
        add("cpu_cores_exhaustive_matrix", coresMatrix, "/sys/devices/system/cpu/cpu*")

        // ── SoC identification ───────────────────────────────────────────────

        val socBase = "/sys/devices/soc0"
        // Each SoC field reads a file under /sys/devices/soc0, and a missing file becomes an
        // UNAVAILABLE entry for that key.
        add("soc0_id",       readSysFile("$socBase/soc_id"),       "$socBase/soc_id")
        add("soc0_machine",  readSysFile("$socBase/machine"),      "$socBase/machine")
        add("soc0_family",   readSysFile("$socBase/family"),       "$socBase/family")
        add("soc0_revision", readSysFile("$socBase/revision"),     "$socBase/revision")
        add("soc0_serial_number", readSysFile("$socBase/serial_number"), "$socBase/serial_number")
        add("soc0_build_id", readSysFile("$socBase/build_id"),     "$socBase/build_id")

        // ── /proc/stat CPU jiffies ────────────────────────────────────────────

        try {
            // The whole file is read at once, so both the aggregate line and the per-core lines
            // come from the same snapshot.
            val statLines = File("/proc/stat").readLines()
            // The trailing space matches only the aggregate "cpu " line and not "cpu0", "cpu1" and
            // so on; if no such line exists the value is null and the entry is UNAVAILABLE.
            val cpuLine = statLines.firstOrNull { it.startsWith("cpu ") }
            add("cpu_stat_aggregate", cpuLine, "/proc/stat [cpu]")
            // For example "cpu3 120 0 ..." matches, while "cpu 120 ..." and "cpufreq" do not,
            // because at least one digit followed by whitespace is required.
            val coreLines = statLines.filter { it.matches(Regex("^cpu\\d+\\s+.*")) }
            // An empty list is still non-null and is marked OK; on any exception neither
            // /proc/stat entry is added.
            add("cpu_stat_per_core", coreLines, "/proc/stat [cpu0..N]")
        } catch (_: Exception) {}

        // ── Load average ──────────────────────────────────────────────────────

        add("proc_loadavg", readSysFile("/proc/loadavg"), "/proc/loadavg")

        // ── Scheduler ─────────────────────────────────────────────────────────

        add("proc_schedstat", readSysFile("/proc/schedstat"), "/proc/schedstat")
        // Scheduler tunables that this kernel does not expose simply become UNAVAILABLE entries.
        add("sched_latency_ns", readSysFile("/proc/sys/kernel/sched_latency_ns"),
            "/proc/sys/kernel/sched_latency_ns")
        add("sched_min_granularity_ns",
            readSysFile("/proc/sys/kernel/sched_min_granularity_ns"),
            "/proc/sys/kernel/sched_min_granularity_ns")
        add("sched_wakeup_granularity_ns",
            readSysFile("/proc/sys/kernel/sched_wakeup_granularity_ns"),
            "/proc/sys/kernel/sched_wakeup_granularity_ns")

        // The list is returned as the mutable list it was built in.
        return results
    }
}
