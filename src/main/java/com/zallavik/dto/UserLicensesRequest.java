/*
 * Asks for a user's licenses of a product by username and password.
 */
package com.zallavik.dto;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class UserLicensesRequest {
    private String product;
    private String username;
    private String password;
}
