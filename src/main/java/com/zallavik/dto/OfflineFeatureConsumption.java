/*
 * One feature's name and consumption count in an offline request.
 */
package com.zallavik.dto;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OfflineFeatureConsumption {
    private String feature;
    private Integer consumptions;
}
