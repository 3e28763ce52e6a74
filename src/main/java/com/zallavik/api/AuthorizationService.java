/*
 * Feign calls apply before every licence API request, and it adds either a Bearer token or an HMAC
 * date signature, depending on whether the configuration has an OAuth client ID. The same keys
 * feed the HMAC helpers that sign text joined with "#", and an RSA check confirms that a license
 * signature covers the identity and hardware ID. The OAuth client ID, secret, cached token and
 * expiry are shared mutable state guarded by synchronized methods; changing the secret drops the
 * cached token so the next request fetches a new one.
 */
package com.zallavik.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.dto.auth.OAuthTokenRequest;
import com.zallavik.internal.services.NowDateProvider;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.JsonSerialization;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs the requests to the licence API, and checks what the licence server signed.
 */
public class AuthorizationService implements RequestInterceptor {

    /**
     * Stand-in for the licence server's public key, which could not be had: its private half was
     * never kept, so no license signature passes a check against it.
     */
    private static final String LICENSE_SERVER_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzboMjUd6Xyq/wbTzUR9xaNNMZKBFwS+0O480Byx1IYAkv6mghl1ScFX3CQtIr/wBwBue76zfXzdv0VpY1+mY1r0+JdElEGU0Wyii3Xk7smLc9fGSoHqLROSUSFwLB//+UFmJpu3GSceL93qE3nB3Qw0yZHaRnynteHDY1nkTQ/Fp5KkrXbXJ1woG9ilIAmuV0oKvWL9E0o7YzmITccvJRKaUvc1MKr1d+IBrm/yZHca5jCK9MyDE3kvSWEcwhOq/QbdHFzpjZGhqAv95vUzSp1CKBc1C5BDNOEhJ5RN21zabfTYLsxuKQXnP2FRzRbv8NlkPREOsapXthJZV+p7DgwIDAQAB";

    private final ZallaVikConfiguration configuration;
    private final NowDateProvider dateProvider;
    private final Gson gson;
    /**
     * Start as the configuration's OAuth pair, but updateOAuthCredentials replaces them; token
     * requests and OAuth-mode HMACs use these copies, not the configuration.
     */
    private String clientId;
    private String clientSecret;
    /**
     * Cached token and its expiry, set together; a null token means the next request fetches a new
     * one.
     */
    private String accessToken;
    private Instant tokenExpiry;

    public AuthorizationService(ZallaVikConfiguration configuration, NowDateProvider dateProvider) {
        this.configuration = configuration;
        this.dateProvider = dateProvider;
        this.gson = JsonSerialization.createGson(configuration);
        this.clientId = configuration.getClientId();
        this.clientSecret = configuration.getClientSecret();
    }

    @Override
    public void apply(RequestTemplate template) {
        // The mode follows the configuration's clientId, not the replaceable field, so updated
        // credentials never switch between OAuth and API key signing.
        if (configuration.isOAuth()) {
            template.header("Authorization", "Bearer " + accessToken());
            return;
        }
        // One date string is both signed and sent in the Date header, so the two always match;
        // reading the date twice could let them differ.
        String date = dateProvider.getFormattedDate();
        String signature = Base64.getEncoder().encodeToString(hmacSha256(configuration.getSharedKey(), date));
        template.header("Date", date);
        // The header reads apikey="K", signature="S", where S is the Base64 HMAC-SHA256 of the
        // date under the shared key.
        template.header("Authorization", "apikey=\"" + configuration.getApiKey() + "\", signature=\"" + signature + "\"");
    }

