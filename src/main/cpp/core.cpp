// NativeCollector's core externals: properties, interfaces, CPU, clocks, process, libraries,
// mounts, the instruction dispatcher, path probes, directory inventory, input devices, the deep
// ground truth and file hashes.
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/utsname.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>

#include <cerrno>
#include <cstring>
#include <map>
#include <set>

#include "native_common.h"

JSON_FN(getSystemProperties) {
    for (const auto& p : allSystemProperties()) j.field(p.first, p.second);
}

JSON_FN(getNetworkInterfaces) {
    struct ifaddrs* list = nullptr;
    if (getifaddrs(&list) != 0) {
        j.field("network_interfaces_error", strerror(errno));
        return;
    }
    std::map<std::string, unsigned> flags;
    std::map<std::string, std::vector<std::pair<std::string, std::string>>> addresses;
    for (struct ifaddrs* a = list; a != nullptr; a = a->ifa_next) {
        if (a->ifa_name == nullptr) continue;
        flags[a->ifa_name] = a->ifa_flags;
        if (a->ifa_addr == nullptr) continue;
        char buf[INET6_ADDRSTRLEN] = {0};
        int family = a->ifa_addr->sa_family;
        if (family == AF_INET) {
            inet_ntop(AF_INET, &reinterpret_cast<sockaddr_in*>(a->ifa_addr)->sin_addr, buf, sizeof(buf));
            addresses[a->ifa_name].emplace_back("inet", buf);
        } else if (family == AF_INET6) {
            inet_ntop(AF_INET6, &reinterpret_cast<sockaddr_in6*>(a->ifa_addr)->sin6_addr, buf, sizeof(buf));
            addresses[a->ifa_name].emplace_back("inet6", buf);
        }
    }
    freeifaddrs(list);
    j.key("network_interfaces").beginObject();
    for (const auto& f : flags) {
        const std::string& name = f.first;
        j.key(name).beginObject();
        j.field("flags", f.second);
        j.field("up", (f.second & IFF_UP) != 0);
        j.field("loopback", (f.second & IFF_LOOPBACK) != 0);
        j.key("addresses").beginArray();
        for (const auto& a : addresses[name]) {
            j.beginObject().field("family", a.first).field("address", a.second).endObject();
        }
        j.endArray();
        putFile(j, "mtu", "/sys/class/net/" + name + "/mtu");
        putFile(j, "mac", "/sys/class/net/" + name + "/address");
        j.endObject();
    }
    j.endObject();
    j.field("network_interface_count", flags.size());
}

JSON_FN(getCpuInfo) {
    FileRead r = readFile("/proc/cpuinfo", 1024 * 1024);
    if (r.ok) {
        size_t end = r.data.find("\n\n");
        j.key("cpuinfo").beginObject();
        putKeyValueLines(j, r.data.substr(0, end), ':');
        j.endObject();
        int processors = 0;
        for (const std::string& line : splitLines(r.data)) {
            if (startsWith(line, "processor")) processors++;
        }
        j.field("cpu_processor_count", processors);
    } else {
        j.field("cpuinfo_error", strerror(r.err));
    }
    j.field("cpu_cores_online", sysconf(_SC_NPROCESSORS_ONLN));
    j.field("cpu_cores_configured", sysconf(_SC_NPROCESSORS_CONF));
}

static long long clockNs(clockid_t id) {
    struct timespec ts {};
    if (clock_gettime(id, &ts) != 0) return -1;
    return static_cast<long long>(ts.tv_sec) * 1000000000LL + ts.tv_nsec;
}

extern "C" JNIEXPORT jlongArray JNICALL Java_com_elrilor_jni_NativeCollector_getClockSnapshot(JNIEnv* env, jobject) {
    jlong values[4] = {clockNs(CLOCK_MONOTONIC_RAW), clockNs(CLOCK_REALTIME), clockNs(CLOCK_BOOTTIME),
                       clockNs(CLOCK_MONOTONIC)};
    jlongArray out = env->NewLongArray(4);
    if (out != nullptr) env->SetLongArrayRegion(out, 0, 4, values);
    return out;
}

JSON_FN(getTimingInfo) {
    j.key("timing_clocks").beginObject();
    for (const auto& c : namedClocks()) {
        j.key(c.first).beginObject();
        struct timespec ts {};
        if (clock_gettime(c.second, &ts) == 0) {
            j.field("time_ns", static_cast<long long>(ts.tv_sec) * 1000000000LL + ts.tv_nsec);
        } else {
            j.field("time_error", strerror(errno));
        }
        if (clock_getres(c.second, &ts) == 0) {
            j.field("resolution_ns", static_cast<long long>(ts.tv_sec) * 1000000000LL + ts.tv_nsec);
        } else {
            j.field("resolution_error", strerror(errno));
        }
        j.endObject();
    }
    j.endObject();
    FileRead up = readFile("/proc/uptime");
    double uptime = 0, idle = 0;
    if (up.ok && sscanf(up.data.c_str(), "%lf %lf", &uptime, &idle) == 2) {
        j.field("proc_uptime_seconds", uptime).field("proc_idle_seconds", idle);
    } else {
        j.nullField("proc_uptime_seconds").nullField("proc_idle_seconds");
    }
}

