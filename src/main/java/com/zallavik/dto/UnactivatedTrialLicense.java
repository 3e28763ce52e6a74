/*
 * Trial key reply: a license key and username, not yet activated.
 */
package com.zallavik.dto;

import lombok.Data;

@Data
public class UnactivatedTrialLicense {
    private String licenseKey;
    private String username;
}