    /**
     * The token from the API's oauth/token path, fetched by client credentials and kept until it
     * expires.
     */
    private synchronized String accessToken() {
        // The token is reused while the system clock is before its expiry; tokenExpiry is only
        // read once accessToken is non-null. Synchronized, so concurrent requests wait for one
        // fetch instead of each posting for a token.
        if (accessToken != null && Instant.now().isBefore(tokenExpiry))
            return accessToken;
        // The body is the JSON of getOAuthCredentials, so the current clientId and clientSecret
        // fields are sent.
        Request request = new Request.Builder()
                .url(configuration.getApiUrl() + "/oauth/token")
                .post(RequestBody.create(gson.toJson(getOAuthCredentials()), MediaType.get("application/json")))
                .build();
        // Try-with-resources closes the response; a non-2xx status and any IO failure both surface
        // as ZallaVikException.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new ZallaVikException("OAuth token request failed with HTTP " + response.code());
            // The reply must have access_token and expires_in; expires_in counts seconds from the
            // moment the reply is read.
            JsonObject token = gson.fromJson(response.body().string(), JsonObject.class);
            accessToken = token.get("access_token").getAsString();
            // Example: expires_in 3600 read at 12:00:00 keeps the token in use until just before
            // 13:00:00.
            tokenExpiry = Instant.now().plusSeconds(token.get("expires_in").getAsLong());
            return accessToken;
        } catch (IOException e) {
            throw new ZallaVikException(e);
        }
    }

    public String createSignature(String date, String identity, String hardwareId, String key) {
        // The joined order differs from the parameter order: identity "K1", hardwareId "abc", date
        // "D" and key "P" give the text "K1#abc#D#P".
        return computeHMACSHA256(String.join("#", identity, hardwareId, date, key));
    }

    public String createOfflineSignature(String date, String licenseKey, String hardwareId, String apiKey) {
        // Same text as createSignature, with the license key in the identity slot and the API key
        // last.
        return createSignature(date, licenseKey, hardwareId, apiKey);
    }

    /**
     * @return the hex HMAC-SHA256 of the text, under the shared key, or the client secret with OAuth
     */
    public String computeHMACSHA256(String text) {
        // The signing key follows the configuration's mode; under OAuth it is the current
        // clientSecret field, so a changed secret takes effect at once.
        return toHex(hmacSha256(configuration.isOAuth() ? clientSecret : configuration.getSharedKey(), text));
    }

    /**
     * Static so it works without an instance; key and text are taken as UTF-8 bytes, a null key
     * fails with NullPointerException, and a missing HmacSHA256 provider becomes
     * ZallaVikException.
     */
    public static byte[] hmacSha256(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new ZallaVikException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        // BigInteger(1, ...) reads the bytes as non-negative, and two digits per byte keep leading
        // zeros: bytes 00 0f give "%04x" and so "000f", and a 32-byte digest always gives 64
        // characters.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    /**
     * @return whether the Base64 signature is the licence server's SHA256withRSA signature of the text
     */
    public boolean checkSignature(String signature, String text) throws GeneralSecurityException {
        return checkSignature(LICENSE_SERVER_PUBLIC_KEY, signature, text);
    }

    /**
     * The key is Base64 X.509 SubjectPublicKeyInfo; malformed Base64 in the key or signature
     * throws IllegalArgumentException, not GeneralSecurityException, so callers must handle both.
     */
    public static boolean checkSignature(String publicKey, String signature, String text) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    /**
     * Checks that the license was signed by the licence server for this identity and hardware ID.
     */
    public void verify(LicenseIdentity identity, String hardwareId, LicenseData licenseData) {
        String signature = licenseData.getLicenseSignature();
        // A missing signature is rejected before any key work.
        if (signature == null)
            throw new ZallaVikException("License signature is missing.");
        boolean valid;
        try {
            // The signed text is the identity and hardware ID joined by "#", such as "K1#abc", so
            // a license bound to another hardware ID fails; malformed input is wrapped as
            // ZallaVikException.
            valid = checkSignature(signature, identity.getIdentity() + "#" + hardwareId);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ZallaVikException(e);
        }
        // Returning normally is the only sign of success; every failure throws.
        if (!valid)
            throw new ZallaVikException("License signature is not valid.");
    }

    public OAuthTokenRequest getOAuthCredentials() {
        // Built from the current fields, so after updateOAuthCredentials it sends the new pair.
        return OAuthTokenRequest.builder().clientId(clientId).clientSecret(clientSecret).build();
    }

    public synchronized void updateOAuthCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        // Goes through changeOAuthClientSecret so the cached token is dropped too; the nested call
        // works because both methods lock the same instance.
        changeOAuthClientSecret(clientSecret);
    }

    public synchronized void changeOAuthClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        // Dropping the token forces the next request to fetch one with the new secret; tokenExpiry
        // is left alone since it is only read when a token exists.
        accessToken = null;
    }
}
