/*
 * Its message names both hardware IDs; it carries no ErrorResponse, so getErrorResponse returns
 * null.
 */
package com.zallavik.model.exceptions;

public class HardwareIdMismatchException extends ZallaVikException {
    public HardwareIdMismatchException(String licenseHardwareId, String currentHardwareId) {
        super("License hardware ID " + licenseHardwareId + " does not match this device's " + currentHardwareId + ".");
    }
}
