#include "native_common.h"

#include <dirent.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <sys/system_properties.h>
#include <unistd.h>

#include <algorithm>
#include <cerrno>
#include <cstring>
#include <strings.h>

FileRead readFile(const std::string& path, size_t maxBytes) {
    int fd = open(path.c_str(), O_RDONLY | O_CLOEXEC);
    if (fd < 0) return {false, "", errno};
    std::string data;
    char buf[4096];
    while (data.size() < maxBytes) {
        ssize_t n = read(fd, buf, std::min(sizeof(buf), maxBytes - data.size()));
        if (n < 0) {
            if (errno == EINTR) continue;
            int err = errno;
            close(fd);
            return {false, "", err};
        }
        if (n == 0) break;
        data.append(buf, static_cast<size_t>(n));
    }
    close(fd);
    return {true, data, 0};
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n");
    if (b == std::string::npos) return "";
    size_t e = s.find_last_not_of(" \t\r\n");
    return s.substr(b, e - b + 1);
}

std::optional<std::string> readTrimmed(const std::string& path) {
    FileRead r = readFile(path);
    if (!r.ok) return std::nullopt;
    return trim(r.data);
}

std::vector<std::string> splitLines(const std::string& s) {
    std::vector<std::string> lines;
    size_t start = 0;
    while (start < s.size()) {
        size_t nl = s.find('\n', start);
        if (nl == std::string::npos) nl = s.size();
        lines.push_back(s.substr(start, nl - start));
        start = nl + 1;
    }
    return lines;
}

std::vector<std::string> splitOn(const std::string& s, const std::string& sep) {
    std::vector<std::string> pieces;
    size_t start = 0;
    while (start < s.size()) {
        size_t end = s.find(sep, start);
        if (end == std::string::npos) end = s.size();
        std::string piece = s.substr(start, end - start);
        if (!trim(piece).empty()) pieces.push_back(piece);
        start = end + sep.size();
    }
    return pieces;
}

std::vector<std::string> listDir(const std::string& dir, size_t maxEntries) {
    std::vector<std::string> names;
    DIR* d = opendir(dir.c_str());
    if (d == nullptr) return names;
    while (struct dirent* e = readdir(d)) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        names.push_back(e->d_name);
        if (names.size() >= maxEntries) break;
    }
    closedir(d);
    std::sort(names.begin(), names.end());
    return names;
}

bool startsWith(const std::string& s, const std::string& prefix) {
    return s.compare(0, prefix.size(), prefix) == 0;
}

bool isDigits(const std::string& s) {
    return !s.empty() && std::all_of(s.begin(), s.end(), [](char c) { return c >= '0' && c <= '9'; });
}

std::vector<std::string> numberedEntries(const std::string& dir, const std::string& prefix) {
    std::vector<std::string> out;
    for (const std::string& name : listDir(dir, 4096)) {
        if (startsWith(name, prefix) && isDigits(name.substr(prefix.size()))) out.push_back(name);
        if (out.size() >= kMaxEntries) break;
    }
    std::sort(out.begin(), out.end(), [&](const std::string& a, const std::string& b) {
        return std::stol(a.substr(prefix.size())) < std::stol(b.substr(prefix.size()));
    });
    return out;
}

std::string octalMode(mode_t mode) {
    char buf[16];
    snprintf(buf, sizeof(buf), "0%06o", static_cast<unsigned>(mode));
    return buf;
}

const std::vector<std::pair<const char*, clockid_t>>& namedClocks() {
    static const std::vector<std::pair<const char*, clockid_t>> clocks = {
        {"CLOCK_REALTIME", CLOCK_REALTIME},
        {"CLOCK_MONOTONIC", CLOCK_MONOTONIC},
        {"CLOCK_MONOTONIC_RAW", CLOCK_MONOTONIC_RAW},
        {"CLOCK_BOOTTIME", CLOCK_BOOTTIME},
        {"CLOCK_REALTIME_COARSE", CLOCK_REALTIME_COARSE},
        {"CLOCK_MONOTONIC_COARSE", CLOCK_MONOTONIC_COARSE},
        {"CLOCK_PROCESS_CPUTIME_ID", CLOCK_PROCESS_CPUTIME_ID},
        {"CLOCK_THREAD_CPUTIME_ID", CLOCK_THREAD_CPUTIME_ID},
    };
    return clocks;
}

