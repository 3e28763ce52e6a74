/*
 * Builder-made holder of a product name and its short code.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Product {
    private String productName;
    private String shortCode;
}
