/*
 * Starts a local StandInLicenseServer and builds a LicenseService against it, with a new temporary
 * license folder. It prints an offline V2 activation request and an air-gap activation code, then
 * the outcome of an online activation.
 */
package com.zallavik;

import com.zallavik.internal.services.LicenseService;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.exceptions.ZallaVikException;

import java.nio.file.Files;

import standin.StandInLicenseServer;

/**
 * Runs a few license jobs against the licence-server stand-in in stubs/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StandInLicenseServer standIn = StandInLicenseServer.start(0);
        try {
            LicenseService service = LicenseService.create(ZallaVikConfiguration.builder()
                    .apiUrl(standIn.url())
                    .apiKey("example-api-key")
                    .sharedKey("example-shared-key")
                    .productCode("example-product")
                    .appVersion("1.0")
                    .licenseFolder(Files.createTempDirectory("zallavik").toString())
                    .build());
            ActivationLicense identity = ActivationLicense.builder().licenseKey("EXAMPLE-KEY").build();

            System.out.println("Offline activation request: " + service.activateOfflineV2(identity, null));
            System.out.println("Air-gap activation code: " + service.getAirGapActivationCode(identity, "INIT-CODE"));
            // Online activation can throw ZallaVikException; catching it prints the exception's
            // class and message and lets main carry on to the finally.
            try {
                service.activateLicense(identity);
            } catch (ZallaVikException e) {
                System.out.println("Online activation: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } finally {
            // Stops the server even when a call above throws.
            standIn.stop();
        }
    }
}
