/*
 * Settings fixed at build time and read only through getters: API key and shared key or OAuth
 * client ID and secret, product code, app version, API URL, offline switch, air-gapped key, device
 * identity source and license folder.
 */
package com.zallavik;

import com.zallavik.identity.DeviceIdentity;
import com.zallavik.identity.internal.HardwareKeyProvider;

import java.nio.file.Paths;

import lombok.Builder;
import lombok.Getter;

/**
 * Settings of the library: the licence API to talk to, its credentials and the product.
 */
@Builder
@Getter
public class ZallaVikConfiguration {

    private static final String SDK_VERSION = "1.0.0";

    private String apiKey;
    private String sharedKey;
    private String productCode;
    private String appVersion;
    /** Base URL of the licence API. */
    private String apiUrl;
    private String clientId;
    private String clientSecret;
    private boolean offlineMode;
    /** Base64 X.509 RSA key that signs air-gapped confirmation codes. */
    private String airGappedPublicKey;
    @Builder.Default
    private DeviceIdentity identityProvider = new HardwareKeyProvider();
    @Builder.Default
    private String licenseFolder = Paths.get(System.getProperty("user.home"), ".zallavik").toString();

    /**
     * OAuth is chosen by clientId alone: a non-null clientId means Bearer tokens even with a null
     * clientSecret, and a null one means API key signing.
     */
    public boolean isOAuth() {
        return clientId != null;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
