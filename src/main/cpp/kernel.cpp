// NativeCollector's kernel and hardware probes: each reads /proc, /sys, /dev or libc at call time
// and reports an absent or unreadable node as null or as its errno text.
#include <dlfcn.h>
#include <fcntl.h>
#include <link.h>
#include <sched.h>
#include <sys/auxv.h>
#include <sys/eventfd.h>
#include <sys/mman.h>
#include <sys/prctl.h>
#include <sys/resource.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>
#include <linux/netlink.h>
#include <time.h>
#include <unistd.h>

#include <algorithm>
#include <cctype>
#include <cerrno>
#include <cstring>
#include <set>

#include "native_common.h"

static std::string hex(unsigned long v) {
    char buf[32];
    snprintf(buf, sizeof(buf), "0x%lx", v);
    return buf;
}

static int lineCount(const std::string& path) {
    FileRead r = readFile(path, 4 * 1024 * 1024);
    if (!r.ok) return -1;
    return static_cast<int>(splitLines(r.data).size());
}

// The files of a directory (at most kMaxEntries) as "name": trimmed text.
static void putDirFiles(JsonText& j, const std::string& dir) {
    for (const std::string& name : listDir(dir)) {
        std::string path = dir + "/" + name;
        struct stat st {};
        if (stat(path.c_str(), &st) != 0 || !S_ISREG(st.st_mode)) continue;
        putFile(j, name, path);
    }
}

// Lines of a file whose text before ':' starts with one of the prefixes, as fields.
static void putStatusLines(JsonText& j, const std::string& path, std::initializer_list<const char*> prefixes) {
    FileRead r = readFile(path);
    for (const std::string& line : splitLines(r.data)) {
        size_t colon = line.find(':');
        if (colon == std::string::npos) continue;
        std::string k = line.substr(0, colon);
        for (const char* p : prefixes) {
            if (startsWith(k, p)) {
                j.field(k, trim(line.substr(colon + 1)));
                break;
            }
        }
    }
}

JSON_FN(getPosixSyscallsNative) {
    struct utsname u {};
    if (uname(&u) == 0) {
        j.key("uname").beginObject().field("sysname", u.sysname).field("nodename", u.nodename)
            .field("release", u.release).field("version", u.version).field("machine", u.machine).endObject();
    } else {
        j.field("uname_error", strerror(errno));
    }
    j.field("uid", getuid()).field("euid", geteuid()).field("gid", getgid()).field("egid", getegid());
    j.field("pid", getpid());
    struct sysinfo si {};
    if (sysinfo(&si) == 0) {
        j.key("sysinfo").beginObject().field("uptime_s", si.uptime)
            .field("totalram_bytes", static_cast<unsigned long long>(si.totalram) * si.mem_unit)
            .field("freeram_bytes", static_cast<unsigned long long>(si.freeram) * si.mem_unit)
            .field("procs", si.procs).endObject();
    } else {
        j.field("sysinfo_error", strerror(errno));
    }
    for (auto lim : {std::make_pair("rlimit_nofile", RLIMIT_NOFILE), std::make_pair("rlimit_stack", RLIMIT_STACK)}) {
        struct rlimit rl {};
        if (getrlimit(lim.second, &rl) == 0) {
            j.key(lim.first).beginObject();
            if (rl.rlim_cur == RLIM_INFINITY) j.field("cur", "unlimited"); else j.field("cur", static_cast<unsigned long long>(rl.rlim_cur));
            if (rl.rlim_max == RLIM_INFINITY) j.field("max", "unlimited"); else j.field("max", static_cast<unsigned long long>(rl.rlim_max));
            j.endObject();
        } else {
            j.field(std::string(lim.first) + "_error", strerror(errno));
        }
    }
    cpu_set_t set;
    CPU_ZERO(&set);
    if (sched_getaffinity(0, sizeof(set), &set) == 0) {
        j.field("affinity_cpu_count", CPU_COUNT(&set));
    } else {
        j.field("affinity_error", strerror(errno));
    }
}

JSON_FN(getKernelHardwareNodesNative) {
    for (const char* n : {"machine", "family", "soc_id", "revision"}) {
        putFile(j, std::string("soc0_") + n, std::string("/sys/devices/soc0/") + n);
    }
    putFile(j, "proc_device_tree_model", "/proc/device-tree/model");
    putFile(j, "firmware_devicetree_model", "/sys/firmware/devicetree/base/model");
    for (const char* n : {"sys_vendor", "product_name", "board_name"}) {
        putFile(j, std::string("dmi_") + n, std::string("/sys/class/dmi/id/") + n);
    }
}