void putFile(JsonText& j, const std::string& key, const std::string& path) {
    j.field(key, readTrimmed(path));
}

void putTextOrError(JsonText& j, const std::string& key, const std::string& path) {
    FileRead r = readFile(path);
    if (r.ok) {
        j.field(key, r.data);
    } else {
        j.key(key).beginObject().field("error", strerror(r.err)).endObject();
    }
}

void putKeyValueLines(JsonText& j, const std::string& text, char delim) {
    for (const std::string& line : splitLines(text)) {
        size_t pos = line.find(delim);
        if (pos == std::string::npos) continue;
        std::string k = trim(line.substr(0, pos));
        if (k.empty()) continue;
        j.field(k, trim(line.substr(pos + 1)));
    }
}

std::optional<std::string> findKeyValue(const std::string& text, const std::string& key,
                                        const std::string& delim) {
    if (delim.empty()) return std::nullopt;
    std::string wanted = trim(key);
    for (const std::string& line : splitLines(text)) {
        size_t pos = line.find(delim);
        if (pos == std::string::npos) continue;
        std::string k = trim(line.substr(0, pos));
        if (k.size() == wanted.size() && strcasecmp(k.c_str(), wanted.c_str()) == 0) {
            return trim(line.substr(pos + delim.size()));
        }
    }
    return std::nullopt;
}

// ── SHA-256 (FIPS 180-4) ──────────────────────────────────────────────
static const uint32_t kSha256K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

static inline uint32_t rotr(uint32_t x, int n) { return (x >> n) | (x << (32 - n)); }

Sha256::Sha256()
    : h_{0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19} {}