JSON_FN(getProcessInfo) {
    j.field("process_pid", getpid()).field("process_ppid", getppid());
    j.field("process_uid", getuid()).field("process_gid", getgid()).field("process_euid", geteuid());
    FileRead cmd = readFile("/proc/self/cmdline");
    if (cmd.ok) {
        std::string args = cmd.data;
        while (!args.empty() && args.back() == '\0') args.pop_back();
        for (char& c : args) if (c == '\0') c = ' ';
        j.field("process_cmdline", args);
    } else {
        j.nullField("process_cmdline");
    }
    putFile(j, "process_cgroup", "/proc/self/cgroup");
    FileRead status = readFile("/proc/self/status");
    std::string text = status.ok ? status.data : "";
    j.field("process_name", findKeyValue(text, "Name", ":"));
    j.field("process_state", findKeyValue(text, "State", ":"));
    j.field("process_threads", findKeyValue(text, "Threads", ":"));
}

JSON_FN(getLoadedLibraries) {
    FileRead maps = readFile("/proc/self/maps", 4 * 1024 * 1024);
    if (!maps.ok) {
        j.field("loaded_libraries_error", strerror(maps.err));
        return;
    }
    std::set<std::string> libs;
    for (const std::string& line : splitLines(maps.data)) {
        size_t slash = line.find('/');
        if (slash == std::string::npos) continue;
        std::string path = trim(line.substr(slash));
        size_t so = path.find(".so");
        if (so != std::string::npos && (so + 3 == path.size() || path[so + 3] == '.')) libs.insert(path);
    }
    j.key("loaded_libraries").beginArray();
    size_t listed = 0;
    for (const std::string& lib : libs) {
        if (listed++ >= 512) break;
        j.value(lib);
    }
    j.endArray();
    j.field("loaded_library_count", libs.size());
}

JSON_FN(getFilesystemInfo) {
    FileRead mounts = readFile("/proc/self/mounts", 1024 * 1024);
    if (mounts.ok) {
        std::vector<std::string> lines = splitLines(mounts.data);
        j.key("mounts").beginArray();
        size_t listed = 0;
        for (const std::string& line : lines) {
            if (listed++ >= kMaxEntries) break;
            char dev[512], dir[512], type[128], opts[1024];
            if (sscanf(line.c_str(), "%511s %511s %127s %1023s", dev, dir, type, opts) != 4) continue;
            j.beginObject().field("device", dev).field("mount_point", dir).field("type", type)
                .field("options", opts).endObject();
        }
        j.endArray();
        j.field("mount_count", lines.size());
    } else {
        j.field("mounts_error", strerror(mounts.err));
    }
    j.key("statvfs").beginObject();
    for (const char* path : {"/", "/data", "/system", "/tmp"}) {
        j.key(path).beginObject();
        struct statvfs sv {};
        if (statvfs(path, &sv) == 0) {
            j.field("block_size", static_cast<unsigned long long>(sv.f_frsize));
            j.field("total_bytes", static_cast<unsigned long long>(sv.f_blocks) * sv.f_frsize);
            j.field("free_bytes", static_cast<unsigned long long>(sv.f_bfree) * sv.f_frsize);
            j.field("available_bytes", static_cast<unsigned long long>(sv.f_bavail) * sv.f_frsize);
        } else {
            j.field("error", strerror(errno));
        }
        j.endObject();
    }
    j.endObject();
}

