// Stand-in for the host build only: bionic's system property API (<sys/system_properties.h>),
// which glibc lacks. The functions are defined in stubs/system_properties.cpp and read the
// name=value lines of the file named by the environment variable ELRILOR_PROPS. On a device the
// NDK's own header and libc are used instead.
#pragma once

#define PROP_NAME_MAX 32
#define PROP_VALUE_MAX 92

#ifdef __cplusplus
extern "C" {
#endif

typedef struct prop_info prop_info;

int __system_property_get(const char* name, char* value);
int __system_property_foreach(void (*propfn)(const prop_info* pi, void* cookie), void* cookie);
void __system_property_read_callback(
    const prop_info* pi,
    void (*callback)(void* cookie, const char* name, const char* value, unsigned serial),
    void* cookie);

#ifdef __cplusplus
}
#endif
