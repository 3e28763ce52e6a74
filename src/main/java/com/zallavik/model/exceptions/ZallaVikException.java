/*
 * Unchecked, so callers need not declare it. errorResponse stays null unless the exception is
 * built from an ErrorResponse.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

import lombok.Getter;

/**
 * Any failure of a license operation; carries the licence API's error when there is one.
 */
@Getter
public class ZallaVikException extends RuntimeException {
    private ErrorResponse errorResponse;

    public ZallaVikException(String message) {
        super(message);
    }

    public ZallaVikException(Throwable cause) {
        // Reuses the cause's message, which may itself be null.
        super(cause.getMessage(), cause);
    }

    public ZallaVikException(ErrorResponse errorResponse) {
        // The message is the error's toString, or the text "null" when the error is null.
        super(String.valueOf(errorResponse));
        this.errorResponse = errorResponse;
    }
}
