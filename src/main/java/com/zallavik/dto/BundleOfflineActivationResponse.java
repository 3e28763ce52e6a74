/*
 * Offline bundle activation reply: a bundle signature and the bundle's licenses.
 */
package com.zallavik.dto;

import com.zallavik.LicenseData;

import java.util.List;

import lombok.Data;

@Data
public class BundleOfflineActivationResponse {
    private String bundleSignatureV2;
    private List<LicenseData> licenses;
}
