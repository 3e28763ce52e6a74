/*
 * Query parameters for product details: product, two include flags and environment.
 */
package com.zallavik.dto.api.product_details.query;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ProductDetailsQuery {
    private String product;
    private Boolean includeLatestVersion;
    private Boolean includeCustomFields;
    private String env;
}
