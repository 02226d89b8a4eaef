/*
 * Stand-in for Android's <sys/system_properties.h> (the device's property store): the values live in
 * one file per property under $HUB_PROPERTY_STORE, shared with the getprop and setprop stand-ins.
 */
#ifndef HUB_STUB_SYSTEM_PROPERTIES_H
#define HUB_STUB_SYSTEM_PROPERTIES_H

#define PROP_VALUE_MAX 92

/* Copies the property's value into value (PROP_VALUE_MAX bytes) and returns its length; 0 and an
 * empty string when the property is unset. */
int __system_property_get(const char *name, char *value);

#endif
