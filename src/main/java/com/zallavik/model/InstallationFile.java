/*
 * Builder-made pair of a version string and a URL.
 */
package com.zallavik.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class InstallationFile {
    private String version;
    private String url;
}
