/*
 * Wraps an offline payload with a signature kept outside it.
 */
package com.zallavik.dto;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OfflineRequestV2 {
    private OfflineRequestPayload request;
    private String signature;
}
