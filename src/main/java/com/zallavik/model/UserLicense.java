/*
 * Builder-made wrapper holding one LicenseData.
 */
package com.zallavik.model;

import com.zallavik.LicenseData;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserLicense {
    private LicenseData license;
}
