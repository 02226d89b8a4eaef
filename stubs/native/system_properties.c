/*
 * Stand-in for Android's property store on the C side: __system_property_get reads the file that
 * the setprop stand-in (stubs/bin/setprop) writes under $HUB_PROPERTY_STORE, default
 * <temp folder>/hub-property-store.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <sys/system_properties.h>

int __system_property_get(const char *name, char *value) {
    char path[4096];
    const char *store = getenv("HUB_PROPERTY_STORE");
    const char *tmp = getenv("TMPDIR");
    if (store != NULL && store[0] != '\0') {
        snprintf(path, sizeof(path), "%s/%s", store, name);
    } else {
        snprintf(path, sizeof(path), "%s/hub-property-store/%s", tmp != NULL ? tmp : "/tmp", name);
    }
    value[0] = '\0';
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        return 0;
    }
    size_t length = fread(value, 1, PROP_VALUE_MAX - 1, file);
    fclose(file);
    value[length] = '\0';
    return (int) length;
}
