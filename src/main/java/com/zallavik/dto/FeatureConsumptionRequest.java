/*
 * Consumption request that also names the feature consumed.
 */
package com.zallavik.dto;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class FeatureConsumptionRequest extends ConsumptionRequest {
    private String feature;
}
