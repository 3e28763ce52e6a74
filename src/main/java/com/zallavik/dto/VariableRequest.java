/*
 * License request carrying device variables as string key-value pairs.
 */
package com.zallavik.dto;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class VariableRequest extends LicenseRequest {
    private Map<String, String> variables;
}