// ── executeNativeInstruction ─────────────────────────────────────────
static std::string optString(JNIEnv* env, jobject params, const char* name) {
    if (params == nullptr) return "";
    jclass cls = env->GetObjectClass(params);
    jmethodID m = env->GetMethodID(cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    env->DeleteLocalRef(cls);
    if (m == nullptr) return "";
    jstring key = env->NewStringUTF(name);
    auto value = static_cast<jstring>(env->CallObjectMethod(params, m, key));
    env->DeleteLocalRef(key);
    std::string out = fromJString(env, value);
    if (value) env->DeleteLocalRef(value);
    return out;
}

static std::string instructionResult(const char* status, const std::optional<std::string>& value,
                                     const std::string& notes) {
    JsonText j;
    j.beginObject().field("status", status).field("value", value).field("notes", notes).endObject();
    return j.str();
}

static std::string fileFailure(const std::string& path, int err) {
    bool absentOrDenied = err == ENOENT || err == ENOTDIR || err == EACCES || err == EPERM;
    return instructionResult(absentOrDenied ? "UNAVAILABLE" : "ERROR", std::nullopt,
                             path + ": errno=" + std::to_string(err) + " (" + strerror(err) + ")");
}

static std::string runInstruction(JNIEnv* env, const std::string& method, jobject params) {
    if (method == "SYSPROP") {
        std::string prop = optString(env, params, "prop");
        std::optional<std::string> value = systemProperty(prop);
        if (!value) return instructionResult("UNAVAILABLE", std::nullopt, "Property " + prop + " is not set");
        return instructionResult("OK", value, "");
    }
    if (method == "SYSCONF") {
        static const std::map<std::string, int> constants = {
            {"NPROCESSORS_ONLN", _SC_NPROCESSORS_ONLN}, {"NPROCESSORS_CONF", _SC_NPROCESSORS_CONF},
            {"PAGESIZE", _SC_PAGESIZE}, {"PHYS_PAGES", _SC_PHYS_PAGES}, {"CLK_TCK", _SC_CLK_TCK}};
        std::string name = optString(env, params, "constant");
        auto it = constants.find(name);
        if (it == constants.end()) return instructionResult("UNSUPPORTED", std::nullopt, "Unknown sysconf constant " + name);
        errno = 0;
        long v = sysconf(it->second);
        if (v < 0) return instructionResult("ERROR", std::nullopt, std::string("sysconf failed: ") + strerror(errno));
        return instructionResult("OK", std::to_string(v), "");
    }
    if (method == "READ_FILE" || method == "FILE_KEY_VALUE") {
        std::string path = optString(env, params, "path");
        FileRead r = readFile(path);
        if (!r.ok) return fileFailure(path, r.err);
        if (method == "READ_FILE") return instructionResult("OK", r.data, "");
        std::string key = optString(env, params, "key");
        std::string delim = optString(env, params, "delim");
        std::optional<std::string> value = findKeyValue(r.data, key, delim.empty() ? ":" : delim);
        if (!value) return instructionResult("UNAVAILABLE", std::nullopt, "No line for key " + key + " in " + path);
        return instructionResult("OK", value, "");
    }
    if (method == "FILE_HASH") {
        std::string path = optString(env, params, "path");
        std::string sha;
        int err = 0;
        if (!hashFile(path, &sha, nullptr, &err)) return fileFailure(path, err);
        return instructionResult("OK", sha, "");
    }
    return instructionResult("UNSUPPORTED", std::nullopt, "Unknown native method " + method);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_elrilor_jni_NativeCollector_executeNativeInstruction(
    JNIEnv* env, jobject, jstring method, jobject params) {
    std::string text = runInstruction(env, fromJString(env, method), params);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        text = instructionResult("ERROR", std::nullopt, "Java exception while reading params");
    }
    return env->NewStringUTF(text.c_str());
}

// ── Paths, directories, input devices ───────────────────────────────
extern "C" JNIEXPORT jobject JNICALL Java_com_elrilor_jni_NativeCollector_probePathsNative(
    JNIEnv* env, jobject, jobjectArray paths) {
    JsonText j;
    j.beginObject();
    jsize n = paths ? env->GetArrayLength(paths) : 0;
    for (jsize i = 0; i < n; i++) {
        auto p = static_cast<jstring>(env->GetObjectArrayElement(paths, i));
        std::string path = fromJString(env, p);
        env->DeleteLocalRef(p);
        j.key(path).beginObject();
        struct stat st {};
        bool exists = lstat(path.c_str(), &st) == 0;
        j.field("exists", exists);
        int af = access(path.c_str(), F_OK);
        int afErr = af == 0 ? 0 : errno;
        int ar = access(path.c_str(), R_OK);
        int arErr = ar == 0 ? 0 : errno;
        j.field("access_f", af).field("access_r", ar).field("access_f_errno", afErr).field("access_r_errno", arErr);
        if (exists) {
            j.field("mode", octalMode(st.st_mode)).field("size", static_cast<long long>(st.st_size));
            j.field("uid", st.st_uid).field("gid", st.st_gid);
        } else {
            j.nullField("mode").nullField("size").nullField("uid").nullField("gid");
        }
        int fd = open(path.c_str(), O_RDONLY | O_NONBLOCK | O_CLOEXEC | O_NOCTTY);
        int openErr = fd >= 0 ? 0 : errno;
        if (fd >= 0) close(fd);
        j.field("open_status", openErr == 0 ? "OK" : strerror(openErr)).field("open_errno", openErr);
        j.endObject();
    }
    j.endObject();
    return newJsonObject(env, j.str());
}

static const char* fileType(mode_t mode) {
    if (S_ISREG(mode)) return "file";
    if (S_ISDIR(mode)) return "dir";
    if (S_ISLNK(mode)) return "link";
    if (S_ISCHR(mode)) return "char";
    if (S_ISBLK(mode)) return "block";
    if (S_ISFIFO(mode)) return "fifo";
    if (S_ISSOCK(mode)) return "socket";
    return "unknown";
}

extern "C" JNIEXPORT jobject JNICALL Java_com_elrilor_jni_NativeCollector_inventoryDirectoryNative(
    JNIEnv* env, jobject, jstring dirPath) {
    std::string dir = fromJString(env, dirPath);
    JsonText j;
    j.beginArray();
    for (const std::string& name : listDir(dir)) {
        struct stat st {};
        if (lstat((dir + "/" + name).c_str(), &st) != 0) continue;
        j.beginObject().field("name", name).field("type", fileType(st.st_mode));
        j.field("size", static_cast<long long>(st.st_size)).field("mode", octalMode(st.st_mode));
        j.field("uid", st.st_uid).field("gid", st.st_gid).field("mtime", static_cast<long long>(st.st_mtime));
        j.endObject();
    }
    j.endArray();
    return newJsonArray(env, j.str());
}

static std::string afterEquals(const std::string& line, const std::string& name) {
    size_t pos = line.find(name + "=");
    if (pos == std::string::npos) return "";
    std::string rest = line.substr(pos + name.size() + 1);
    if (!rest.empty() && rest[0] == '"') {
        size_t end = rest.find('"', 1);
        return rest.substr(1, end == std::string::npos ? std::string::npos : end - 1);
    }
    return rest.substr(0, rest.find(' '));
}

JSON_FN(getInputDevicesNative) {
    FileRead r = readFile("/proc/bus/input/devices", 256 * 1024);
    if (!r.ok) {
        j.field("error", strerror(r.err));
        return;
    }
    j.key("devices").beginArray();
    int count = 0;
    bool open = false;
    for (const std::string& line : splitLines(r.data)) {
        if (line.size() < 3 || line[1] != ':') {
            if (open) { j.endObject(); open = false; }
            continue;
        }
        if (!open) {
            if (count >= static_cast<int>(kMaxEntries)) break;
            j.beginObject();
            open = true;
            count++;
        }
        std::string body = line.substr(3);
        switch (line[0]) {
            case 'I':
                j.field("bus", afterEquals(body, "Bus")).field("vendor", afterEquals(body, "Vendor"));
                j.field("product", afterEquals(body, "Product")).field("version", afterEquals(body, "Version"));
                break;
            case 'N': j.field("name", afterEquals(body, "Name")); break;
            case 'P': j.field("phys", afterEquals(body, "Phys")); break;
            case 'S': j.field("sysfs", afterEquals(body, "Sysfs")); break;
            case 'H': j.field("handlers", trim(body.substr(body.find('=') + 1))); break;
            default: break;
        }
    }
    if (open) j.endObject();
    j.endArray();
    j.field("device_count", count);
}

JSON_FN(getDeepNativeGroundTruth) {
    struct utsname u {};
    if (uname(&u) == 0) {
        j.field("uname_sysname", u.sysname).field("uname_nodename", u.nodename).field("uname_release", u.release);
        j.field("uname_version", u.version).field("uname_machine", u.machine);
    } else {
        j.field("uname_error", strerror(errno));
    }
    putFile(j, "proc_version", "/proc/version");
    putFile(j, "proc_cmdline", "/proc/cmdline");
    j.field("page_size", sysconf(_SC_PAGESIZE));
    j.field("cores_online", sysconf(_SC_NPROCESSORS_ONLN)).field("cores_configured", sysconf(_SC_NPROCESSORS_CONF));
    putFile(j, "selinux_enforce", "/sys/fs/selinux/enforce");
    j.key("build_properties").beginObject();
    for (const auto& p : allSystemProperties()) {
        const std::string& n = p.first;
        if (startsWith(n, "ro.product.") || startsWith(n, "ro.build.version.") || n == "ro.build.fingerprint" ||
            n == "ro.hardware" || n == "ro.board.platform") {
            j.field(n, p.second);
        }
    }
    j.endObject();
}

extern "C" JNIEXPORT jobject JNICALL Java_com_elrilor_jni_NativeCollector_computeFileHashNative(
    JNIEnv* env, jobject, jstring path) {
    JsonText j;
    putFileHash(j, fromJString(env, path));
    return newJsonObject(env, j.str());
}

JSON_FN(getSystemIntegrityHashesNative) {
    for (const char* path : {"/system/bin/app_process64", "/system/bin/linker64", "/system/lib64/libc.so",
                             "/system/lib64/libart.so", "/system/framework/framework.jar", "/proc/self/exe"}) {
        j.key(path);
        putFileHash(j, path);
    }
}