JSON_FN(getAuxvAndProcessStatusNative) {
    j.key("auxv").beginObject();
    j.field("AT_HWCAP", hex(getauxval(AT_HWCAP)));
    j.field("AT_HWCAP2", hex(getauxval(AT_HWCAP2)));
    j.field("AT_PAGESZ", getauxval(AT_PAGESZ));
    j.field("AT_CLKTCK", getauxval(AT_CLKTCK));
    j.field("AT_SECURE", getauxval(AT_SECURE));
    j.field("AT_PLATFORM", reinterpret_cast<const char*>(getauxval(AT_PLATFORM)));
    j.field("AT_BASE", hex(getauxval(AT_BASE)));
    j.endObject();
    FileRead status = readFile("/proc/self/status");
    if (status.ok) {
        j.key("process_status").beginObject();
        putKeyValueLines(j, status.data, ':');
        j.endObject();
    } else {
        j.field("process_status_error", strerror(status.err));
    }
}

JSON_FN(getDetailedMeminfoNative) {
    FileRead r = readFile("/proc/meminfo");
    if (!r.ok) {
        j.field("error", strerror(r.err));
    }
    for (const std::string& line : splitLines(r.data)) {
        size_t colon = line.find(':');
        if (colon == std::string::npos) continue;
        j.field(trim(line.substr(0, colon)), strtoll(line.c_str() + colon + 1, nullptr, 10));
    }
}

JSON_FN(getCpuTopologyAndFreqNative) {
    const std::string base = "/sys/devices/system/cpu/";
    std::vector<std::string> cpus = numberedEntries(base, "cpu");
    j.key("cpus").beginObject();
    for (const std::string& cpu : cpus) {
        std::string dir = base + cpu + "/";
        j.key(cpu).beginObject();
        putFile(j, "online", dir + "online");
        for (const char* f : {"cpuinfo_min_freq", "cpuinfo_max_freq", "scaling_cur_freq", "scaling_governor"}) {
            putFile(j, f, dir + "cpufreq/" + f);
        }
        for (const char* f : {"core_id", "physical_package_id", "cluster_id"}) putFile(j, f, dir + "topology/" + f);
        j.endObject();
    }
    j.endObject();
    j.field("cpu_count", cpus.size());
}

JSON_FN(getSysfsPowerSupplyExhaustiveNative) {
    const std::string base = "/sys/class/power_supply/";
    std::vector<std::string> supplies = listDir(base);
    j.key("power_supplies").beginObject();
    for (const std::string& s : supplies) {
        j.key(s).beginObject();
        for (const std::string& name : listDir(base + s)) {
            std::string path = base + s + "/" + name;
            struct stat st {};
            if (stat(path.c_str(), &st) != 0 || !S_ISREG(st.st_mode)) continue;
            FileRead r = readFile(path);
            if (!r.ok) continue;
            if (name == "uevent") {
                j.key("uevent").beginObject();
                putKeyValueLines(j, r.data, '=');
                j.endObject();
            } else {
                j.field(name, trim(r.data));
            }
        }
        j.endObject();
    }
    j.endObject();
    j.field("power_supply_count", supplies.size());
    if (access(base.c_str(), F_OK) != 0) j.field("error", strerror(errno));
}

JSON_FN(getKernelNetworkSocketsNative) {
    for (const char* proto : {"tcp", "tcp6", "udp", "udp6", "unix"}) {
        std::string path = std::string("/proc/net/") + proto;
        j.key(proto).beginObject();
        FileRead r = readFile(path, 4 * 1024 * 1024);
        if (!r.ok) {
            j.field("error", strerror(r.err)).endObject();
            continue;
        }
        std::vector<std::string> lines = splitLines(r.data);
        j.field("entries", lines.empty() ? 0 : lines.size() - 1);
        if (strcmp(proto, "unix") != 0) {
            // Listening: TCP state 0A (LISTEN); UDP state 07 (bound, unconnected).
            const char* listenState = proto[0] == 't' ? "0A" : "07";
            std::set<unsigned> ports;
            for (size_t i = 1; i < lines.size(); i++) {
                char local[128], remote[128], state[8];
                if (sscanf(lines[i].c_str(), "%*s %127s %127s %7s", local, remote, state) != 3) continue;
                if (strcmp(state, listenState) != 0) continue;
                const char* colon = strrchr(local, ':');
                if (colon) ports.insert(static_cast<unsigned>(strtoul(colon + 1, nullptr, 16)));
            }
            j.key("listening_ports").beginArray();
            for (unsigned p : ports) j.value(p);
            j.endArray();
        }
        j.endObject();
    }
}

