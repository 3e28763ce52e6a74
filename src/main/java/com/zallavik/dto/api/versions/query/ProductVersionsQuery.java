/*
 * Query parameters for listing versions: license lookup fields plus environment and channel
 * filters.
 */
package com.zallavik.dto.api.versions.query;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProductVersionsQuery {
    private String hardwareId;
    private String product;
    private String licenseKey;
    private String username;
    private Long licenseId;
    private String env;
    private String channel;
}
