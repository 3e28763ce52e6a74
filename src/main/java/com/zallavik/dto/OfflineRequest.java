/*
 * Flat offline request: credentials as username and password, license key, API key or client ID;
 * the request string, its ID, date and signature; product, hardware ID and license ID; app and SDK
 * versions, device variables, machine details, and consumptions to report.
 */
package com.zallavik.dto;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OfflineRequest {
    private String username;
    private String password;
    private String licenseKey;
    private String apiKey;
    private String clientId;
    private String date;
    private String requestId;
    private String request;
    private String signature;
    private String product;
    private String hardwareId;
    private Long licenseId;
    private String appVer;
    private String sdkVer;
    private Map<String, String> variables;
    private Integer consumptions;
    private List<OfflineFeatureConsumption> productFeatures;
    private String hostname;
    private String os;
    private String ip;
    private String mac;
}
