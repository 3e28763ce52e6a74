/*
 * Makes short codes by taking HMAC-SHA256 of the initialization code and a '#'-joined text of
 * request word, license key and hardware ID. It also checks a confirmation code as a signature
 * under the configured public key. Both generators share code(), and the request word is the only
 * input that differs between them.
 */
package com.zallavik.internal.services.air;

import com.zallavik.api.AuthorizationService;

/**
 * Makes the short codes that carry a request off an air-gapped device, and checks the
 * confirmation code that the vendor portal gives back.
 */
public class AirGappedService {

    /**
     * Number of leading hex characters kept from the HMAC.
     */
    private static final int CODE_LENGTH = 8;
    private final String publicKey;

    public AirGappedService(String publicKey) {
        this.publicKey = publicKey;
    }

    public AirGappedActivation generateActivationCode(String licenseKey, String initializationCode, String hardwareId) {
        return new AirGappedActivation(code("activation", licenseKey, initializationCode, hardwareId), hardwareId);
    }

    public AirGappedDeactivation generateDeactivationCode(String licenseKey, String initializationCode, String hardwareId) {
        return new AirGappedDeactivation(code("deactivation", licenseKey, initializationCode, hardwareId), hardwareId);
    }

    /**
     * @return true only when the code is a valid signature of the license key, hardware ID and
     * policy ID under the air-gapped public key
     */
    public boolean verifyConfirmationCode(String licenseKey, String hardwareId, String policyId, String code) {
        try {
            // Any exception from the check yields false instead of reaching the caller.
            return AuthorizationService.checkSignature(publicKey, code, String.join("#", licenseKey, hardwareId, policyId));
        } catch (Exception e) {
            return false;
        }
    }

    private static String code(String request, String licenseKey, String initializationCode, String hardwareId) {
        byte[] hmac = AuthorizationService.hmacSha256(initializationCode, String.join("#", request, licenseKey, hardwareId));
        // Keeps the first eight hex characters and upper-cases them, so the code reads the same
        // whatever case toHex produces.
        return AuthorizationService.toHex(hmac).substring(0, CODE_LENGTH).toUpperCase();
    }
}
