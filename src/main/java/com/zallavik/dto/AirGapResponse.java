/*
 * Gson target pairing an ID with the license data it carries.
 */
package com.zallavik.dto;

import com.zallavik.LicenseData;

import lombok.Data;

@Data
public class AirGapResponse {
    private Long id;
    private LicenseData data;
}
