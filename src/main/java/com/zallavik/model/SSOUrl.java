/*
 * Builder-made wrapper around a single URL string.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SSOUrl {
    private String url;
}
