/*
 * Bridges Kotlin callers to a native library whose functions return org.json objects, arrays, text
 * or a long array, and turns those results into ordinary maps, lists and scalars. Each public
 * wrapper calls one external function, passes the result through jsonToKotlin and turns any
 * Throwable into an empty or error result, so no native or parsing exception escapes a wrapper
 * body. executeInstruction is the text-based path: it sends a method name with JSON parameters and
 * parses the reply into a NativeResult. collectAll runs seven fixed collectors and merges their
 * top-level keys into one map, recording each collector's failure.
 */
package com.elrilor.jni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton wrapper around the native functions compiled into
 * libelrilor_native.so. Native results are returned as JSON and
 * converted to plain Kotlin maps and lists.
 *
 * The native library is loaded once in the object's init block.
 */
object NativeCollector {

    /**
     * Flattened form of a native instruction reply: status defaults to "ERROR" when absent, value
     * is null when the reply's value is missing or JSON null, and notes holds either the native
     * note or an exception message.
     */
    data class NativeResult(
        val status: String,
        val value: String?,
        val notes: String
    )

    /**
     * Runs once, when the object is first initialized and before any of its functions execute;
     * every external declaration below binds to symbols from this library, so it has to load
     * before the first native call.
     */
    init {
        System.loadLibrary("elrilor_native")
    }

    // ──────────────────────────────────────────────────────────────────
    // Core dispatch
    // ──────────────────────────────────────────────────────────────────

