/*
 * Caller's environment and channel filters for listing product versions.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProductVersionsParams {
    private String env;
    private String channel;
}
