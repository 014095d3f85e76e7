// Shared helpers of libelrilor_native: bounded file reads, directory listings, hashing, system
// properties and the conversion of JSON text into org.json objects.
#pragma once

#include <jni.h>
#include <sys/types.h>
#include <time.h>

#include <cstdint>
#include <optional>
#include <string>
#include <utility>
#include <vector>

#include "json_text.h"

constexpr size_t kMaxFileBytes = 64 * 1024;
constexpr size_t kMaxEntries = 256;

struct FileRead {
    bool ok;
    std::string data;
    int err;  // errno when !ok
};

FileRead readFile(const std::string& path, size_t maxBytes = kMaxFileBytes);
std::optional<std::string> readTrimmed(const std::string& path);
std::string trim(const std::string& s);
std::vector<std::string> splitLines(const std::string& s);
// The pieces of s between separators, blank pieces left out.
std::vector<std::string> splitOn(const std::string& s, const std::string& sep);
// Sorted names of a directory (without . and ..), at most maxEntries; empty when unreadable.
std::vector<std::string> listDir(const std::string& dir, size_t maxEntries = kMaxEntries);
bool startsWith(const std::string& s, const std::string& prefix);
bool isDigits(const std::string& s);
// Entries such as cpu0, cpu1, … of a directory, in numeric order.
std::vector<std::string> numberedEntries(const std::string& dir, const std::string& prefix);

// st_mode as "0%06o", e.g. "0100644".
std::string octalMode(mode_t mode);
// The clocks that the timing probes read, by name.
const std::vector<std::pair<const char*, clockid_t>>& namedClocks();

// "key": trimmed text of the file, or null when it is absent or unreadable.
void putFile(JsonText& j, const std::string& key, const std::string& path);
// A file's text as one object, or {"error": strerror} when unreadable.
void putTextOrError(JsonText& j, const std::string& key, const std::string& path);
// Each "key<delim>value" line as a string field, both sides trimmed.
void putKeyValueLines(JsonText& j, const std::string& text, char delim);
// First line whose text before delim equals key, case and padding ignored.
std::optional<std::string> findKeyValue(const std::string& text, const std::string& key,
                                        const std::string& delim);

class Sha256 {
public:
    Sha256();
    void update(const unsigned char* data, size_t len);
    std::string hexDigest();

private:
    uint32_t h_[8];
    unsigned char buf_[64];
    size_t bufLen_ = 0;
    uint64_t totalBits_ = 0;
    void block(const unsigned char* p);
};

uint32_t crc32Update(uint32_t crc, const unsigned char* data, size_t len);
std::string hexBytes(const unsigned char* data, size_t len);
// SHA-256 (hex) and CRC-32 of a whole file, read in chunks; false with errno in err on failure.
bool hashFile(const std::string& path, std::string* sha256Hex, uint32_t* crc, int* err);
// The computeFileHash object: exists ("true"/"false"), path, size_bytes, sha256, crc32,
// last_modified, and error when the file cannot be read.
void putFileHash(JsonText& j, const std::string& path);

std::vector<std::pair<std::string, std::string>> allSystemProperties();
std::optional<std::string> systemProperty(const std::string& name);

jobject newJsonObject(JNIEnv* env, const std::string& text);

// Defines the external `name` of NativeCollector that takes no argument and returns a JSONObject:
// the body that follows fills the object `j`, opened before it and closed after it.
#define JSON_FN(name)                                                                            \
    static void fill_##name(JsonText& j);                                                        \
    extern "C" JNIEXPORT jobject JNICALL Java_com_elrilor_jni_NativeCollector_##name(JNIEnv* env, \
                                                                                     jobject) {   \
        JsonText j;                                                                              \
        j.beginObject();                                                                         \
        fill_##name(j);                                                                          \
        j.endObject();                                                                           \
        return newJsonObject(env, j.str());                                                      \
    }                                                                                            \
    static void fill_##name(JsonText& j)
jobject newJsonArray(JNIEnv* env, const std::string& text);
std::string fromJString(JNIEnv* env, jstring s);
