/*
 * StashErrorDecoder returns this for code license_not_active; it keeps the API error.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

public class LicenseNotActiveException extends ZallaVikException {
    public LicenseNotActiveException(ErrorResponse errorResponse) {
        super(errorResponse);
    }
}
