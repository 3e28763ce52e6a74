/*
 * Check reply: license data plus three status flags; as primitives they read false when absent.
 */
package com.zallavik.dto;

import com.zallavik.LicenseData;

import lombok.Data;

@Data
public class CheckResponse {
    private LicenseData data;
    private boolean licenseActive;
    private boolean licenseEnabled;
    private boolean expired;
}
