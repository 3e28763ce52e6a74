/*
 * Checks the legacy-key fallback of HardwareKeyProvider. A provider's legacy key matches only when
 * it differs from the current ID, and the current ID never matches as a fallback. A lambda
 * provider has no legacy key, so the legacy key does not match for it.
 */
package com.zallavik.identity.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HardwareKeyProviderTest {

    @Test
    void onlyTheLegacyKeyOfTheHardwareProviderMatchesAsFallback() {
        HardwareKeyProvider provider = new HardwareKeyProvider();
        String current = provider.getDeviceId();
        String legacy = HardwareKeyProvider.legacyKeyFor(provider);
        // If the legacy key equals the current ID, the fallback is expected to report false.
        assertEquals(!legacy.equals(current), HardwareKeyProvider.matchesWithLegacyFallback(legacy, current, provider));
        assertFalse(HardwareKeyProvider.matchesWithLegacyFallback(current, current, provider));
        assertNull(HardwareKeyProvider.legacyKeyFor(() -> current));
        assertFalse(HardwareKeyProvider.matchesWithLegacyFallback(legacy, current, () -> current));
    }
}