    fun executeInstruction(method: String, params: Map<String, Any?>?): NativeResult {
        // Every failure on this path ends in the catch branch, including a reply that JSONObject
        // cannot parse as an object, so the caller always receives a NativeResult rather than an
        // exception.
        return try {
            // A null params map is passed on as a null JSONObject rather than an empty one, so the
            // native side has to accept both forms.
            val jsonParams = if (params != null) JSONObject(params) else null
            val raw = executeNativeInstruction(method, jsonParams)
            val obj = JSONObject(raw)
            // isNull is true both for an absent key and for JSON null, and optString turns
            // non-string values into text: a reply {"status":"OK","value":42} becomes
            // NativeResult("OK", "42", "").
            NativeResult(
                status = obj.optString("status", "ERROR"),
                value = if (obj.isNull("value")) null else obj.optString("value"),
                notes = obj.optString("notes", "")
            )
        } catch (e: Throwable) {
            // Catching Throwable also covers Errors such as UnsatisfiedLinkError from a missing
            // native symbol; notes falls back to a fixed text when the exception has no message.
            NativeResult(
                status = "ERROR",
                value = null,
                notes = e.message ?: "Native JNI error"
            )
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Structured data collection
    // ──────────────────────────────────────────────────────────────────

    fun collectAll(): Pair<Map<String, Any?>, List<String>> {
        val errors = mutableListOf<String>()
        val data = mutableMapOf<String, Any?>()

        // Order matters: keys are copied in this order, so if two collectors return the same
        // top-level key, the later collector's value overwrites the earlier one.
        val collectors = listOf(
            "SystemProperties" to ::getSystemProperties,
            "NetworkInterfaces" to ::getNetworkInterfaces,
            "CpuInfo" to ::getCpuInfo,
            "TimingInfo" to ::getTimingInfo,
            "ProcessInfo" to ::getProcessInfo,
            "LoadedLibraries" to ::getLoadedLibraries,
            "FilesystemInfo" to ::getFilesystemInfo,
        )

        for ((name, fn) in collectors) {
            try {
                val json = fn()
                // Only each result's top-level keys are merged into data; nested objects and
                // arrays are converted recursively, so data holds plain maps, lists and scalars,
                // with JSON null mapped to null.
                json.keys().forEach { key -> data[key] = jsonToKotlin(json.opt(key)) }
            } catch (e: Throwable) {
                // An exception in one collector is recorded and the loop moves on to the next, so
                // an exception thrown by CpuInfo yields an entry like "[Native/CpuInfo]
                // RuntimeException: msg" while TimingInfo and the rest still run.
                errors.add("[Native/$name] ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // The pair is (merged data, error messages); an empty error list means every collector
        // returned without throwing.
        return Pair(data, errors)
    }

    // ──────────────────────────────────────────────────────────────────
    // Individual fact collectors (each maps to one native method)
    // ──────────────────────────────────────────────────────────────────

    fun collectDeepGroundTruth(): Map<String, Any> {
        return try {
            // Unlike the other wrappers, a thrown exception here becomes a single "error" entry
            // instead of an empty map, while a result that does not convert to a map still yields
            // an empty map. The as? cast checks only that the value is a Map, not its key or value
            // types.
            jsonToKotlin(getDeepNativeGroundTruth()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            mapOf("error" to (e.message ?: "getDeepNativeGroundTruth error"))
        }
    }

    fun probePaths(paths: List<String>): Map<String, Any> {
        return try {
            // The list is copied into an array to match the native signature; any failure yields
            // an empty map, which callers cannot tell apart from a result with no entries.
            jsonToKotlin(probePathsNative(paths.toTypedArray())) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun inventoryDirectory(dirPath: String): List<Map<String, Any>> {
        return try {
            val jsonArr = inventoryDirectoryNative(dirPath)
            // The only wrapper whose native side returns a JSONArray; the as? cast checks only
            // that the converted value is a List, not what each element is.
            jsonToKotlin(jsonArr) as? List<Map<String, Any>> ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * From here on, each wrapper has the same shape: call one native function, convert its result,
     * and return an empty map when the call throws or the converted value is not a map.
     */
    fun getInputDevices(): Map<String, Any> {
        return try {
            jsonToKotlin(getInputDevicesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getPosixSyscalls(): Map<String, Any> {
        return try {
            jsonToKotlin(getPosixSyscallsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelHardwareNodes(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelHardwareNodesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getAuxvAndProcessStatus(): Map<String, Any> {
        return try {
            jsonToKotlin(getAuxvAndProcessStatusNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getDetailedMeminfo(): Map<String, Any> {
        return try {
            jsonToKotlin(getDetailedMeminfoNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getCpuTopologyAndFreq(): Map<String, Any> {
        return try {
            jsonToKotlin(getCpuTopologyAndFreqNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getSysfsPowerSupplyExhaustive(): Map<String, Any> {
        return try {
            jsonToKotlin(getSysfsPowerSupplyExhaustiveNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelNetworkSockets(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelNetworkSocketsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelCryptoDrivers(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelCryptoDriversNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelInputBusDevices(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelInputBusDevicesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelAsoundDetails(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelAsoundDetailsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getThermalSubsystemExhaustive(): Map<String, Any> {
        return try {
            jsonToKotlin(getThermalSubsystemExhaustiveNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getProcessMemoryAndTaskTree(): Map<String, Any> {
        return try {
            jsonToKotlin(getProcessMemoryAndTaskTreeNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getDynamicLinkerPhdr(): Map<String, Any> {
        return try {
            jsonToKotlin(getDynamicLinkerPhdrNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelVfsAndSecurity(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelVfsAndSecurityNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelClocksAndEntropy(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelClocksAndEntropyNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getGpuAndTeeHardware(): Map<String, Any> {
        return try {
            jsonToKotlin(getGpuAndTeeHardwareNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getEglAndOpenSles(): Map<String, Any> {
        return try {
            jsonToKotlin(getEglAndOpenSlesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelCpuTopology(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelCpuTopologyNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelNamespacesAndMemory(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelNamespacesAndMemoryNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelVirtualMemoryAndScheduling(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelVirtualMemoryAndSchedulingNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelProcStatAndSchedulingTunables(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelProcStatAndSchedulingTunablesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelNetworkProtocolsAndTcpTunables(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelNetworkProtocolsAndTcpTunablesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelTimerSlackAndInotifyLimits(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelTimerSlackAndInotifyLimitsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelStorageGeometryAndFlashHealth(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelStorageGeometryAndFlashHealthNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelMassiveHardwareAndSysTunables(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelMassiveHardwareAndSysTunablesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelVulkanLimitsAndCpuIdleMatrix(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelVulkanLimitsAndCpuIdleMatrixNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelAuditTrapsAndGroundTruth(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelAuditTrapsAndGroundTruthNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    /**
     * The path is handed to the native side unchanged; an empty map covers both a native failure
     * and a result that is not a JSON object.
     */
    fun computeFileHash(path: String): Map<String, Any> {
        return try {
            jsonToKotlin(computeFileHashNative(path)) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getSystemIntegrityHashes(): Map<String, Any> {
        return try {
            jsonToKotlin(getSystemIntegrityHashesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelExhaustiveCpuAndCoreRegisters(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelExhaustiveCpuAndCoreRegistersNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelExhaustiveInputAndSensors(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelExhaustiveInputAndSensorsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelExhaustiveVfsAndTraps(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelExhaustiveVfsAndTrapsNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelExhaustiveSelinuxAndMemoryPrologues(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelExhaustiveSelinuxAndMemoryProloguesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelNetlinkAndBinderDriver(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelNetlinkAndBinderDriverNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelSecurityCapabilitiesSignalsAndVdso(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelSecurityCapabilitiesSignalsAndVdsoNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelDirectSvcAndVulnerabilities(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelDirectSvcAndVulnerabilitiesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun getKernelSocketStackAndStatx(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelSocketStackAndStatxNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    /**
     * Like the rest, this returns an empty map on any failure, so an empty result alone does not
     * show whether the native call ran successfully.
     */
    fun getKernelBusDevicesAndIpcPrimitives(): Map<String, Any> {
        return try {
            jsonToKotlin(getKernelBusDevicesAndIpcPrimitivesNative()) as? Map<String, Any> ?: emptyMap()
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Utility — recursively convert JSONObject/JSONArray → Kotlin types
    // ──────────────────────────────────────────────────────────────────

    fun jsonToKotlin(obj: Any?): Any? {
        // Recursion walks JSONObject and JSONArray to any depth, building a LinkedHashMap whose
        // key order follows keys() iteration and a list in index order; for example {"a":[1,null]}
        // becomes {a=[1, null]}.
        return when (obj) {
            is JSONObject -> {
                val map = mutableMapOf<String, Any?>()
                obj.keys().forEach { k -> map[k] = jsonToKotlin(obj.opt(k)) }
                map
            }
            is JSONArray -> {
                val list = mutableListOf<Any?>()
                for (i in 0 until obj.length()) list.add(jsonToKotlin(obj.opt(i)))
                list
            }
            // org.json marks JSON null with the JSONObject.NULL sentinel, which has to be mapped
            // here or it would reach callers as an object; everything else, including Kotlin null,
            // numbers, strings and booleans, is returned unchanged.
            JSONObject.NULL -> null
            else -> obj
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // JNI declarations
    // ──────────────────────────────────────────────────────────────────


    external fun getSystemProperties(): JSONObject

    /**
     * Each external function is resolved against the loaded library the first time it is called; a
     * missing symbol throws UnsatisfiedLinkError, which the wrappers above catch as a Throwable.
     */
    external fun getNetworkInterfaces(): JSONObject

    external fun getCpuInfo(): JSONObject

    /**
     * Returns a primitive LongArray rather than JSON, so jsonToKotlin's conversion does not apply
     * to its result.
     */
    external fun getClockSnapshot(): LongArray

    external fun getTimingInfo(): JSONObject

    external fun getProcessInfo(): JSONObject

    external fun getLoadedLibraries(): JSONObject

    external fun getFilesystemInfo(): JSONObject

    /**
     * Returns raw text rather than a JSON object; executeInstruction parses it and expects a
     * top-level object with status, value and notes keys.
     */
    external fun executeNativeInstruction(method: String, params: JSONObject?): String

    /**
     * Receives the array that probePaths builds from its list argument.
     */
    external fun probePathsNative(paths: Array<String>): JSONObject

    /**
     * The only declaration returning a JSONArray; inventoryDirectory converts it into a list.
     */
    external fun inventoryDirectoryNative(dirPath: String): JSONArray

    external fun getInputDevicesNative(): JSONObject

    external fun getDeepNativeGroundTruth(): JSONObject

    external fun getPosixSyscallsNative(): JSONObject

    external fun getKernelHardwareNodesNative(): JSONObject

    external fun getAuxvAndProcessStatusNative(): JSONObject

    external fun getDetailedMeminfoNative(): JSONObject

    external fun getCpuTopologyAndFreqNative(): JSONObject

    external fun getSysfsPowerSupplyExhaustiveNative(): JSONObject

    external fun getKernelNetworkSocketsNative(): JSONObject

    external fun getKernelCryptoDriversNative(): JSONObject

    external fun getKernelInputBusDevicesNative(): JSONObject

    external fun getKernelAsoundDetailsNative(): JSONObject

    external fun getThermalSubsystemExhaustiveNative(): JSONObject

    external fun getProcessMemoryAndTaskTreeNative(): JSONObject

    external fun getDynamicLinkerPhdrNative(): JSONObject

    external fun getKernelVfsAndSecurityNative(): JSONObject

    external fun getKernelClocksAndEntropyNative(): JSONObject

    external fun getGpuAndTeeHardwareNative(): JSONObject

    external fun getEglAndOpenSlesNative(): JSONObject

    external fun getKernelCpuTopologyNative(): JSONObject

    external fun getKernelNamespacesAndMemoryNative(): JSONObject

    external fun getKernelVirtualMemoryAndSchedulingNative(): JSONObject

    external fun getKernelProcStatAndSchedulingTunablesNative(): JSONObject

    external fun getKernelNetworkProtocolsAndTcpTunablesNative(): JSONObject

    external fun getKernelTimerSlackAndInotifyLimitsNative(): JSONObject

    external fun getKernelStorageGeometryAndFlashHealthNative(): JSONObject

    external fun getKernelMassiveHardwareAndSysTunablesNative(): JSONObject

    external fun getKernelVulkanLimitsAndCpuIdleMatrixNative(): JSONObject

    external fun getKernelAuditTrapsAndGroundTruthNative(): JSONObject

    /**
     * Takes the path given to computeFileHash, passed to native code as a Java string.
     */
    external fun computeFileHashNative(path: String): JSONObject

    external fun getSystemIntegrityHashesNative(): JSONObject

    external fun getKernelExhaustiveCpuAndCoreRegistersNative(): JSONObject

    external fun getKernelExhaustiveInputAndSensorsNative(): JSONObject

    external fun getKernelExhaustiveVfsAndTrapsNative(): JSONObject

    external fun getKernelExhaustiveSelinuxAndMemoryProloguesNative(): JSONObject

    external fun getKernelNetlinkAndBinderDriverNative(): JSONObject

    external fun getKernelSecurityCapabilitiesSignalsAndVdsoNative(): JSONObject

    external fun getKernelDirectSvcAndVulnerabilitiesNative(): JSONObject

    external fun getKernelSocketStackAndStatxNative(): JSONObject

    external fun getKernelBusDevicesAndIpcPrimitivesNative(): JSONObject
}
