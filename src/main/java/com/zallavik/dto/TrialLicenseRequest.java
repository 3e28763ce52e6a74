/*
 * Trial key request: device and product plus contact details of the requester.
 */
package com.zallavik.dto;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TrialLicenseRequest {
    private String hardwareId;
    private String product;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String reference;
}