void Sha256::block(const unsigned char* p) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++) {
        w[i] = (uint32_t(p[4 * i]) << 24) | (uint32_t(p[4 * i + 1]) << 16) | (uint32_t(p[4 * i + 2]) << 8) |
               uint32_t(p[4 * i + 3]);
    }
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = rotr(w[i - 15], 7) ^ rotr(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = rotr(w[i - 2], 17) ^ rotr(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = h_[0], b = h_[1], c = h_[2], d = h_[3], e = h_[4], f = h_[5], g = h_[6], h = h_[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + kSha256K[i] + w[i];
        uint32_t t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h_[0] += a; h_[1] += b; h_[2] += c; h_[3] += d; h_[4] += e; h_[5] += f; h_[6] += g; h_[7] += h;
}

void Sha256::update(const unsigned char* data, size_t len) {
    totalBits_ += uint64_t(len) * 8;
    while (len > 0) {
        size_t take = std::min(len, sizeof(buf_) - bufLen_);
        memcpy(buf_ + bufLen_, data, take);
        bufLen_ += take;
        data += take;
        len -= take;
        if (bufLen_ == sizeof(buf_)) {
            block(buf_);
            bufLen_ = 0;
        }
    }
}

std::string Sha256::hexDigest() {
    uint64_t bits = totalBits_;
    unsigned char pad = 0x80;
    update(&pad, 1);
    unsigned char zero = 0;
    while (bufLen_ != 56) update(&zero, 1);
    unsigned char len[8];
    for (int i = 0; i < 8; i++) len[i] = static_cast<unsigned char>(bits >> (56 - 8 * i));
    update(len, 8);
    unsigned char digest[32];
    for (int i = 0; i < 8; i++) {
        for (int k = 0; k < 4; k++) digest[4 * i + k] = static_cast<unsigned char>(h_[i] >> (24 - 8 * k));
    }
    return hexBytes(digest, sizeof(digest));
}

// ── CRC-32 (IEEE 802.3, reflected, polynomial 0xEDB88320) ─────────────
uint32_t crc32Update(uint32_t crc, const unsigned char* data, size_t len) {
    crc = ~crc;
    for (size_t i = 0; i < len; i++) {
        crc ^= data[i];
        for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return ~crc;
}

std::string hexBytes(const unsigned char* data, size_t len) {
    static const char* digits = "0123456789abcdef";
    std::string out;
    out.reserve(len * 2);
    for (size_t i = 0; i < len; i++) {
        out += digits[data[i] >> 4];
        out += digits[data[i] & 0xf];
    }
    return out;
}

bool hashFile(const std::string& path, std::string* sha256Hex, uint32_t* crc, int* err) {
    int fd = open(path.c_str(), O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        *err = errno;
        return false;
    }
    Sha256 sha;
    uint32_t c = 0;
    unsigned char buf[65536];
    for (;;) {
        ssize_t n = read(fd, buf, sizeof(buf));
        if (n < 0) {
            if (errno == EINTR) continue;
            *err = errno;
            close(fd);
            return false;
        }
        if (n == 0) break;
        sha.update(buf, static_cast<size_t>(n));
        c = crc32Update(c, buf, static_cast<size_t>(n));
    }
    close(fd);
    *sha256Hex = sha.hexDigest();
    if (crc) *crc = c;
    return true;
}

void putFileHash(JsonText& j, const std::string& path) {
    j.beginObject().field("path", path);
    struct stat st {};
    if (stat(path.c_str(), &st) != 0) {
        j.field("exists", "false").field("error", strerror(errno)).endObject();
        return;
    }
    j.field("exists", "true");
    j.field("size_bytes", static_cast<long long>(st.st_size));
    j.field("last_modified", static_cast<long long>(st.st_mtim.tv_sec) * 1000 + st.st_mtim.tv_nsec / 1000000);
    std::string sha;
    uint32_t crc = 0;
    int err = 0;
    if (!hashFile(path, &sha, &crc, &err)) {
        j.field("error", strerror(err)).endObject();
        return;
    }
    char crcHex[9];
    snprintf(crcHex, sizeof(crcHex), "%08x", crc);
    j.field("sha256", sha).field("crc32", crcHex).endObject();
}

// ── System properties ────────────────────────────────────────────────
std::vector<std::pair<std::string, std::string>> allSystemProperties() {
    std::vector<std::pair<std::string, std::string>> out;
    __system_property_foreach(
        [](const prop_info* pi, void* cookie) {
            __system_property_read_callback(
                pi,
                [](void* c, const char* name, const char* value, unsigned) {
                    static_cast<std::vector<std::pair<std::string, std::string>>*>(c)->emplace_back(name, value);
                },
                cookie);
        },
        &out);
    std::sort(out.begin(), out.end());
    return out;
}

std::optional<std::string> systemProperty(const std::string& name) {
    char value[PROP_VALUE_MAX] = {0};
    if (__system_property_get(name.c_str(), value) <= 0) return std::nullopt;
    return std::string(value);
}

// ── JNI ──────────────────────────────────────────────────────────────
static jobject newFromText(JNIEnv* env, const char* cls, const std::string& text) {
    jclass c = env->FindClass(cls);
    if (c == nullptr) return nullptr;
    jmethodID ctor = env->GetMethodID(c, "<init>", "(Ljava/lang/String;)V");
    if (ctor == nullptr) return nullptr;
    jstring s = env->NewStringUTF(text.c_str());
    jobject obj = env->NewObject(c, ctor, s);
    env->DeleteLocalRef(s);
    env->DeleteLocalRef(c);
    return obj;
}

jobject newJsonObject(JNIEnv* env, const std::string& text) {
    return newFromText(env, "org/json/JSONObject", text);
}

jobject newJsonArray(JNIEnv* env, const std::string& text) {
    return newFromText(env, "org/json/JSONArray", text);
}

std::string fromJString(JNIEnv* env, jstring s) {
    if (s == nullptr) return "";
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string out = chars ? chars : "";
    if (chars) env->ReleaseStringUTFChars(s, chars);
    return out;
}
