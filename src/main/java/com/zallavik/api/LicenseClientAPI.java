/*
 * Declares the licence API endpoints for Feign; LicenseClientApiFactory turns it into a client
 * whose requests all carry a JSON Content-Type and pass through AuthorizationService for the
 * Authorization header. Single-license, bundle and offline calls form parallel groups of activate,
 * check and deactivate where defined.
 */
package com.zallavik.api;

import com.zallavik.LicenseData;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.ConsumptionRequest;
import com.zallavik.dto.FeatureConsumptionRequest;
import com.zallavik.dto.FloatingFeatureReq;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.dto.TrialLicenseRequest;
import com.zallavik.dto.UnactivatedTrialLicense;
import com.zallavik.dto.UserLicensesRequest;
import com.zallavik.dto.VariableRequest;
import com.zallavik.dto.api.installation_file.query.InstallationFileQuery;
import com.zallavik.dto.api.product_details.query.ProductDetailsQuery;
import com.zallavik.dto.api.versions.query.ProductVersionsQuery;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.Product;
import com.zallavik.model.SSOUrl;
import com.zallavik.model.UserLicense;
import com.zallavik.model.Version;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;
import feign.Response;

import java.util.List;
import java.util.Map;

/**
 * The licence API. The methods returning {@link Response} leave status and headers to the caller.
 */
@Headers("Content-Type: application/json")
public interface LicenseClientAPI {

    @RequestLine("POST /activate_license")
    Response activateLicenseV2(ActivationRequest request);

    /**
     * A String return hands back the response body as text, undecoded.
     */
    @RequestLine("POST /deactivate_license")
    String deactivateLicence(LicenseRequest request);

    @RequestLine("POST /check_license")
    Response checkLicenseV2(ActivationRequest request);

    /**
     * The query object is flattened into URL parameters by the factory's query map encoder.
     */
    @RequestLine("GET /versions")
    List<Version> getProductVersions(@QueryMap ProductVersionsQuery query);

    @RequestLine("GET /installation_file")
    InstallationFile getInstallationFile(@QueryMap InstallationFileQuery query);

    @RequestLine("POST /get_variables")
    List<DeviceVariable> getVariables(LicenseRequest request);

    /**
     * Void calls discard the response body; error statuses still go through the client's error
     * decoder.
     */
    @RequestLine("POST /track_variables")
    void trackVariables(VariableRequest request);

    @RequestLine("POST /add_consumption")
    void addConsumption(ConsumptionRequest request);

    @RequestLine("POST /add_feature_consumption")
    void addFeatureConsumption(FeatureConsumptionRequest request);

    @RequestLine("POST /trial_key")
    UnactivatedTrialLicense trialKey(TrialLicenseRequest request);

    /**
     * The Base64 request is a String body, which GsonEncoder sends as a JSON string literal, in
     * quotes.
     */
    @RequestLine("POST /activate_offline")
    String activateOffline(String base64Request);

    @RequestLine("POST /deactivate_offline")
    String deactivateOffline(String base64Request);

    @RequestLine("GET /product_details")
    Product getProductDetails(@QueryMap ProductDetailsQuery query);

    @RequestLine("POST /check_license_feature")
    LicenseFeature checkLicenseFeature(FloatingFeatureReq request);

    /**
     * A Map goes out as query parameters as given, without the factory's object encoder.
     */
    @RequestLine("GET /sso_url")
    SSOUrl ssoUrl(@QueryMap Map<String, String> params);

    @RequestLine("POST /user_licenses")
    List<UserLicense> userLicenses(UserLicensesRequest request);

    /**
     * The hardware ID fills the URL template, which Feign URL-encodes; the reply is decoded as a
     * list of LicenseData.
     */
    @RequestLine("GET /device_licenses?hardware_id={hardwareId}")
    List<LicenseData> deviceLicenses(@Param("hardwareId") String hardwareId);

    /**
     * Bundle calls mirror the single-license ones and take the same request types.
     */
    @RequestLine("POST /activate_bundle")
    Response activateBundle(ActivationRequest request);

    @RequestLine("POST /deactivate_bundle")
    String deactivateBundle(LicenseRequest request);

    @RequestLine("POST /check_bundle")
    Response checkBundle(ActivationRequest request);

    /**
     * As with activateOffline, the String is sent as a JSON string literal, but here the reply
     * comes back raw.
     */
    @RequestLine("POST /activate_bundle_offline")
    Response activateBundleOffline(String responseFile);

    @RequestLine("POST /deactivate_bundle_offline")
    String deactivateBundleOffline(String request);
}
