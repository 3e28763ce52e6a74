/*
 * Holds one license on this device: the server's LicenseData, signature and raw response, its
 * product and hardware ID, the last check and usage times, status flags, and consumption counts
 * kept locally; Lombok supplies accessors and a builder.
 */
package com.zallavik;

import com.zallavik.internal.services.LicenseRepository;
import com.zallavik.internal.services.LicenseService;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.Product;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * A license as kept on this device: the server's data and signature, and the local usage.
 */
@Data
@Builder
public class License {
    private LicenseData data;
    private Product product;
    private String hardwareId;
    private ZonedDateTime lastCheck;
    private ZonedDateTime lastUsage;
    private LicenseIdentity identity;
    private String serverSignature;
    private String serverResponse;
    /**
     * Transient, so Gson leaves the service and repository out of the saved JSON, and a loaded
     * License has neither until they are set.
     */
    private transient LicenseService service;
    private transient LicenseRepository repository;
    private Boolean remoteExpired;
    private Boolean active;
    private Boolean enabled;
    /**
     * A built License starts at zero local consumptions and an empty mutable HashMap of
     * per-feature counts.
     */
    @Builder.Default
    private Integer localConsumptions = 0;
    @Builder.Default
    private Map<String, Integer> localFeatureConsumptions = new HashMap<>();
}
