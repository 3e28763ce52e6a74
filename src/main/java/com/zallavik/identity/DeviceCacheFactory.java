/*
 * Wraps the configured device identity so its ID is computed once per returned object; each create
 * call gives a separate, empty cache.
 */
package com.zallavik.identity;

import com.zallavik.ZallaVikConfiguration;

public final class DeviceCacheFactory {

    private DeviceCacheFactory() {
    }

    /**
     * @return a device identity that asks the configured provider once and keeps its answer
     */
    public static DeviceIdentity create(ZallaVikConfiguration configuration) {
        return new DeviceIdentity() {
            private String deviceId;

            @Override
            public synchronized String getDeviceId() {
                // Synchronized, so concurrent first calls ask the provider once; a null answer is
                // not kept, so the provider is asked again next time.
                if (deviceId == null)
                    deviceId = configuration.getIdentityProvider().getDeviceId();
                return deviceId;
            }
        };
    }
}
