/*
 * StashErrorDecoder returns this for code license_not_enabled; it keeps the API error.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

public class LicenseNotEnabledException extends ZallaVikException {
    public LicenseNotEnabledException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
