/*
 * Holder of status, message and code; its Lombok toString becomes a ZallaVikException message.
 */
package com.zallavik.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The error body of the licence API.
 */
@Data
@AllArgsConstructor
public class ErrorResponse {
    private int status;
    private String message;
    private String code;
}