JSON_FN(getKernelCryptoDriversNative) {
    FileRead r = readFile("/proc/crypto", 1024 * 1024);
    if (!r.ok) {
        j.field("error", strerror(r.err));
        return;
    }
    std::vector<std::string> blocks = splitOn(r.data, "\n\n");
    j.key("algorithms").beginArray();
    for (size_t i = 0; i < blocks.size() && i < kMaxEntries; i++) {
        j.beginObject();
        for (const char* k : {"name", "driver", "module", "priority", "type"}) j.field(k, findKeyValue(blocks[i], k, ":"));
        j.endObject();
    }
    j.endArray();
    j.field("algorithm_count", blocks.size());
}

JSON_FN(getKernelInputBusDevicesNative) {
    j.key("input_class_names").beginObject();
    for (const std::string& e : listDir("/sys/class/input")) putFile(j, e, "/sys/class/input/" + e + "/name");
    j.endObject();
    putFile(j, "input_handlers", "/proc/bus/input/handlers");
}

JSON_FN(getKernelAsoundDetailsNative) {
    for (const char* f : {"cards", "pcm", "version", "devices"}) putFile(j, f, std::string("/proc/asound/") + f);
}

JSON_FN(getThermalSubsystemExhaustiveNative) {
    const std::string base = "/sys/class/thermal/";
    j.key("thermal_zones").beginObject();
    for (const std::string& z : numberedEntries(base, "thermal_zone")) {
        j.key(z).beginObject();
        for (const char* f : {"type", "temp", "policy"}) putFile(j, f, base + z + "/" + f);
        j.endObject();
    }
    j.endObject();
    j.key("cooling_devices").beginObject();
    for (const std::string& c : numberedEntries(base, "cooling_device")) {
        j.key(c).beginObject();
        for (const char* f : {"type", "cur_state", "max_state"}) putFile(j, f, base + c + "/" + f);
        j.endObject();
    }
    j.endObject();
}

JSON_FN(getProcessMemoryAndTaskTreeNative) {
    FileRead statm = readFile("/proc/self/statm");
    long long v[7] = {0};
    if (statm.ok && sscanf(statm.data.c_str(), "%lld %lld %lld %lld %lld %lld %lld", &v[0], &v[1], &v[2], &v[3],
                           &v[4], &v[5], &v[6]) == 7) {
        j.key("statm_pages").beginObject().field("size", v[0]).field("resident", v[1]).field("shared", v[2])
            .field("text", v[3]).field("lib", v[4]).field("data", v[5]).field("dt", v[6]).endObject();
    } else {
        j.field("statm_error", statm.ok ? "unparsable" : strerror(statm.err));
    }
    j.key("vm_status").beginObject();
    putStatusLines(j, "/proc/self/status", {"Vm"});
    j.endObject();
    j.key("tasks").beginObject();
    std::vector<std::string> tasks = listDir("/proc/self/task");
    for (const std::string& t : tasks) putFile(j, t, "/proc/self/task/" + t + "/comm");
    j.endObject();
    j.field("task_count", tasks.size());
}

JSON_FN(getDynamicLinkerPhdrNative) {
    struct Module {
        std::string name;
        unsigned long addr;
        int phnum;
    };
    std::vector<Module> modules;
    dl_iterate_phdr(
        [](struct dl_phdr_info* info, size_t, void* data) {
            auto* out = static_cast<std::vector<Module>*>(data);
            out->push_back({info->dlpi_name ? info->dlpi_name : "", static_cast<unsigned long>(info->dlpi_addr),
                            info->dlpi_phnum});
            return 0;
        },
        &modules);
    j.key("modules").beginArray();
    for (size_t i = 0; i < modules.size() && i < 512; i++) {
        j.beginObject().field("name", modules[i].name).field("load_address", hex(modules[i].addr))
            .field("phnum", modules[i].phnum).endObject();
    }
    j.endArray();
    j.field("module_count", modules.size());
}

JSON_FN(getKernelVfsAndSecurityNative) {
    FileRead fs = readFile("/proc/filesystems");
    j.key("filesystems").beginArray();
    for (const std::string& line : splitLines(fs.data)) {
        std::string name = trim(line.substr(line.find('\t') == std::string::npos ? 0 : line.find('\t')));
        if (name.empty()) continue;
        j.beginObject().field("name", name).field("nodev", startsWith(line, "nodev")).endObject();
    }
    j.endArray();
    if (!fs.ok) j.field("filesystems_error", strerror(fs.err));
    j.field("mountinfo_line_count", lineCount("/proc/self/mountinfo"));
    putFile(j, "selinux_enforce", "/sys/fs/selinux/enforce");
    putFile(j, "attr_current", "/proc/self/attr/current");
}

