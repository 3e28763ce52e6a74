/*
 * Adds password and SSO fields to LicenseIdentity. Through SuperBuilder its builder also takes
 * key, username and ID, and equality includes those parent fields.
 */
package com.zallavik.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A license identity with what an activation may also need: a password, or SSO details.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ActivationLicense extends LicenseIdentity {
    private String password;
    private String customerAccountCode;
    private String ssoCode;
    private String ssoIdToken;

    public static ActivationLicense fromUsername(String username, String password) {
        // Leaves licenseKey null, so getIdentity returns the username.
        return ActivationLicense.builder().username(username).password(password).build();
    }
}
