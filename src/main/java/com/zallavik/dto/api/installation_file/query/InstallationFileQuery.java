/*
 * Query parameters for the installation file call; licenseId is a String here, unlike the Long in
 * LicenseRequest and ProductVersionsQuery.
 */
package com.zallavik.dto.api.installation_file.query;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class InstallationFileQuery {
    private String product;
    private String hardwareId;
    private String licenseKey;
    private String username;
    private String licenseId;
    private String version;
    private String env;
    private String channel;
}
