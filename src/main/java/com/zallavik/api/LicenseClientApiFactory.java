/*
 * Builds the LicenseClientAPI client: Feign over OkHttp, Gson for bodies and replies,
 * StashErrorDecoder for error statuses, and AuthorizationService adding auth headers to every
 * request against the configured API URL.
 */
package com.zallavik.api;

import com.google.gson.Gson;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.internal.utils.StashErrorDecoder;
import com.zallavik.model.exceptions.ZallaVikException;

import feign.Feign;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.okhttp.OkHttpClient;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class LicenseClientApiFactory {

    private LicenseClientApiFactory() {
    }

    /**
     * Builds the licence API client. In offline mode no request leaves the machine: every call
     * fails with a {@link ZallaVikException}.
     */
    public static LicenseClientAPI buildFeign(ZallaVikConfiguration configuration, Gson gson,
                                              AuthorizationService authorizationService, boolean offlineMode,
                                              okhttp3.OkHttpClient.Builder httpBuilder) {
        // The offlineMode argument decides, not the configuration's own flag.
        if (offlineMode) {
            // Every method of the proxy throws, including toString, equals and hashCode, since the
            // proxy routes them through the same handler.
            return (LicenseClientAPI) Proxy.newProxyInstance(LicenseClientAPI.class.getClassLoader(),
                    new Class<?>[]{LicenseClientAPI.class}, (proxy, method, args) -> {
                        throw new ZallaVikException("Offline mode: " + method.getName() + " sends no request.");
                    });
        }
        // A caller's builder brings its own timeouts or interceptors; null gives a default OkHttp
        // client.
        okhttp3.OkHttpClient client = httpBuilder != null ? httpBuilder.build() : new okhttp3.OkHttpClient();
        return Feign.builder()
                .client(new OkHttpClient(client))
                .encoder(new GsonEncoder(gson))
                .decoder(new GsonDecoder(gson))
                .errorDecoder(new StashErrorDecoder(gson))
                // Query objects go out under the same snake_case names as JSON bodies.
                .queryMapEncoder(query -> {
                    // Each top-level JSON field becomes one string parameter, so a Boolean true
                    // goes out as "true"; the keys are the names the shared Gson writes.
                    Map<String, Object> params = new HashMap<>();
                    gson.toJsonTree(query).getAsJsonObject().entrySet()
                            .forEach(e -> params.put(e.getKey(), e.getValue().getAsString()));
                    return params;
                })
                .requestInterceptor(authorizationService)
                .target(LicenseClientAPI.class, configuration.getApiUrl());
    }
}