JSON_FN(getKernelClocksAndEntropyNative) {
    for (const char* f : {"entropy_avail", "poolsize", "boot_id"}) {
        putFile(j, f, std::string("/proc/sys/kernel/random/") + f);
    }
    putFile(j, "current_clocksource", "/sys/devices/system/clocksource/clocksource0/current_clocksource");
    putFile(j, "available_clocksource", "/sys/devices/system/clocksource/clocksource0/available_clocksource");
    j.key("clock_resolution_ns").beginObject();
    for (const auto& c : namedClocks()) {
        struct timespec ts {};
        if (clock_getres(c.second, &ts) == 0) {
            j.field(c.first, static_cast<long long>(ts.tv_sec) * 1000000000LL + ts.tv_nsec);
        } else {
            j.nullField(c.first);
        }
    }
    j.endObject();
}

JSON_FN(getGpuAndTeeHardwareNative) {
    j.key("device_nodes").beginObject();
    for (const char* dev : {"/dev/kgsl-3d0", "/dev/mali0", "/dev/dri", "/dev/tee0", "/dev/qseecom",
                            "/dev/trusty-ipc-dev0"}) {
        j.field(dev, access(dev, F_OK) == 0);
    }
    j.endObject();
    j.key("dri_nodes").beginArray();
    for (const std::string& e : listDir("/dev/dri")) j.value("/dev/dri/" + e);
    j.endArray();
    putFile(j, "kgsl_gpu_model", "/sys/class/kgsl/kgsl-3d0/gpu_model");
}

// "true" when the library loads, else dlerror's text.
static void putLoadable(JsonText& j, const char* lib) {
    void* h = dlopen(lib, RTLD_NOW | RTLD_LOCAL);
    if (h != nullptr) {
        dlclose(h);
        j.key(lib).beginObject().field("loadable", true).endObject();
    } else {
        const char* err = dlerror();
        j.key(lib).beginObject().field("loadable", false).field("error", err ? err : "unknown").endObject();
    }
}

JSON_FN(getEglAndOpenSlesNative) {
    for (const char* lib : {"libEGL.so", "libGLESv2.so", "libOpenSLES.so", "libaaudio.so", "libvulkan.so"}) {
        putLoadable(j, lib);
    }
}

JSON_FN(getKernelCpuTopologyNative) {
    const std::string base = "/sys/devices/system/cpu/";
    for (const char* f : {"possible", "present", "online", "kernel_max"}) putFile(j, f, base + f);
    j.key("policy_related_cpus").beginObject();
    for (const std::string& p : numberedEntries(base + "cpufreq", "policy")) {
        putFile(j, p, base + "cpufreq/" + p + "/related_cpus");
    }
    j.endObject();
}

JSON_FN(getKernelNamespacesAndMemoryNative) {
    j.key("namespaces").beginObject();
    for (const std::string& ns : listDir("/proc/self/ns")) {
        char target[256];
        ssize_t n = readlink(("/proc/self/ns/" + ns).c_str(), target, sizeof(target) - 1);
        if (n >= 0) j.field(ns, std::string(target, static_cast<size_t>(n))); else j.field(ns, strerror(errno));
    }
    j.endObject();
    FileRead buddy = readFile("/proc/buddyinfo");
    if (buddy.ok) {
        j.key("buddyinfo").beginArray();
        for (const std::string& line : splitLines(buddy.data)) if (!trim(line).empty()) j.value(trim(line));
        j.endArray();
    } else {
        j.field("buddyinfo_error", strerror(buddy.err));
    }
}

JSON_FN(getKernelVirtualMemoryAndSchedulingNative) {
    for (const char* f : {"swappiness", "overcommit_memory", "min_free_kbytes", "dirty_ratio"}) {
        putFile(j, f, std::string("/proc/sys/vm/") + f);
    }
    int policy = sched_getscheduler(0);
    const char* name = policy == SCHED_OTHER ? "SCHED_OTHER" : policy == SCHED_FIFO ? "SCHED_FIFO"
                     : policy == SCHED_RR ? "SCHED_RR" : policy == SCHED_BATCH ? "SCHED_BATCH"
                     : policy == SCHED_IDLE ? "SCHED_IDLE" : "OTHER";
    if (policy >= 0) j.field("sched_policy", policy).field("sched_policy_name", name);
    else j.field("sched_policy_error", strerror(errno));
    errno = 0;
    int prio = getpriority(PRIO_PROCESS, 0);
    if (errno == 0) j.field("priority", prio); else j.field("priority_error", strerror(errno));
}

