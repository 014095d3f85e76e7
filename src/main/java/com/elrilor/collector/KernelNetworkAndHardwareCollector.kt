/*
 * Runs a fixed sequence of native probes through NativeCollector and stores each result under its
 * own key in one map. Every probe has its own try, so a failure in one does not stop the probes
 * after it; the failing key instead gets a one-entry map whose error value is the throwable's
 * message or a fixed fallback text. Probes run in the written order, one after another on the
 * calling thread. The class holds no state, so separate calls do not affect each other, and
 * successful results are stored as returned without being inspected.
 */
package com.elrilor.collector

import com.elrilor.jni.NativeCollector

/**
 * Gathers kernel network, hardware and process details from the native collector,
 * recording an error entry for each probe that fails.
 */
class KernelNetworkAndHardwareCollector {

    /**
     * There are thirty probes, each with a distinct key, and every key is written on both the
     * success and the failure path. The returned map therefore always has the same thirty keys,
     * and callers cannot detect a failure from a missing key. They have to look at the value and
     * find the error map in its place.
     */
    fun collect(): Map<String, Any?> {
        val results = mutableMapOf<String, Any?>()

        // Catching Throwable rather than Exception also catches JVM errors, such as a native
        // method that cannot be linked. A native layer that fails to load therefore yields error
        // entries for the affected probes instead of ending the whole call with a crash.
        try {
            results["kernel_network_and_sockets"] = NativeCollector.getKernelNetworkSockets()
        } catch (t: Throwable) {
            // The fallback text is used only when the throwable's message is null. Otherwise the
            // raw message is stored, and it may have been produced by the native side.
            results["kernel_network_and_sockets"] = mapOf("error" to (t.message ?: "Failed to get kernel network sockets"))
        }

        try {
            results["kernel_crypto_drivers_matrix"] = NativeCollector.getKernelCryptoDrivers()
        } catch (t: Throwable) {
            results["kernel_crypto_drivers_matrix"] = mapOf("error" to (t.message ?: "Failed to get kernel crypto drivers"))
        }

        try {
            results["physical_input_bus_devices"] = NativeCollector.getKernelInputBusDevices()
        } catch (t: Throwable) {
            results["physical_input_bus_devices"] = mapOf("error" to (t.message ?: "Failed to get input bus devices"))
        }

        try {
            results["alsa_sound_hardware_subsystem"] = NativeCollector.getKernelAsoundDetails()
        } catch (t: Throwable) {
            results["alsa_sound_hardware_subsystem"] = mapOf("error" to (t.message ?: "Failed to get alsa details"))
        }

        try {
            // Every block assigns the same key in its try and its catch. A new probe should follow
            // that pattern so that its success value and its error map sit under one key.
            results["thermal_subsystem_exhaustive"] = NativeCollector.getThermalSubsystemExhaustive()
        } catch (t: Throwable) {
            results["thermal_subsystem_exhaustive"] = mapOf("error" to (t.message ?: "Failed to get thermal subsystem"))
        }

        try {
            results["process_memory_and_task_tree"] = NativeCollector.getProcessMemoryAndTaskTree()
        } catch (t: Throwable) {
            results["process_memory_and_task_tree"] = mapOf("error" to (t.message ?: "Failed to get process memory and task tree"))
        }

        try {
            results["dynamic_linker_phdr_modules"] = NativeCollector.getDynamicLinkerPhdr()
        } catch (t: Throwable) {
            results["dynamic_linker_phdr_modules"] = mapOf("error" to (t.message ?: "Failed to get dynamic linker phdr"))
        }

        try {
            results["kernel_vfs_mounts_and_selinux"] = NativeCollector.getKernelVfsAndSecurity()
        } catch (t: Throwable) {
            results["kernel_vfs_mounts_and_selinux"] = mapOf("error" to (t.message ?: "Failed to get kernel vfs and selinux"))
        }

        try {
            // The probes run one after another, so the total time of collect is the sum of every
            // native call. A slow probe delays all the later ones, and nothing here limits how
            // long any one of them may take.
            results["kernel_clocks_and_entropy"] = NativeCollector.getKernelClocksAndEntropy()
        } catch (t: Throwable) {
            results["kernel_clocks_and_entropy"] = mapOf("error" to (t.message ?: "Failed to get kernel clocks and entropy"))
        }

        try {
            results["gpu_tee_and_vulkan_hardware"] = NativeCollector.getGpuAndTeeHardware()
        } catch (t: Throwable) {
            results["gpu_tee_and_vulkan_hardware"] = mapOf("error" to (t.message ?: "Failed to get gpu and tee hardware"))
        }

        try {
            results["egl_and_opensles_native_probe"] = NativeCollector.getEglAndOpenSles()
        } catch (t: Throwable) {
            results["egl_and_opensles_native_probe"] = mapOf("error" to (t.message ?: "Failed to get egl and opensles probe"))
        }

        try {
            // Key strings do not always mirror the native method names; here
            // cpu_dynamiq_kernel_topology is filled by getKernelCpuTopology. Renaming one side
            // leaves the other unchanged, and readers of the map depend only on the keys.
            results["cpu_dynamiq_kernel_topology"] = NativeCollector.getKernelCpuTopology()
        } catch (t: Throwable) {
            results["cpu_dynamiq_kernel_topology"] = mapOf("error" to (t.message ?: "Failed to get cpu dynamiq topology"))
        }

        try {
            results["linux_namespaces_and_buddyinfo"] = NativeCollector.getKernelNamespacesAndMemory()
        } catch (t: Throwable) {
            results["linux_namespaces_and_buddyinfo"] = mapOf("error" to (t.message ?: "Failed to get namespaces and buddyinfo"))
        }

        try {
            results["kernel_vm_and_scheduling"] = NativeCollector.getKernelVirtualMemoryAndScheduling()
        } catch (t: Throwable) {
            results["kernel_vm_and_scheduling"] = mapOf("error" to (t.message ?: "Failed to get kernel vm and scheduling"))
        }

        try {
            results["kernel_proc_stat_and_sched_tunables"] = NativeCollector.getKernelProcStatAndSchedulingTunables()
        } catch (t: Throwable) {
            results["kernel_proc_stat_and_sched_tunables"] = mapOf("error" to (t.message ?: "Failed to get kernel proc stat"))
        }

        try {
            results["kernel_tcp_protocols_and_tunables"] = NativeCollector.getKernelNetworkProtocolsAndTcpTunables()
        } catch (t: Throwable) {
            results["kernel_tcp_protocols_and_tunables"] = mapOf("error" to (t.message ?: "Failed to get tcp protocols and tunables"))
        }

        try {
            results["kernel_timer_slack_and_inotify_limits"] = NativeCollector.getKernelTimerSlackAndInotifyLimits()
        } catch (t: Throwable) {
            results["kernel_timer_slack_and_inotify_limits"] = mapOf("error" to (t.message ?: "Failed to get timer slack and inotify limits"))
        }

        try {
            results["kernel_storage_geometry_and_flash_health"] = NativeCollector.getKernelStorageGeometryAndFlashHealth()
        } catch (t: Throwable) {
            results["kernel_storage_geometry_and_flash_health"] = mapOf("error" to (t.message ?: "Failed to get storage geometry and flash health"))
        }

        try {
            // The probe result is assigned with no check of its content or size. Whatever the
            // native call returns is placed in the map unchanged, and it is kept alongside all the
            // earlier results.
            results["kernel_massive_hardware_and_sys_tunables"] = NativeCollector.getKernelMassiveHardwareAndSysTunables()
        } catch (t: Throwable) {
            results["kernel_massive_hardware_and_sys_tunables"] = mapOf("error" to (t.message ?: "Failed to get massive kernel tunables"))
        }

        try {
            results["vulkan_silicon_and_cpu_idle_matrix"] = NativeCollector.getKernelVulkanLimitsAndCpuIdleMatrix()
        } catch (t: Throwable) {
            results["vulkan_silicon_and_cpu_idle_matrix"] = mapOf("error" to (t.message ?: "Failed to get vulkan and cpu idle matrix"))
        }

        try {
            results["kernel_audit_traps_and_ground_truth"] = NativeCollector.getKernelAuditTrapsAndGroundTruth()
        } catch (t: Throwable) {
            results["kernel_audit_traps_and_ground_truth"] = mapOf("error" to (t.message ?: "Failed to get audit traps and ground truth"))
        }

        try {
            results["exhaustive_cpu_and_core_registers_matrix"] = NativeCollector.getKernelExhaustiveCpuAndCoreRegisters()
        } catch (t: Throwable) {
            results["exhaustive_cpu_and_core_registers_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive cpu and core registers"))
        }

