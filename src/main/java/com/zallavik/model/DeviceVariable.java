/*
 * Name and value of one device variable, built through Lombok.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DeviceVariable {
    private String variable;
    private String value;
}