JSON_FN(getKernelProcStatAndSchedulingTunablesNative) {
    FileRead stat = readFile("/proc/stat", 1024 * 1024);
    if (stat.ok) {
        j.key("cpu_times").beginObject();
        for (const std::string& line : splitLines(stat.data)) {
            if (!startsWith(line, "cpu")) continue;
            size_t sp = line.find(' ');
            j.key(line.substr(0, sp)).beginArray();
            const char* p = line.c_str() + sp;
            char* end = nullptr;
            for (long long v = strtoll(p, &end, 10); end != p; v = strtoll(p, &end, 10)) {
                j.value(v);
                p = end;
            }
            j.endArray();
        }
        j.endObject();
        for (const char* k : {"ctxt", "btime", "processes"}) j.field(k, findKeyValue(stat.data, k, " "));
    } else {
        j.field("stat_error", strerror(stat.err));
    }
    putFile(j, "loadavg", "/proc/loadavg");
    putFile(j, "pid_max", "/proc/sys/kernel/pid_max");
    putFile(j, "threads_max", "/proc/sys/kernel/threads-max");
}

JSON_FN(getKernelNetworkProtocolsAndTcpTunablesNative) {
    FileRead protocols = readFile("/proc/net/protocols");
    if (protocols.ok) {
        j.key("protocols").beginArray();
        std::vector<std::string> lines = splitLines(protocols.data);
        for (size_t i = 1; i < lines.size(); i++) {
            std::string name = lines[i].substr(0, lines[i].find(' '));
            if (!name.empty()) j.value(name);
        }
        j.endArray();
    } else {
        j.field("protocols_error", strerror(protocols.err));
    }
    for (const char* f : {"tcp_congestion_control", "tcp_available_congestion_control", "tcp_rmem", "tcp_wmem",
                          "ip_local_port_range"}) {
        putFile(j, f, std::string("/proc/sys/net/ipv4/") + f);
    }
    putFile(j, "somaxconn", "/proc/sys/net/core/somaxconn");
}

JSON_FN(getKernelTimerSlackAndInotifyLimitsNative) {
    int slack = prctl(PR_GET_TIMERSLACK, 0, 0, 0, 0);
    if (slack >= 0) j.field("timer_slack_ns", slack); else j.field("timer_slack_error", strerror(errno));
    for (const char* f : {"max_user_watches", "max_user_instances", "max_queued_events"}) {
        putFile(j, std::string("inotify_") + f, std::string("/proc/sys/fs/inotify/") + f);
    }
    putFile(j, "file_max", "/proc/sys/fs/file-max");
    putFile(j, "file_nr", "/proc/sys/fs/file-nr");
}

JSON_FN(getKernelStorageGeometryAndFlashHealthNative) {
    const std::string base = "/sys/block/";
    j.key("block_devices").beginObject();
    for (const std::string& dev : listDir(base)) {
        j.key(dev).beginObject();
        putFile(j, "size_sectors", base + dev + "/size");
        putFile(j, "logical_block_size", base + dev + "/queue/logical_block_size");
        putFile(j, "rotational", base + dev + "/queue/rotational");
        putFile(j, "model", base + dev + "/device/model");
        j.endObject();
    }
    j.endObject();
}

JSON_FN(getKernelMassiveHardwareAndSysTunablesNative) {
    for (const char* f : {"hostname", "osrelease", "ostype", "randomize_va_space", "kptr_restrict",
                          "dmesg_restrict", "perf_event_paranoid"}) {
        putFile(j, f, std::string("/proc/sys/kernel/") + f);
    }
    FileRead modules = readFile("/proc/modules", 1024 * 1024);
    if (modules.ok) {
        std::vector<std::string> lines = splitLines(modules.data);
        j.key("modules").beginArray();
        for (size_t i = 0; i < lines.size() && i < kMaxEntries; i++) j.value(lines[i].substr(0, lines[i].find(' ')));
        j.endArray();
        j.field("module_count", lines.size());
    } else {
        j.field("modules_error", strerror(modules.err));
    }
}

