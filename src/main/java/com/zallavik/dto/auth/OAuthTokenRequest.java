/*
 * JSON body posted to the token endpoint with client credentials.
 */
package com.zallavik.dto.auth;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OAuthTokenRequest {
    private String clientId;
    private String clientSecret;
}
