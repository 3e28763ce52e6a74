/*
 * Activation and check body: LicenseRequest's fields plus password, account code, code, ID token,
 * device variables, machine details, and app and SDK versions.
 */
package com.zallavik.dto;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class ActivationRequest extends LicenseRequest {
    private String password;
    private String customerAccountCode;
    private String code;
    private String idToken;
    private Map<String, String> deviceVariables;
    private String hostname;
    private String os;
    private String ip;
    private String mac;
    private String appVer;
    private String sdkVer;
}