JSON_FN(getKernelVulkanLimitsAndCpuIdleMatrixNative) {
    const std::string base = "/sys/devices/system/cpu/";
    j.key("cpuidle").beginObject();
    for (const std::string& cpu : numberedEntries(base, "cpu")) {
        std::vector<std::string> states = numberedEntries(base + cpu + "/cpuidle", "state");
        if (states.empty()) continue;
        j.key(cpu).beginObject();
        for (const std::string& s : states) {
            std::string dir = base + cpu + "/cpuidle/" + s + "/";
            j.key(s).beginObject();
            for (const char* f : {"name", "latency", "residency"}) putFile(j, f, dir + f);
            j.endObject();
        }
        j.endObject();
    }
    j.endObject();
    void* vk = dlopen("libvulkan.so", RTLD_NOW | RTLD_LOCAL);
    j.field("vulkan_loadable", vk != nullptr);
    if (vk != nullptr) {
        using EnumerateVersion = int (*)(uint32_t*);
        auto fn = reinterpret_cast<EnumerateVersion>(dlsym(vk, "vkEnumerateInstanceVersion"));
        uint32_t version = 0;
        if (fn != nullptr && fn(&version) == 0) {
            j.field("vulkan_instance_version", std::to_string(version >> 22) + "." +
                                                   std::to_string((version >> 12) & 0x3ff) + "." +
                                                   std::to_string(version & 0xfff));
        } else {
            j.nullField("vulkan_instance_version");
        }
        dlclose(vk);
    } else {
        const char* err = dlerror();
        j.field("vulkan_error", err ? err : "unknown");
    }
}

