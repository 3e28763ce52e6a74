/*
 * Caller-supplied device variables for an offline activation.
 */
package com.zallavik.dto.service;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ActivateOfflineParams {
    private Map<String, String> variables;
}
