/*
 * Implementations return one string ID; HardwareKeyProvider is the default.
 */
package com.zallavik.identity;

/**
 * Names this device; licenses are bound to the ID it gives.
 */
public interface DeviceIdentity {
    String getDeviceId();
}
