/*
 * Caller's version, environment and channel choices for an installation file.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class InstallationFileParams {
    private String version;
    private String env;
    private String channel;
}
