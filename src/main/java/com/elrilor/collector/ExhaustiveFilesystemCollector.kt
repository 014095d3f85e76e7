/*
 * Probes every path in a fixed list twice, once through java.io.File queries plus Os.lstat and
 * once through a single batched JNI call, and grades each layer separately as FILE_NOT_FOUND,
 * PERMISSION_DENIED, OK or, for the native side only, UNAVAILABLE. collect() runs the native batch
 * first, then walks the list in order, building a Java-layer and a native-layer LayerEntry under
 * the same derived key so callers can compare the two maps. Each pass also writes both layers' raw
 * attributes into the public rawMatrix keyed by the path; only collect() fills it and it is never
 * cleared, so later calls overwrite earlier values path by path.
 */
package com.elrilor.collector

import android.system.Os
import android.system.StructStat
import com.elrilor.jni.NativeCollector
import com.elrilor.model.LayerEntry
import java.io.File
import java.io.FileInputStream

/**
 * Filesystem comprehensive visibility probe collector.
 *
 * Probes a fixed list of paths including known Root artifacts, container/emulator indicators,
 * Java-layer java.io.File.canRead() visibility, and OS-level file metadata.
 */
class ExhaustiveFilesystemCollector {

    /**
     * Held in the companion object so the one list is shared by all instances; collect() reads it
     * twice, once as the whole batch handed to the native layer and once as the loop order.
     */
    companion object {
        /**
         * Order matters: both result maps are insertion-ordered LinkedHashMaps filled in this
         * order, so output follows the list. Some paths appear more than once; each repeat is
         * probed again and its entries replace the earlier ones under the same key, which keeps
         * that key's first position, so the maps hold fewer entries than the list. Entries may be
         * regular files, directories, device nodes, sockets or symlinks such as those under
         * /proc/self, and the banner comments only group them.
         */
        val PROBE_PATHS = listOf(
            // ═══════════════════════════════════════════════════════
            // ROOT MANAGEMENT BINARIES
            // ═══════════════════════════════════════════════════════
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/vendor/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/su/bin/su",
            "/su/xbin/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/daemonsu",
            "/system/bin/daemonsu",
            "/magisk/.core/bin/su",
            "/sbin/.magisk",
            "/sbin/.magisk/mirror",
            "/sbin/.magisk/block",
            "/data/adb/magisk",
            "/data/adb/magisk.db",
            "/data/adb/modules",
            "/data/adb/modules_update",
            "/data/adb/ksu",
            "/data/adb/ksu/bin/su",
            "/data/adb/ap",
            "/data/adb/apatch",
            "/data/adb/apatch/bin/su",
            "/cache/.disable_magisk",
            "/dev/magisk",
            "/dev/magisk/config",
            "/data/local/tmp/su",
            "/data/local/tmp/magisk",
            "/system/app/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/Superuser/Superuser.apk",
            "/system/app/SuperSU/SuperSU.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/bin/.ext",
            "/data/su",
            "/data/data/com.topjohnwu.magisk",
            "/data/user/0/com.topjohnwu.magisk",
            "/data/adb/magisk/busybox",
            "/data/adb/magisk/magiskboot",
            "/data/adb/magisk/magiskinit",
            "/dev/ksu",
            "/dev/apatch",
            "/system/bin/abb",
            "/system/bin/sugote",
            "/system/bin/sugote-wrapper",

            // ═══════════════════════════════════════════════════════
            // ROOT HELPER BINARIES
            // ═══════════════════════════════════════════════════════
            "/system/xbin/busybox",
            "/system/bin/busybox",
            "/vendor/bin/busybox",
            "/sbin/busybox",
            "/data/local/xbin/busybox",
            "/data/local/bin/busybox",
            "/data/local/tmp/busybox",
            "/su/bin/busybox",
            "/system/xbin/which",
            "/system/bin/which",
            "/vendor/bin/which",
            "/system/xbin/toybox",
            "/system/bin/toybox",
            "/vendor/bin/toybox",
            "/system/bin/toolbox",
            "/system/xbin/sh",
            "/system/bin/sh",
            "/vendor/bin/sh",

            // ═══════════════════════════════════════════════════════
            // FRIDA ARTIFACTS
            // ═══════════════════════════════════════════════════════
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/data/local/tmp/fs",
            "/data/local/tmp/frida64",
            "/data/local/tmp/frida32",
            "/data/local/tmp/frida",
            "/data/local/tmp/aspen",
            "/data/local/tmp/agent.so",
            "/data/local/tmp/libfrida-gadget.so",
            "/data/local/tmp/gadget.so",
            "/data/local/tmp/gdbserver",
            "/data/local/tmp/lldb-server",
            "/data/local/tmp/linjector",

            // ═══════════════════════════════════════════════════════
            // XPOSED ARTIFACTS
            // ═══════════════════════════════════════════════════════
            "/system/framework/XposedBridge.jar",
            "/system/lib/libxposed_art.so",
            "/system/lib64/libxposed_art.so",
            "/system/bin/app_process_xposed",
            "/system/bin/app_process64_xposed",
            "/data/data/de.robv.android.xposed.installer",
            "/data/user/0/de.robv.android.xposed.installer",
            "/data/misc/riru",
            "/data/adb/riru",
            "/data/adb/lspd",
            "/data/misc/lspd",
            "/data/data/org.meowcat.edxposed.manager",
            "/data/data/org.lsposed.manager",
            "/data/user/0/org.lsposed.manager",
            "/data/adb/modules/riru-core",
            "/data/adb/modules/zygisk_lsposed",
            "/data/adb/modules/zygisk-next",

            // ═══════════════════════════════════════════════════════
            // HOOKING FRAMEWORK ARTIFACTS
            // ═══════════════════════════════════════════════════════
            "/system/lib/libsandhook.so",
            "/system/lib64/libsandhook.so",
            "/system/lib/libepic.so",
            "/system/lib64/libepic.so",
            "/system/lib/libpine.so",
            "/system/lib64/libpine.so",
            "/system/lib/libandhook.so",
            "/system/lib64/libandhook.so",
            "/data/local/tmp/libsandhook.so",
            "/system/lib/libsubstrate.so",
            "/system/lib64/libsubstrate.so",
            "/data/local/tmp/substrate",
            "/Library/MobileSubstrate",
            "/data/data/me.weishu.exp",
            "/data/user/0/me.weishu.exp",
            "/system/lib/libc_malloc_debug_leak.so",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/qemu_pipe",

            // ═══════════════════════════════════════════════════════
            // QEMU/EMULATOR ARTIFACTS
            // ═══════════════════════════════════════════════════════
            "/dev/socket/qemud",
            "/dev/socket/baseband_genyd",
            "/dev/socket/genyd",
            "/dev/goldfish_pipe",
            "/dev/goldfish_sync",
            "/dev/qemu_trace",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/system/bin/androVM-prop",
            "/system/bin/microvirt-prop",
            "/system/bin/nox-prop",
            "/system/bin/ttVM-prop",
            "/system/bin/nemuVM-prop",
            "/system/bin/genymotion-vbox",
            "/system/bin/genymotion-vbox-sf",
            "/system/bin/windroyed",
            "/system/lib/libnoxspeedup.so",
            "/system/lib/libnoxd.so",
            "/system/bin/bstfolder",
            "/system/bin/HD-Aapt",

            // ═══════════════════════════════════════════════════════
            // CONTAINER ARTIFACTS
            // ═══════════════════════════════════════════════════════
            "/system/lib/libndk_translation.so",
            "/system/lib64/libndk_translation.so",
            "/system/lib/libhoudini.so",
            "/system/lib64/libhoudini.so",
            "/system/bin/houdini",
            "/vendor/lib/libhoudini.so",
            "/vendor/lib64/libhoudini.so",
            "/data/data/com.lbe.parallel.intl",
            "/data/data/com.excelliance.dualservice",
            "/data/data/com.vmos.pro",
            "/data/data/com.vphonegao.dual",
            "/data/data/io.va.exposed",
            "/data/data/com.polestar.super.clone",
            "/data/data/com.cloneapp.parallelspace.dualspace",
            "/data/data/com.oasisfeng.island",
            "/data/data/net.typeblog.shelter",
            "/data/data/com.bly.dkplat",

            // ═══════════════════════════════════════════════════════
            // KERNEL INTERFACES
            // ═══════════════════════════════════════════════════════
            "/dev/binder",
            "/dev/hwbinder",
            "/dev/vndbinder",
            "/dev/ashmem",
            "/dev/ion",
            "/dev/pmsg0",
            "/dev/null",
            "/dev/zero",
            "/dev/urandom",
            "/dev/random",
            "/dev/kmsg",
            "/dev/fuse",
            "/dev/socket",
            "/dev/socket/zygote",
            "/dev/socket/zygote_secondary",
            "/dev/socket/property_service",
            "/dev/socket/adbd",
            "/dev/socket/logd",
            "/dev/socket/logdr",
            "/dev/socket/logdw",
            "/dev/__properties__",
            "/dev/__properties__/properties_serial",
            "/dev/block",
            "/dev/input",
            "/dev/graphics/fb0",
            "/dev/kgsl-3d0",
            "/dev/mali0",
            "/dev/pvrsrvkm",
            "/dev/tegra_dc_0",
            "/dev/tty",
            "/dev/ptmx",
            "/dev/alarm",
            "/dev/cpuctl",
            "/dev/cpuset",
            "/dev/stune",
            "/dev/tun",
            "/dev/dri/card0",
            "/dev/dri/renderD128",
            "/dev/rtc0",
            "/dev/input/event0",
            "/dev/input/event1",
            "/dev/input/event2",
            "/dev/input/event3",
            "/dev/input/event4",
            "/dev/input/event5",

            // ═══════════════════════════════════════════════════════
            // SECURITY SUBSYSTEMS
            // ═══════════════════════════════════════════════════════
            "/sys/fs/selinux/enforce",
            "/sys/fs/selinux/policy",
            "/sys/fs/selinux/status",
            "/sys/fs/selinux/booleans",
            "/sys/fs/selinux/load",
            "/sys/fs/selinux/checkreqprot",
            "/proc/sys/fs/protected_hardlinks",
            "/proc/sys/fs/protected_symlinks",
            "/proc/sys/fs/suid_dumpable",
            "/proc/sys/fs/file-nr",
            "/proc/sys/fs/file-max",
            "/proc/sys/kernel/randomize_va_space",
            "/proc/sys/kernel/pid_max",
            "/proc/sys/kernel/threads-max",
            "/proc/sys/kernel/yama/ptrace_scope",
            "/proc/sys/kernel/kptr_restrict",
            "/proc/sys/kernel/dmesg_restrict",
            "/proc/sys/kernel/osrelease",
            "/proc/sys/kernel/version",
            "/proc/sys/kernel/hostname",
            "/proc/sys/net/ipv4/ip_forward",
            "/proc/sys/net/ipv4/tcp_syncookies",
            "/proc/sys/vm/mmap_min_addr",
            "/proc/self/attr/current",
            "/proc/self/attr/prev",
            "/proc/self/attr/exec",
            "/proc/self/cmdline",
            "/proc/self/comm",
            "/proc/self/stat",
            "/proc/self/statm",
            "/proc/self/status",
            "/proc/self/wchan",
            "/proc/self/stack",
            "/proc/self/syscall",
            "/proc/self/cgroup",
            "/proc/self/mounts",
            "/proc/self/mountinfo",
            "/proc/self/maps",
            "/proc/self/smaps",
            "/proc/self/auxv",
            "/proc/self/exe",
            "/proc/self/cwd",
            "/proc/self/root",
            "/proc/self/fd",
            "/proc/self/environ",
            "/proc/self/limits",
            "/proc/self/sessionid",
            "/proc/self/loginuid",
            "/proc/self/oom_score",
            "/proc/self/oom_adj",

            // ═══════════════════════════════════════════════════════
            // SYSTEM DATA
            // ═══════════════════════════════════════════════════════
            "/proc/version",
            "/proc/cmdline",
            "/proc/uptime",
            "/proc/loadavg",
            "/proc/meminfo",
            "/proc/cpuinfo",
            "/proc/devices",
            "/proc/misc",
            "/proc/crypto",
            "/proc/diskstats",
            "/proc/partitions",
            "/proc/zoneinfo",
            "/proc/vmstat",
            "/proc/interrupts",
            "/proc/filesystems",
            "/proc/bus/input/devices",
            "/proc/device-tree/model",
            "/proc/device-tree/compatible",
            "/proc/net/tcp",
            "/proc/net/tcp6",
            "/proc/net/udp",
            "/proc/net/udp6",
            "/proc/net/unix",
            "/proc/net/route",
            "/proc/net/ipv6_route",
            "/proc/net/arp",
            "/proc/net/dev",
            "/proc/net/snmp",
            "/proc/net/netstat",
            "/proc/net/sockstat",
            "/proc/net/sockstat6",
            "/proc/net/wireless",
            "/proc/net/if_inet6",
            "/sys/devices/system/cpu/online",
            "/sys/devices/system/cpu/offline",
            "/sys/devices/system/cpu/present",
            "/sys/devices/system/cpu/possible",
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
            "/sys/devices/system/cpu/cpu0/topology/core_id",
            "/sys/devices/system/cpu/cpu0/topology/physical_package_id",
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone0/type",
            "/sys/class/power_supply/battery/uevent",
            "/sys/class/power_supply/battery/status",
            "/sys/class/power_supply/battery/capacity",
            "/sys/class/power_supply/battery/voltage_now",
            "/sys/class/power_supply/battery/current_now",
            "/sys/class/power_supply/battery/temp",
            "/sys/class/net/wlan0/address",
            "/sys/class/net/wlan0/operstate",
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/backlight/panel/actual_brightness",
            "/sys/devices/soc0/soc_id",
            "/sys/devices/soc0/machine",
            "/sys/devices/soc0/family",
            "/sys/devices/soc0/revision",

            // ═══════════════════════════════════════════════════════
            // SYSTEM BINARIES
            // ═══════════════════════════════════════════════════════
            "/system/bin/logcat",
            "/system/bin/getprop",
            "/system/bin/setprop",
            "/system/bin/ping",
            "/system/bin/ifconfig",
            "/system/bin/ip",
            "/system/bin/netstat",
            "/system/bin/ps",
            "/system/bin/top",
            "/system/bin/grep",
            "/system/bin/cat",
            "/system/bin/ls",
            "/system/bin/chmod",
            "/system/bin/chown",
            "/system/bin/mount",
            "/system/bin/df",
            "/system/bin/reboot",
            "/system/bin/am",
            "/system/bin/pm",
            "/system/bin/service",
            "/system/bin/cmd",
            "/system/bin/dumpsys",
            "/system/bin/app_process",
            "/system/bin/app_process32",
            "/system/bin/app_process64",
            "/system/bin/linker",
            "/system/bin/linker64",
            "/system/bin/surfaceflinger",
            "/system/bin/servicemanager",
            "/system/bin/hwservicemanager",
            "/system/bin/vold",
            "/system/bin/netd",
            "/system/bin/installd",
            "/system/bin/keystore2",
            "/system/bin/debuggerd",
            "/system/bin/debuggerd64",
            "/vendor/bin/hw/android.hardware.drm@1.0-service",

            // ═══════════════════════════════════════════════════════
            // SYSTEM LIBRARIES
            // ═══════════════════════════════════════════════════════
            "/system/lib/libc.so",
            "/system/lib64/libc.so",
            "/system/lib/libm.so",
            "/system/lib64/libm.so",
            "/system/lib/libdl.so",
            "/system/lib64/libdl.so",
            "/system/lib/libz.so",
            "/system/lib64/libz.so",
            "/system/lib/liblog.so",
            "/system/lib64/liblog.so",
            "/system/lib/libbinder.so",
            "/system/lib64/libbinder.so",
            "/system/lib/libandroid_runtime.so",
            "/system/lib64/libandroid_runtime.so",
            "/system/lib/libart.so",
            "/system/lib64/libart.so",
            "/apex/com.android.runtime/lib64/bionic/libc.so",
            "/apex/com.android.runtime/lib64/bionic/libm.so",
            "/apex/com.android.runtime/lib64/bionic/libdl.so",
            "/apex/com.android.art/javalib/core-oj.jar",
            "/apex/com.android.art/javalib/core-libart.jar",
            "/system/framework/framework.jar",
            "/system/framework/services.jar",

            // ═══════════════════════════════════════════════════════
            // CONFIG FILES AND DIRECTORIES
            // ═══════════════════════════════════════════════════════
            "/system/build.prop",
            "/vendor/build.prop",
            "/product/build.prop",
            "/system_ext/build.prop",
            "/odm/etc/build.prop",
            "/odm/build.prop",
            "/vendor/etc/build.prop",
            "/default.prop",
            "/prop.default",
            "/system/etc/hosts",
            "/system/etc/resolv.conf",
            "/system/etc/fonts.xml",
            "/system/etc/security/cacerts",
            "/apex/com.android.conscrypt/cacerts",
            "/vendor/etc/fstab.default",
            "/vendor/etc/fstab.qcom",
            "/vendor/etc/fstab.mtk",
            "/data/system/packages.xml",
            "/data/system/packages.list",
            "/data",
            "/data/data",
            "/data/user/0",
            "/data/local",
            "/data/local/tmp",
            "/data/system",
            "/data/misc",
            "/sdcard",
            "/storage/emulated/0",
            "/storage/emulated/0/Android",
            "/storage/emulated/0/Android/data",
            "/storage/emulated/0/Download",
            "/mnt/sdcard",
            "/storage/self/primary",

            // ── KernelSU / APatch / Magisk module paths ──
            "/data/adb/ksud",
            "/data/adb/ksu/bin/busybox",
            "/data/adb/ksu/bin/ksud",
            "/data/adb/ap/bin/apd",
            "/data/adb/ap/bin/khost",
            "/data/adb/ap/bin/supercall",
            "/data/adb/shamiko",
            "/data/adb/shamiko/whitelist",
            "/data/adb/modules/zygisk_shamiko",
            "/data/adb/tricky_store",
            "/data/adb/tricky_store/target.txt",
            "/data/adb/pif.json",
            "/data/adb/pif.prop",
            "/data/adb/sn_fix",
            "/data/adb/modules/playintegrityfix",
            "/data/adb/modules/chiteroman-playintegrityfix",
            "/data/adb/modules/zygisk-next",
            "/data/adb/modules/re-zygisk",
            "/data/adb/post-fs-data.d",
            "/data/adb/service.d",
            "/data/adb/boot-completed.d",

            // ── Additional Root Traces ──
            "/dev/shamiko",
            "/dev/magisk_bridge",
            "/dev/magisk_daemon",
            "/system/bin/.su",
            "/system/xbin/.su",
            "/system/sbin/su",
            "/sbin/.core/mirror",
            "/sbin/.core/img",
            "/sbin/.core/db-0/magisk.db",

            // ── Hook / Injection / Traffic Inspection Tools ──
            "/data/local/tmp/hluda-server",
            "/data/local/tmp/strongR-frida-server",
            "/data/local/tmp/gum-js-loop",
            "/data/local/tmp/frida-agent.so",
            "/data/local/tmp/frida-agent-64.so",
            "/data/local/tmp/frida-agent-32.so",
            "/data/local/tmp/inject64",
            "/data/local/tmp/inject32",
            "/data/local/tmp/injector",
            "/data/local/tmp/hook",
            "/data/local/tmp/tcpdump",
            "/data/local/tmp/strace",
            "/data/local/tmp/nc",
            "/data/local/tmp/socat",
            "/data/local/tmp/mitmproxy-ca-cert.cer",
            "/data/local/tmp/burp-ca-cert.cer",
            "/data/local/tmp/charles-ssl-proxying.cer",
            "/system/bin/tcpdump",
            "/system/bin/strace",
            "/system/xbin/tcpdump",
            "/system/xbin/strace",

            // ── Patcher / Xposed / LSPosed / Magisk Apps ──
            "/data/data/com.chelpus.lackypatch",
            "/data/data/com.dimonvideo.luckypatcher",
            "/data/data/com.android.vending.billing.InAppBillingService.LUCK",
            "/data/misc/lspd/bin/lspd",
            "/data/misc/lspd/conf",
            "/data/system/xlua",
            "/data/system/taichi",
            "/system/framework/edxp.jar",
            "/data/user_de/0/org.lsposed.manager",
            "/data/data/me.weishu.taichi",
            "/data/data/com.topjohnwu.magisk",
            "/data/data/io.github.vvb2060.magisk",
            "/data/data/com.solohsu.android.edxp.manager",

            // ── Emulator Extensions ──
            "/system/bin/ldplayer-props",
            "/system/bin/ldbox-prop",
            "/system/bin/ldboxd",
            "/system/bin/ldmount",
            "/system/bin/microvirt-props",
            "/system/bin/microvirt-vbox-sf",
            "/system/bin/microvirtd",
            "/system/bin/HD-Aapt",
            "/system/bin/HD-SharedFolder",
            "/system/bin/HD-Quit",
            "/system/bin/BstkKVPSvc",
            "/system/lib/libmumu.so",
            "/system/lib64/libmumu.so",
            "/system/bin/nemu-prop",
            "/system/bin/nemud",
            "/system/bin/nemu-vbox-sf",
            "/system/bin/vbox-sf",
            "/system/bin/vboxpower",
            "/system/bin/vbox-control",
            "/sys/module/vboxguest",
            "/sys/module/vboxsf",
            "/sys/module/goldfish_audio",
            "/sys/module/goldfish_sync",
            "/sys/bus/platform/drivers/qemu_trace",
            "/sys/bus/platform/drivers/goldfish_pipe",

            // ── Container / Clone Data ──
            "/data/data/com.bignox.app",
            "/data/data/com.microvirt.tools",
            "/data/data/com.bluestacks.home",
            "/data/data/com.netease.mumu.cloner",
            "/data/data/com.parallel.space",
            "/data/data/com.parallel.space.pro",
            "/data/data/com.lbe.parallel.intl.arm64",
            "/data/data/com.excelliance.dualservice.arm64",
            "/data/data/com.excelliance.multiaccount",
            "/data/data/com.dual.dualspace",
            "/data/data/com.multi.parallel.dualspace",
            "/data/data/com.applisto.appcloner",
            "/data/data/com.applisto.appcloner.cloned",
            "/data/data/com.vphonegaga.titan",
            "/data/data/com.f1player",
            "/data/data/com.x8zs.sandbox",

            // ── QCOM / Kernel Extensions ──
            "/dev/qce",
            "/dev/qseecom",
            "/dev/smcinvoke",
            "/dev/teetz",
            "/dev/tfa98xx",
            "/dev/msm_irqbalance",
            "/dev/diag",
            "/dev/dma_heap",
            "/dev/dma_heap/system",
            "/dev/goodix_fp",
            "/dev/fpc1020",
            "/dev/esfp0",
            "/dev/elliptic0",
            "/dev/elliptic1",
            "/dev/sensor_hub",
            "/dev/nanohub",
            "/dev/iio:device0",
            "/dev/iio:device1",
            "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
            "/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies",
            "/sys/class/devfreq/soc:qcom,kgsl-3d0/cur_freq",
            "/sys/class/devfreq/13000000.mali/cur_freq",
            "/proc/asound/cards",
            "/proc/asound/devices",
            "/proc/asound/version",
            "/proc/asound/pcm",

            // ── HAL / Vendor Files ──
            "/vendor/etc/vintf/manifest.xml",
            "/system/etc/vintf/manifest.xml",
            "/vendor/etc/audio_policy_configuration.xml",
            "/vendor/etc/media_codecs.xml",
            "/vendor/etc/media_profiles_V1_0.xml",
            "/system/etc/permissions/platform.xml"
        )
    }