static const char* const kSuPaths[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/vendor/bin/su"};

JSON_FN(getKernelAuditTrapsAndGroundTruthNative) {
    FileRead status = readFile("/proc/self/status");
    std::optional<std::string> tracer = findKeyValue(status.data, "TracerPid", ":");
    j.field("tracer_pid", tracer);
    j.field("is_traced", tracer && *tracer != "0");
    FileRead maps = readFile("/proc/self/maps", 4 * 1024 * 1024);
    j.key("suspicious_maps").beginArray();
    int hits = 0;
    for (const std::string& line : splitLines(maps.data)) {
        std::string lower = line;
        std::transform(lower.begin(), lower.end(), lower.begin(), [](unsigned char c) { return std::tolower(c); });
        for (const char* word : {"frida", "xposed", "substrate", "magisk", "zygisk"}) {
            if (lower.find(word) != std::string::npos) {
                if (hits++ < 64) j.value(trim(line));
                break;
            }
        }
    }
    j.endArray();
    j.field("suspicious_maps_count", hits);
    j.key("su_binaries").beginObject();
    for (const char* p : kSuPaths) j.field(p, access(p, F_OK) == 0);
    j.endObject();
}

JSON_FN(getKernelExhaustiveCpuAndCoreRegistersNative) {
    FileRead r = readFile("/proc/cpuinfo", 1024 * 1024);
    std::vector<std::string> blocks = splitOn(r.data, "\n\n");
    j.key("processors").beginArray();
    for (size_t i = 0; i < blocks.size() && i < kMaxEntries; i++) {
        j.beginObject();
        putKeyValueLines(j, blocks[i], ':');
        j.endObject();
    }
    j.endArray();
    if (!r.ok) j.field("cpuinfo_error", strerror(r.err));
    const std::string base = "/sys/devices/system/cpu/";
    j.key("id_registers").beginObject();
    for (const std::string& cpu : numberedEntries(base, "cpu")) {
        std::string dir = base + cpu + "/regs/identification/";
        if (access(dir.c_str(), F_OK) != 0) continue;
        j.key(cpu).beginObject();
        putFile(j, "midr_el1", dir + "midr_el1");
        putFile(j, "revidr_el1", dir + "revidr_el1");
        j.endObject();
    }
    j.endObject();
}

JSON_FN(getKernelExhaustiveInputAndSensorsNative) {
    const std::string base = "/sys/class/input/";
    j.key("input_devices").beginObject();
    for (const std::string& dev : numberedEntries(base, "input")) {
        std::string dir = base + dev + "/";
        j.key(dev).beginObject();
        for (const char* f : {"name", "phys", "uniq"}) putFile(j, f, dir + f);
        j.key("id").beginObject();
        putDirFiles(j, dir + "id");
        j.endObject();
        j.key("capabilities").beginObject();
        putDirFiles(j, dir + "capabilities");
        j.endObject();
        j.endObject();
    }
    j.endObject();
    j.key("iio_devices").beginObject();
    for (const std::string& dev : listDir("/sys/bus/iio/devices")) putFile(j, dev, "/sys/bus/iio/devices/" + dev + "/name");
    j.endObject();
}

JSON_FN(getKernelExhaustiveVfsAndTrapsNative) {
    j.key("open_fds").beginObject();
    for (const std::string& fd : listDir("/proc/self/fd")) {
        char target[512];
        ssize_t n = readlink(("/proc/self/fd/" + fd).c_str(), target, sizeof(target) - 1);
        if (n >= 0) j.field(fd, std::string(target, static_cast<size_t>(n)));
    }
    j.endObject();
    FileRead mi = readFile("/proc/self/mountinfo", 1024 * 1024);
    if (mi.ok) {
        std::vector<std::string> lines = splitLines(mi.data);
        j.key("mountinfo").beginArray();
        for (size_t i = 0; i < lines.size() && i < kMaxEntries; i++) j.value(lines[i]);
        j.endArray();
        j.field("mountinfo_line_count", lines.size());
    } else {
        j.field("mountinfo_error", strerror(mi.err));
    }
}

JSON_FN(getKernelExhaustiveSelinuxAndMemoryProloguesNative) {
    for (const char* f : {"enforce", "policyvers", "deny_unknown"}) {
        putFile(j, std::string("selinux_") + f, std::string("/sys/fs/selinux/") + f);
    }
    putFile(j, "attr_current", "/proc/self/attr/current");
    putFile(j, "attr_prev", "/proc/self/attr/prev");
    FileRead env_ = readFile("/proc/self/environ", 256 * 1024);
    std::vector<std::string> entries = splitOn(env_.data, std::string(1, '\0'));
    j.key("environ_names").beginArray();
    for (size_t i = 0; i < entries.size() && i < kMaxEntries; i++) j.value(entries[i].substr(0, entries[i].find('=')));
    j.endArray();
    j.key("libc_prologues").beginObject();
    for (const char* sym : {"open", "read", "stat", "access"}) {
        void* addr = dlsym(RTLD_DEFAULT, sym);
        if (addr != nullptr) j.field(sym, hexBytes(static_cast<const unsigned char*>(addr), 16));
        else j.nullField(sym);
    }
    j.endObject();
}

JSON_FN(getKernelNetlinkAndBinderDriverNative) {
    int fd = socket(AF_NETLINK, SOCK_RAW | SOCK_CLOEXEC, NETLINK_ROUTE);
    if (fd >= 0) {
        j.field("netlink_route_socket", "OK");
        close(fd);
    } else {
        j.field("netlink_route_socket", strerror(errno)).field("netlink_route_errno", errno);
    }
    j.key("binder_devices").beginObject();
    for (const char* dev : {"/dev/binder", "/dev/hwbinder", "/dev/vndbinder"}) j.field(dev, access(dev, F_OK) == 0);
    j.endObject();
    j.field("proc_net_netlink_lines", lineCount("/proc/net/netlink"));
}

JSON_FN(getKernelSecurityCapabilitiesSignalsAndVdsoNative) {
    j.key("status").beginObject();
    putStatusLines(j, "/proc/self/status", {"Cap", "Sig", "NoNewPrivs", "Seccomp"});
    j.endObject();
    j.field("vdso_address", hex(getauxval(AT_SYSINFO_EHDR)));
    j.field("dumpable", prctl(PR_GET_DUMPABLE, 0, 0, 0, 0));
    j.field("no_new_privs", prctl(PR_GET_NO_NEW_PRIVS, 0, 0, 0, 0));
}

// ── Dual-path audit: libc against the raw syscall instruction ─────────
#if defined(__aarch64__)
static const char* kRawPath = "svc #0";
static long rawSyscall(long n, long a = 0, long b = 0, long c = 0, long d = 0) {
    register long x8 asm("x8") = n;
    register long x0 asm("x0") = a;
    register long x1 asm("x1") = b;
    register long x2 asm("x2") = c;
    register long x3 asm("x3") = d;
    asm volatile("svc #0" : "+r"(x0) : "r"(x8), "r"(x1), "r"(x2), "r"(x3) : "memory");
    return x0;
}
#elif defined(__x86_64__)
static const char* kRawPath = "syscall";
static long rawSyscall(long n, long a = 0, long b = 0, long c = 0, long d = 0) {
    long ret;
    register long r10 asm("r10") = d;
    asm volatile("syscall" : "=a"(ret) : "a"(n), "D"(a), "S"(b), "d"(c), "r"(r10) : "rcx", "r11", "memory");
    return ret;
}
#else
static const char* kRawPath = "syscall(2)";
static long rawSyscall(long n, long a = 0, long b = 0, long c = 0, long d = 0) {
    long r = syscall(n, a, b, c, d);
    return r < 0 ? -errno : r;
}
#endif

static bool putCheck(JsonText& j, const std::string& name, long libc, long raw) {
    bool agree = libc == raw;
    j.key(name).beginObject().field("libc", libc).field("raw", raw).field("agree", agree).endObject();
    return agree;
}

JSON_FN(getKernelDirectSvcAndVulnerabilitiesNative) {
    j.field("raw_path", kRawPath);
    bool all = true;
    j.key("checks").beginObject();
    all &= putCheck(j, "getpid", getpid(), rawSyscall(SYS_getpid));
    all &= putCheck(j, "getuid", getuid(), rawSyscall(SYS_getuid));
    struct utsname viaLibc {}, viaRaw {};
    int libcRet = uname(&viaLibc);
    long rawRet = rawSyscall(SYS_uname, reinterpret_cast<long>(&viaRaw));
    bool sameUname = libcRet == 0 && rawRet == 0 && strcmp(viaLibc.release, viaRaw.release) == 0 &&
                     strcmp(viaLibc.machine, viaRaw.machine) == 0;
    j.key("uname").beginObject().field("libc_release", viaLibc.release).field("raw_release", viaRaw.release)
        .field("agree", sameUname).endObject();
    all &= sameUname;
    for (const char* p : kSuPaths) {
        // libc gives -1 and errno; the raw call gives -errno. Both are compared as -errno.
        long libc = faccessat(AT_FDCWD, p, F_OK, 0) == 0 ? 0 : -errno;
        long raw = rawSyscall(SYS_faccessat, AT_FDCWD, reinterpret_cast<long>(p), F_OK);
        all &= putCheck(j, std::string("faccessat:") + p, libc, raw);
    }
    j.endObject();
    j.field("all_agree", all);
    j.key("cpu_vulnerabilities").beginObject();
    putDirFiles(j, "/sys/devices/system/cpu/vulnerabilities");
    j.endObject();
}

JSON_FN(getKernelSocketStackAndStatxNative) {
    j.key("sockets").beginObject();
    const std::pair<const char*, int> families[] = {{"AF_INET", AF_INET}, {"AF_INET6", AF_INET6}, {"AF_UNIX", AF_UNIX},
                                                    {"AF_NETLINK", AF_NETLINK}, {"AF_PACKET", AF_PACKET}};
    for (const auto& f : families) {
        int type = f.second == AF_NETLINK || f.second == AF_PACKET ? SOCK_RAW : SOCK_DGRAM;
        int fd = socket(f.second, type | SOCK_CLOEXEC, 0);
        j.key(f.first).beginObject();
        if (fd >= 0) {
            j.field("ok", true).field("fd", fd);
            close(fd);
        } else {
            j.field("ok", false).field("errno", errno).field("error", strerror(errno));
        }
        j.endObject();
    }
    j.endObject();
    j.key("statx").beginObject();
    for (const char* path : {"/", "/system", "/data"}) {
        struct statx sx {};
        j.key(path).beginObject();
        if (statx(AT_FDCWD, path, 0, STATX_BASIC_STATS, &sx) == 0) {
            j.field("mask", hex(sx.stx_mask)).field("blksize", sx.stx_blksize);
            j.field("size", static_cast<unsigned long long>(sx.stx_size)).field("mode", octalMode(sx.stx_mode));
        } else {
            j.field("error", strerror(errno));
        }
        j.endObject();
    }
    j.endObject();
}

JSON_FN(getKernelBusDevicesAndIpcPrimitivesNative) {
    j.key("bus_device_counts").beginObject();
    for (const char* bus : {"platform", "i2c", "spi", "usb", "pci"}) {
        std::string dir = std::string("/sys/bus/") + bus + "/devices";
        if (access(dir.c_str(), F_OK) == 0) j.field(bus, listDir(dir, 4096).size()); else j.nullField(bus);
    }
    j.endObject();
    for (const char* f : {"shmmax", "msgmax", "sem"}) putFile(j, f, std::string("/proc/sys/kernel/") + f);
    int mfd = memfd_create("elrilor_probe", MFD_CLOEXEC);
    if (mfd >= 0) {
        j.field("memfd_create", "available");
        close(mfd);
    } else {
        j.field("memfd_create", strerror(errno));
    }
    int efd = eventfd(0, EFD_CLOEXEC);
    if (efd >= 0) {
        j.field("eventfd", "available");
        close(efd);
    } else {
        j.field("eventfd", strerror(errno));
    }
}
