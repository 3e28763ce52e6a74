/*
 * Feign hands each error response to decode. It parses the body with Gson into an ErrorResponse
 * and maps the error's code string to a specific exception, with ZallaVikException for any other
 * code.
 */
package com.zallavik.internal.utils;

import com.google.gson.Gson;
import com.zallavik.model.ErrorResponse;
import com.zallavik.model.exceptions.LicenseNotActiveException;
import com.zallavik.model.exceptions.LicenseNotEnabledException;
import com.zallavik.model.exceptions.LicenseNotFoundException;
import com.zallavik.model.exceptions.ZallaVikException;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Turns the licence API's error responses into typed exceptions.
 */
public class StashErrorDecoder implements ErrorDecoder {

    private final Gson gson;

    public StashErrorDecoder(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        ErrorResponse error = null;
        // A body that cannot be read or parsed leaves error null, and an empty body also parses to
        // null.
        try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {
            error = gson.fromJson(reader, ErrorResponse.class);
        } catch (Exception ignored) {
            // Not the API's error body: the status alone is reported.
        }
        // The fallback keeps the HTTP status and reason but has a null code, so it goes to the
        // default branch.
        if (error == null)
            error = new ErrorResponse(response.status(), response.reason(), null);
        // String.valueOf turns a null code into the text "null", so the switch never meets a null
        // string.
        switch (String.valueOf(error.getCode())) {
            case "license_not_found":
                return new LicenseNotFoundException(error);
            case "license_not_active":
                return new LicenseNotActiveException(error);
            case "license_not_enabled":
                return new LicenseNotEnabledException(error);
            default:
                return new ZallaVikException(error);
        }
    }
}
