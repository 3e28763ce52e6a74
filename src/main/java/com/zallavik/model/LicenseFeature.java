/*
 * Feature code and name with boxed consumption counts that may be null.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LicenseFeature {
    private String code;
    private String name;
    private Integer totalConsumptions;
    private Integer maxConsumptions;
}
