/*
 * Root of the SuperBuilder hierarchy that ActivationLicense extends; any field may be null.
 */
package com.zallavik.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Names a license: by its key, or by the user it belongs to.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class LicenseIdentity {
    private String licenseKey;
    private String username;
    private Long licenseId;

    /**
     * @return the license key when set, else the username
     */
    public String getIdentity() {
        // A non-null key wins even when empty; the result is null only when both fields are null.
        return licenseKey != null ? licenseKey : username;
    }
}
