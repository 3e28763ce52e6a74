/*
 * StashErrorDecoder returns this for code license_not_found; it keeps the API error.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

public class LicenseNotFoundException extends ZallaVikException {
    public LicenseNotFoundException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