        try {
            results["exhaustive_input_and_hardware_sensors_matrix"] = NativeCollector.getKernelExhaustiveInputAndSensors()
        } catch (t: Throwable) {
            results["exhaustive_input_and_hardware_sensors_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive input and sensors"))
        }

        try {
            results["exhaustive_vfs_traps_and_open_fds_matrix"] = NativeCollector.getKernelExhaustiveVfsAndTraps()
        } catch (t: Throwable) {
            results["exhaustive_vfs_traps_and_open_fds_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive vfs traps"))
        }

        try {
            // No later block overwrites an earlier one because every key differs. Reusing an
            // existing key in a new block would silently replace the earlier probe's value,
            // whether it was a result or an error map.
            results["exhaustive_selinux_prologues_and_environ_matrix"] = NativeCollector.getKernelExhaustiveSelinuxAndMemoryPrologues()
        } catch (t: Throwable) {
            results["exhaustive_selinux_prologues_and_environ_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive selinux and prologues"))
        }

        try {
            results["exhaustive_netlink_and_binder_drivers_matrix"] = NativeCollector.getKernelNetlinkAndBinderDriver()
        } catch (t: Throwable) {
            results["exhaustive_netlink_and_binder_drivers_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive netlink and binder drivers"))
        }

        try {
            results["exhaustive_capabilities_signals_vdso_and_fds_matrix"] = NativeCollector.getKernelSecurityCapabilitiesSignalsAndVdso()
        } catch (t: Throwable) {
            results["exhaustive_capabilities_signals_vdso_and_fds_matrix"] = mapOf("error" to (t.message ?: "Failed to get exhaustive capabilities signals and vdso"))
        }

        try {
            // Like every other block, a failure here is recorded under this key, and the two
            // probes that follow still run.
            results["direct_svc0_and_silicon_vulnerabilities_matrix"] = NativeCollector.getKernelDirectSvcAndVulnerabilities()
        } catch (t: Throwable) {
            results["direct_svc0_and_silicon_vulnerabilities_matrix"] = mapOf("error" to (t.message ?: "Failed to get direct svc0 and vulnerabilities"))
        }

        try {
            results["exhaustive_socket_stack_and_statx_matrix"] = NativeCollector.getKernelSocketStackAndStatx()
        } catch (t: Throwable) {
            results["exhaustive_socket_stack_and_statx_matrix"] = mapOf("error" to (t.message ?: "Failed to get socket stack and statx"))
        }

        try {
            // This is the last probe in the sequence. When it finishes, every one of the thirty
            // keys has been written with either a result or an error map.
            results["exhaustive_bus_devices_and_ipc_primitives_matrix"] = NativeCollector.getKernelBusDevicesAndIpcPrimitives()
        } catch (t: Throwable) {
            results["exhaustive_bus_devices_and_ipc_primitives_matrix"] = mapOf("error" to (t.message ?: "Failed to get bus devices and ipc primitives"))
        }

        // The mutable map is returned through its read-only Map type without being copied.
        return results
    }
}
