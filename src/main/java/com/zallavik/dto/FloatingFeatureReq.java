/*
 * License request naming one feature to check.
 */
package com.zallavik.dto;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class FloatingFeatureReq extends LicenseRequest {
    private String feature;
}
