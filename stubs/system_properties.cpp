// Stand-in for the host build only: bionic's system property API, which glibc lacks. It reads
// name=value lines from the file named by the environment variable ELRILOR_PROPS, at every call;
// with the variable unset (or the file unreadable) there are no properties. Blank lines and lines
// starting with '#' are skipped. Android builds use the device's real property area instead.
#include "sys/system_properties.h"

#include <cstdlib>
#include <cstring>
#include <fstream>
#include <string>
#include <vector>

struct prop_info {
    std::string name;
    std::string value;
};

static std::vector<prop_info> loadProperties() {
    std::vector<prop_info> props;
    const char* path = getenv("ELRILOR_PROPS");
    if (path == nullptr || *path == '\0') return props;
    std::ifstream in(path);
    std::string line;
    while (std::getline(in, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        if (line.empty() || line[0] == '#') continue;
        size_t eq = line.find('=');
        if (eq == std::string::npos || eq == 0) continue;
        props.push_back({line.substr(0, eq), line.substr(eq + 1)});
    }
    return props;
}

extern "C" int __system_property_get(const char* name, char* value) {
    value[0] = '\0';
    for (const prop_info& p : loadProperties()) {
        if (p.name == name) {
            size_t n = p.value.size() < PROP_VALUE_MAX - 1 ? p.value.size() : PROP_VALUE_MAX - 1;
            memcpy(value, p.value.data(), n);
            value[n] = '\0';
            return static_cast<int>(n);
        }
    }
    return 0;
}

extern "C" int __system_property_foreach(void (*propfn)(const prop_info* pi, void* cookie), void* cookie) {
    std::vector<prop_info> props = loadProperties();
    for (const prop_info& p : props) propfn(&p, cookie);
    return 0;
}

extern "C" void __system_property_read_callback(
    const prop_info* pi,
    void (*callback)(void* cookie, const char* name, const char* value, unsigned serial),
    void* cookie) {
    callback(cookie, pi->name.c_str(), pi->value.c_str(), 0);
}
