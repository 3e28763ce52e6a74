/*
 * Caller's include flags and environment for a product details lookup.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProductDetailsParams {
    private Boolean includeLatestVersion;
    private Boolean includeCustomFields;
    private String env;
}