    // Raw per-path probe data (Java and native layers)
    val rawMatrix = mutableMapOf<String, Any>()

    /**
     * Run the comprehensive filesystem matrix probe.
     * @return Pair of (Java-layer entries, Native-layer entries)
     */
    fun collect(): Pair<Map<String, LayerEntry>, Map<String, LayerEntry>> {
        // Both maps are keyed by the same fs_probe key per path, and every loop pass writes both,
        // so each Java entry has a native counterpart under the same key.
        val javaEntries = mutableMapOf<String, LayerEntry>()
        // Receives one entry per key as well, either a graded native result or an UNAVAILABLE
        // placeholder when the native layer gave nothing usable for that path.
        val nativeEntries = mutableMapOf<String, LayerEntry>()

        // ── Native (JNI) probes for all paths; empty if the native call fails ──
        val nativeResults = try {
            // One JNI call covers the whole list up front rather than one call per path; the loop
            // looks results up with nativeResults[path], so the returned map has to be keyed by
            // the same path strings.
            NativeCollector.probePaths(PROBE_PATHS)
        } catch (_: Throwable) {
            // Catching Throwable also covers errors such as UnsatisfiedLinkError when the native
            // library is not loaded; with an empty map every path falls through to the UNAVAILABLE
            // branch below while the Java layer still runs normally.
            emptyMap<String, Any?>()
        }

        // Key derivation example: "/proc/self/maps" becomes "_proc_self_maps", and trim drops the
        // leading underscore, giving "fs_probe:proc_self_maps". Only slashes are replaced, so
        // dots, colons and hyphens stay, as in "fs_probe:dev_iio:device0", and paths such as
        // "/a_b" and "/a/b" would collapse to one key with the later pass winning.
        for (path in PROBE_PATHS) {
            // Attribute key: "fs_probe:" + path with slashes replaced by '_' and outer '_' trimmed
            val sysAttr = "fs_probe:" + path.replace('/', '_').trim('_')

            // --- Java-level probe (any Throwable is swallowed) ---
            val file = File(path)
            // Each query sits in its own try, so one throwing call records false, 0 or an empty
            // string for that attribute alone and the remaining queries still run. File.exists
            // follows symlinks, so a dangling link reads false here even though Os.lstat below can
            // still succeed on the link itself.
            val jExists = try { file.exists() } catch (_: Throwable) { false }
            // canRead drives both the Java grade and whether the open test below is attempted; a
            // path that exists but is unreadable never gets an open attempt.
            val jCanRead = try { file.canRead() } catch (_: Throwable) { false }
            // Write and execute results, and the hidden flag below, are only reported in the
            // attribute map and take no part in grading.
            val jCanWrite = try { file.canWrite() } catch (_: Throwable) { false }
            // canExecute on a directory reports search permission rather than the ability to run
            // it.
            val jCanExec = try { file.canExecute() } catch (_: Throwable) { false }
            // java.io.File counts only regular files as files, so isFile and isDirectory can both
            // be false for device nodes and sockets; such paths can still grade OK if readable.
            val jIsFile = try { file.isFile } catch (_: Throwable) { false }
            val jIsDir = try { file.isDirectory } catch (_: Throwable) { false }
            // On Unix-style systems isHidden only checks for a leading dot in the name, e.g.
            // "/system/bin/.ext" reports true regardless of permissions.
            val jIsHidden = try { file.isHidden } catch (_: Throwable) { false }
            // length() returns 0 for missing or unreadable paths, so a 0 here cannot be told apart
            // from an empty file without looking at exists; the catch default is the same 0.
            val jLength = try { file.length() } catch (_: Throwable) { 0L }
            // Returns 0 when the path is missing or its time cannot be read, matching the catch
            // default.
            val jLastMod = try { file.lastModified() } catch (_: Throwable) { 0L }
            // Canonicalisation resolves symlinks and relative parts, so for links such as
            // /proc/self/exe it exposes the target path; an IOException leaves an empty string.
            val jCanon = try { file.canonicalPath } catch (_: Throwable) { "" }

            // OS-level file metadata via Os.lstat
            var osMode: String? = null
            // All six stay null when lstat throws, which marks no data rather than a real zero
            // size, uid or inode; once lstat returns, all six are set together.
            var osSize: Long? = null
            var osUid: Int? = null
            var osGid: Int? = null
            var osIno: Long? = null
            var osMtime: Long? = null
            try {
                // lstat does not follow symlinks, so for a link it reports the link's own mode,
                // size and inode, unlike the Java queries above; it throws ErrnoException for a
                // missing path or denied search permission.
                val st: StructStat = Os.lstat(path)
                // Formats the mode in octal with a leading zero: a regular file with permissions
                // 0644 has st_mode 33188, which is 100644 in octal and becomes "0100644"; the
                // file-type bits stay in the string, so a 0755 directory gives "0040755".
                osMode = String.format("0%06o", st.st_mode)
                // For a symlink st_size is the length of the link text, not the target's size, so
                // it can differ from File.length() above.
                osSize = st.st_size
                osUid = st.st_uid
                osGid = st.st_gid
                osIno = st.st_ino
                // st_mtime is in seconds while File.lastModified is in milliseconds, so for the
                // same regular file the two values differ by a factor of about 1000.
                osMtime = st.st_mtime
            } catch (_: Throwable) {
                // lstat may throw if the file doesn't exist or permission denied
            }

            // Open status via FileInputStream
            val openStatus: String = if (jExists && jIsFile && jCanRead) {
                // Opening is tried only for readable regular files, so directories and special
                // files are never opened, and nothing is read.
                try {
                    // The use block closes the stream at once and yields the literal "OK"; the
                    // ignored parameter shows that only the success of opening is measured.
                    FileInputStream(file).use { _ -> "OK" }
                } catch (e: Throwable) {
                    // A failure is recorded by exception class name, e.g. FileNotFoundException
                    // when the kernel refuses the open even though canRead reported true.
                    e.javaClass.simpleName
                }
            } else {
                // The fallback order mirrors the grade below: missing beats unreadable, and the
                // final case covers readable paths that are not regular files, so a readable
                // directory yields NOT_ATTEMPTED.
                if (!jExists) "FILE_NOT_FOUND"
                else if (!jCanRead) "PERMISSION_DENIED"
                else "NOT_ATTEMPTED"
            }

            // Holds both the File results and the lstat fields in one map; nulls from a failed
            // lstat are kept as values rather than dropped, so every path carries the same
            // seventeen keys.
            val jAttrs: Map<String, Any?> = mapOf(
                "exists" to jExists,
                "can_read" to jCanRead,
                "can_write" to jCanWrite,
                "can_execute" to jCanExec,
                "is_file" to jIsFile,
                "is_directory" to jIsDir,
                "is_hidden" to jIsHidden,
                "length" to jLength,
                "last_modified" to jLastMod,
                "canonical_path" to jCanon,
                "os_mode" to osMode,
                "os_size" to osSize,
                "os_uid" to osUid,
                "os_gid" to osGid,
                "os_ino" to osIno,
                "os_mtime" to osMtime,
                "open_status" to openStatus
            )

            // Grade java
            val jGrade = when {
                // The Java grade rests only on exists and canRead, so a readable directory or
                // device node grades OK even when openStatus is NOT_ATTEMPTED or the open failed.
                !jExists -> "FILE_NOT_FOUND"
                !jCanRead -> "PERMISSION_DENIED"
                else -> "OK"
            }
            // Notes follow the same branch order as the grade; for OK they embed the length and
            // the octal mode, which prints as "mode=null" when lstat failed although File reported
            // the path readable.
            val jNotes = when {
                !jExists -> "Path does not exist"
                !jCanRead -> "Read permission denied by Java SDK"
                else -> "Readable (len=${jLength}, mode=${osMode})"
            }

            // Written before the native branch, so a Java entry exists for every path even when
            // the native side is UNAVAILABLE and the loop continues early.
            javaEntries[sysAttr] = LayerEntry(
                key = sysAttr,
                category = "FILESYSTEM",
                value = jAttrs,
                status = jGrade,
                source = "File($path) + Os.lstat",
                notes = jNotes
            )

            // --- Native (JNI) ---
            val nRaw = nativeResults[path]
            // The cast is unchecked: as? only confirms the value is a Map, not its key or value
            // types, so every field read below goes through its own safe cast with a default.
            @Suppress("UNCHECKED_CAST")
            val nItem = nRaw as? Map<String, Any?>

            // Null covers both a path absent from nativeResults and a value that is not a Map,
            // including every path when the JNI call failed and left an empty map.
            if (nItem == null) {
                // Native layer COMPLETELY unavailable for this path. Do NOT treat
                // this as "file does not exist" — we have no data either way.
                nativeEntries[sysAttr] = LayerEntry(
                    key = sysAttr,
                    category = "FILESYSTEM",
                    value = null,
                    status = "UNAVAILABLE",
                    source = "lstat64($path) + access + open",
                    notes = "Native layer returned no probe result for this path; existence is UNKNOWN, not false. (errno hints: access_f=null)"
                )
                // rawMatrix still gets a row for this path, with an empty native map rather than
                // null, so consumers can read both sides without null checks.
                rawMatrix[path] = mapOf(
                    "java" to jAttrs,
                    "native" to emptyMap<String, Any?>()
                )
                // Skips native grading, so a missing result is never turned into FILE_NOT_FOUND.
                continue
            }

            // A missing or non-Boolean exists value falls back to false, so a native item without
            // that field grades FILE_NOT_FOUND rather than UNAVAILABLE.
            val nExists = (nItem["exists"] as? Boolean) ?: false
            // access() returns 0 on success; a missing or non-numeric access_r defaults to -1,
            // which the grading below treats as denied, so exists=true with no access_r gives
            // PERMISSION_DENIED.
            val nAccR = (nItem["access_r"] as? Number)?.toInt() ?: -1
            // Used only in the OK note; a non-String mode becomes null and prints as "mode=null".
            val nMode = nItem["mode"] as? String

            // Declared without initialisers and assigned exactly once in each branch of the if
            // chain, which Kotlin checks for val.
            val nGrade: String
            val nNotes: String
            // The first failing check decides: existence wins over access, so an item with
            // exists=false and access_r=0 still grades FILE_NOT_FOUND.
            if (!nExists) {
                nGrade = "FILE_NOT_FOUND"
                // When the native item omits access_f_errno, 2 is shown, the POSIX value of
                // ENOENT; this default affects only the note text, not the grade.
                val af = nItem["access_f_errno"] ?: 2
                nNotes = "access(F_OK) failed (errno=$af)"
            } else if (nAccR != 0) {
                // Reached only when the path exists, so any non-zero access result, including the
                // -1 default, is read as a permission problem.
                nGrade = "PERMISSION_DENIED"
                // Likewise a missing access_r_errno is shown as 13, the POSIX value of EACCES; the
                // grade is already fixed by nAccR.
                val ar = nItem["access_r_errno"] ?: 13
                nNotes = "access(R_OK) denied (errno=$ar)"
            } else {
                // OK needs both existence and a zero access result; the native open outcome plays
                // no part in it.
                nGrade = "OK"
                // The note quotes the native mode string and open_status as given, so a failed
                // native open can sit beside an OK grade.
                nNotes = "lstat mode=$nMode, open=${nItem["open_status"]}"
            }

            // The native item itself is stored as the value, so every field the native layer
            // returned, not just the three read here, reaches consumers.
            nativeEntries[sysAttr] = LayerEntry(
                key = sysAttr,
                category = "FILESYSTEM",
                value = nItem,
                status = nGrade,
                source = "lstat64($path) + access + open",
                notes = nNotes
            )

            // Raw correlation data
            rawMatrix[path] = mapOf(
                "java" to jAttrs,
                "native" to nItem
            )
        }

        // First is the Java layer and second the native layer, matching the documented Pair order;
        // both maps share keys and list order.
        return Pair(javaEntries, nativeEntries)
    }
}
