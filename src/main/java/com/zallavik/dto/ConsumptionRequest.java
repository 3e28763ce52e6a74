/*
 * License request that adds a count of consumptions to report.
 */
package com.zallavik.dto;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class ConsumptionRequest extends LicenseRequest {
    private Integer consumptions;
}
