/*
 * Base fields every license request carries; subclasses add theirs through SuperBuilder.
 */
package com.zallavik.dto;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class LicenseRequest {
    private String hardwareId;
    private String product;
    private String licenseKey;
    private String username;
    private Long licenseId;
}
