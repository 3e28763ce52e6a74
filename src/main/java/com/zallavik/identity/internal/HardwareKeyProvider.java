/*
 * Derives this device's ID by hashing its hardware UUID and processor ID read through OSHI, and
 * also computes a legacy variant so a stored hardware ID made the older way can still be matched.
 * Both go through key(), which reads the hardware afresh on each call; they differ only in how the
 * UUID is cased.
 */
package com.zallavik.identity.internal;

import com.zallavik.api.AuthorizationService;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * The default device identity: a digest of the hardware UUID and processor ID that OSHI reads.
 */
public class HardwareKeyProvider implements DeviceIdentity {

    @Override
    public String getDeviceId() {
        // The current key digests the UUID lower-cased.
        return key(false);
    }

    /**
     * The hardware key as the OSHI 6.6.0-era code derived it: the same readings, but the hardware
     * UUID digested upper-cased, where the current key digests it lower-cased.
     *
     * @return the legacy key, or null for a provider that is not a HardwareKeyProvider
     */
    public static String legacyKeyFor(DeviceIdentity provider) {
        return provider instanceof HardwareKeyProvider ? ((HardwareKeyProvider) provider).key(true) : null;
    }

    /**
     * @return whether the license's hardware ID is this device's legacy key, where that differs
     * from the current one
     */
    public static boolean matchesWithLegacyFallback(String licenseHardwareId, String currentHardwareId,
                                                    DeviceIdentity provider) {
        String legacy = legacyKeyFor(provider);
        // False for other providers, and also when legacy and current keys are equal, as for a
        // UUID of digits and hyphens only, where case changes nothing; a plain match with the
        // current ID is left to the caller.
        return legacy != null && !legacy.equals(currentHardwareId) && legacy.equals(licenseHardwareId);
    }

    private String key(boolean legacy) {
        // A new SystemInfo on each call means no caching here; DeviceCacheFactory keeps the first
        // answer.
        HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
        String uuid = hardware.getComputerSystem().getHardwareUUID();
        // Locale.ROOT stops the case mapping from following the default locale, such as a Turkish
        // one.
        uuid = legacy ? uuid.toUpperCase(Locale.ROOT) : uuid.toLowerCase(Locale.ROOT);
        // The digest text is the cased UUID and the processor ID joined by "#"; SHA-256 through
        // toHex gives 64 hex characters.
        String text = uuid + "#" + hardware.getProcessor().getProcessorIdentifier().getProcessorID();
        try {
            return AuthorizationService.toHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new ZallaVikException(e);
        }
    }
}
