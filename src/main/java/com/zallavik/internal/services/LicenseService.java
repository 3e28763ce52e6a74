package com.zallavik.internal.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.api.AuthorizationService;
import com.zallavik.api.LicenseClientAPI;
import com.zallavik.api.LicenseClientApiFactory;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.AirGapResponse;
import com.zallavik.dto.BundleOfflineActivationResponse;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.ConsumptionRequest;
import com.zallavik.dto.FeatureConsumptionRequest;
import com.zallavik.dto.FloatingFeatureReq;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.dto.OfflineFeatureConsumption;
import com.zallavik.dto.OfflineRequest;
import com.zallavik.dto.OfflineRequestPayload;
import com.zallavik.dto.OfflineRequestV2;
import com.zallavik.dto.TrialLicenseRequest;
import com.zallavik.dto.UnactivatedTrialLicense;
import com.zallavik.dto.UserLicensesRequest;
import com.zallavik.dto.VariableRequest;
import com.zallavik.dto.api.installation_file.query.InstallationFileQuery;
import com.zallavik.dto.api.product_details.query.ProductDetailsQuery;
import com.zallavik.dto.api.versions.query.ProductVersionsQuery;
import com.zallavik.dto.auth.OAuthTokenRequest;
import com.zallavik.dto.service.ActivateOfflineParams;
import com.zallavik.dto.service.InstallationFileParams;
import com.zallavik.dto.service.ProductDetailsParams;
import com.zallavik.dto.service.ProductVersionsParams;
import com.zallavik.identity.DeviceCacheFactory;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.identity.internal.HardwareKeyProvider;
import com.zallavik.internal.hardware.HardwareInfo;
import com.zallavik.internal.hardware.MachineInfo;
import com.zallavik.internal.services.air.AirGappedActivation;
import com.zallavik.internal.services.air.AirGappedDeactivation;
import com.zallavik.internal.services.air.AirGappedService;
import com.zallavik.internal.utils.RequestBuildHelper;
import com.zallavik.internal.utils.StashErrorDecoder;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.Customer;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.ErrorResponse;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.Product;
import com.zallavik.model.SSOResponseType;
import com.zallavik.model.SSOUrl;
import com.zallavik.model.UserLicense;
import com.zallavik.model.Version;
import com.zallavik.model.exceptions.HardwareIdMismatchException;
import com.zallavik.model.exceptions.LicenseNotActiveException;
import com.zallavik.model.exceptions.LicenseNotEnabledException;
import com.zallavik.model.exceptions.LicenseNotFoundException;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.Base64Codec;
import com.zallavik.utils.JsonSerialization;

import feign.Response;
import feign.Util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs license operations against the remote API and keeps the local license record in step. It
 * also builds and reads signed offline, bundle and air-gapped requests.
 */
public class LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseService.class);
    private static NowDateProvider provider;
    private ZallaVikConfiguration configuration;
    private AuthorizationService authorizationService;
    private AirGappedService airGappedService;
    private DeviceIdentity identityProvider;
    private LicenseClientAPI api;
    private Gson gson;
    private Gson gsonSerializeNulls;
    private LicenseRepository licenseRepository;
    private OkHttpClient.Builder httpBuilder;

    /**
     * Create a new instance of license service.
     *
     * @param configuration library configuration
     * @return a new instance of {@link LicenseService}
     */
    public static LicenseService create(ZallaVikConfiguration configuration) {
        return create(configuration, null);
    }

    /**
     * Create a new instance of license service
     *
     * @param configuration  library configuration
     * @param okHttpBuilder  {@link okhttp3.OkHttpClient.Builder} to override any request
     * @return a new instance of {@link LicenseService}
     */
    public static LicenseService create(ZallaVikConfiguration configuration,
                                        OkHttpClient.Builder okHttpBuilder) {
        return create(configuration, new EncryptedFileLicenseRepository(configuration), okHttpBuilder);
    }

    /**
     * Create a new instance of license service
     *
     * @param configuration  library configuration
     * @param repository     existing data repository
     * @param okHttpBuilder  {@link okhttp3.OkHttpClient.Builder} to override any request
     * @return a new instance of {@link LicenseService}
     */
    public static LicenseService create(ZallaVikConfiguration configuration,
                                        LicenseRepository repository,
                                        OkHttpClient.Builder okHttpBuilder) {
        // Order matters: authorizationService and httpBuilder must be set before assignApi, which
        // passes both to the client factory.
        LicenseService instance = new LicenseService();
        instance.gson = JsonSerialization.createGson(configuration);
        instance.gsonSerializeNulls = JsonSerialization.createGsonSerializeNulls(configuration);
        instance.configuration = configuration;
        instance.identityProvider = DeviceCacheFactory.create(configuration);
        // The provider is static, so each create call replaces the date provider used by every
        // instance.
        provider = new NowDateProvider();
        instance.authorizationService = new AuthorizationService(configuration, provider);
        instance.httpBuilder = okHttpBuilder;
        instance.assignApi(configuration.isOfflineMode());
        instance.airGappedService = new AirGappedService(configuration.getAirGappedPublicKey());
        instance.licenseRepository = repository;
        return instance;
    }

    /**
     * Check if the license is okay with local date
     *
     * @param license license object
     */
    public void checkLicenseLocal(License license) {
        // Bundle-activated and air-gapped licenses skip the product code check, since their
        // product can differ from the configured one.
        if (!(license.getData().isBundleActivated() || license.getData().isAirGapped()) && !license.getProduct().getShortCode().equals(configuration.getProductCode()))
            throw new ZallaVikException("License product code does not correspond to configuration product code.");

        log.debug("License Hardware ID {}", license.getHardwareId());
        String hardwareID = identityProvider.getDeviceId();
        log.debug("Current Hardware ID {}", hardwareID);

        verifyLicense(license);

        // The hardware ID check runs after the signature check, so a mismatch is reported only for
        // a license whose signature already verified.
        if (!license.getHardwareId().equals(hardwareID)) {
            // Fall back to the OSHI 6.6.0-era hardware ID. On a match the caller should
            // re-activate (or trigger an online check) so the server re-issues the
            // signature bound to the current hardware ID.
            if (!HardwareKeyProvider.matchesWithLegacyFallback(
                    license.getHardwareId(), hardwareID, configuration.getIdentityProvider())) {
                throw new HardwareIdMismatchException(license.getHardwareId(), hardwareID);
            }
            log.warn("License hardware ID matched via OSHI 6.6.0-era legacy fallback. " +
                    "Current hardware ID will be re-issued on next activation/check from the server.");
        }

        // Treats the clock as tampered with only when the last recorded use is more than two hours
        // ahead of now. For example, a last use at 12:00 fails at 09:30 (09:30 + 2h = 11:30 is
        // before 12:00) but passes at 10:30 (12:30 is not before 12:00), so small clock drift or
        // time zone slips are tolerated.
        if (ZonedDateTime.now().plus(2L, ChronoUnit.HOURS).isBefore(license.getLastUsage()))
            throw new ZallaVikException("Detected cheating with local date time.");

        // Local checks only ever set these flags to true; clearing them happens on the online
        // check path.
        license.setActive(true);
        license.setEnabled(true);
    }

    /**
     * Verify signature of existing license with the current hardware id
     *
     * @param license license object
     */
    public void verifyLicense(License license) {
        // Unlike verify, this falls back to the legacy hardware ID when the current one fails.
        String currentHardwareId = identityProvider.getDeviceId();
        try {
            authorizationService.verify(license.getIdentity(), currentHardwareId, license.getData());
            return;
        } catch (ZallaVikException primaryFail) {
            // Fall back to the OSHI 6.6.0-era legacy hardware ID.
            // Users should re-activate or perform an online check to refresh the stored signature.
            String legacyHardwareId = HardwareKeyProvider.legacyKeyFor(configuration.getIdentityProvider());
            if (legacyHardwareId == null || legacyHardwareId.equals(currentHardwareId)) {
                throw primaryFail;
            }
            try {
                authorizationService.verify(license.getIdentity(), legacyHardwareId, license.getData());
                log.warn("License signature verified via OSHI 6.6.0-era legacy hardware ID. " +
                        "Re-activate or perform an online check to refresh the stored signature with the current hardware ID.");
            } catch (ZallaVikException ignored) {
                // Both IDs failed — surface the original error so the caller sees the expected failure.
                throw primaryFail;
            }
        }
    }

    /**
     * Verify signature using the current device hardware id
     *
     * @param identity    license identity
     * @param licenseData license data object
     */
    private void verify(LicenseIdentity identity, LicenseData licenseData) {
        authorizationService.verify(identity, identityProvider.getDeviceId(), licenseData);
    }

    /**
     * Activate a license via {identity}
     *
     * @param identity existing license identity
     * @return license object if successfully activated
     */
    public License activateLicense(ActivationLicense identity) {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        MachineInfo machine = HardwareInfo.getMachineInfo();

        RequestBuildHelper.machineInfo(machine, configuration, builder);

        ActivationRequest licenseRequest = builder
                .password(identity.getPassword())
                .customerAccountCode(identity.getCustomerAccountCode())
                .code(identity.getSsoCode())
                .idToken(identity.getSsoIdToken())
                .build();

        try (Response response = api.activateLicenseV2(licenseRequest)) {
            if (response.status() >= 200 && response.status() < 300) {
                // Uses the first value of the signature header.
                String licenseSignatureV2 = response.headers().get("licensesignature").iterator().next();
                try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {
                    String body = Util.toString(reader);
                    LicenseData licenseData = gson.fromJson(body, LicenseData.class);

                    // For SSO activations the server binds the license to the user's email, so the
                    // identity must be swapped before verify or the signature check would use the
                    // wrong identity.
                    identity = resolveSsoIdentity(identity, licenseData);
                    verify(identity, licenseData);

                    Product product = licenseData.getProductDetails();
                    if (product == null)
                        product = productDetails();

                    // The hardware ID stored is the one sent in the request, so it matches what
                    // the server signed.
                    return License.builder()
                            .data(licenseData)
                            .product(product)
                            .hardwareId(licenseRequest.getHardwareId())
                            .lastCheck(ZonedDateTime.now())
                            .lastUsage(ZonedDateTime.now())
                            .identity(identity)
                            .serverSignature(licenseSignatureV2)
                            .serverResponse(body)
                            .build();
                } catch (IOException ioException) {
                    throw new ZallaVikException(ioException);
                }
            }
            // Non-2xx responses are turned into typed exceptions by the decoder. The
            // ZallaVikException catch below rethrows them unwrapped, and only other
            // exceptions get wrapped.
            StashErrorDecoder errorDecoder = new StashErrorDecoder(gson);
            throw errorDecoder.decode("activateLicense", response);
        } catch (ZallaVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }

    /**
     * Deactivate an existing license via {identity}
     *
     * @param identity existing license identity
     * @return whether the license was deactivated
     */
    public boolean deactivateLicense(LicenseIdentity identity) {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();
        String response = api.deactivateLicence(licenseRequest);
        // Only the exact text "license_deactivated" counts as success.
        return "license_deactivated".equals(response);
    }

    /**
     * Check a license on remote and update the local state.
     *
     * @param identity existing licence identity
     */
    public CheckResponse checkLicense(LicenseIdentity identity) {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        MachineInfo machine = HardwareInfo.getMachineInfo();
        RequestBuildHelper.machineInfo(machine, configuration, builder);

        ActivationRequest licenseRequest = builder.build();
        // The stored license supplies the identity, product and hardware ID kept in the new
        // record. The identity argument is used only to build the request.
        License license = licenseRepository.load();

        if(license == null) throw new ZallaVikException("License does not exist yet!");
        try (Response response = api.checkLicenseV2(licenseRequest)) {
            if (response.status() >= 200 && response.status() < 300) {
                String licenseSignatureV2 = response.headers().get("licensesignature").iterator().next();
                try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {
                    String body = Util.toString(reader);
                    CheckResponse checkResponse = gson.fromJson(body, CheckResponse.class);

                    License newLicense = License.builder()
                            .data(checkResponse.getData())
                            .identity(license.getIdentity())
                            .product(license.getProduct())
                            .hardwareId(license.getHardwareId())
                            .lastCheck(ZonedDateTime.now())
                            .lastUsage(ZonedDateTime.now())
                            .service(license.getService())
                            .repository(license.getRepository())
                            .remoteExpired(checkResponse.isExpired())
                            .active(checkResponse.isLicenseActive())
                            .enabled(checkResponse.isLicenseEnabled())
                            .serverResponse(body)
                            .serverSignature(licenseSignatureV2)
                            .build();

                    // Verification comes before save, so data whose signature fails is never
                    // written over the stored license.
                    verify(license.getIdentity(), checkResponse.getData());
                    licenseRepository.save(newLicense);
                    return checkResponse;
                } catch (IOException ioException) {
                    throw new ZallaVikException(ioException);
                }
            }
            StashErrorDecoder errorDecoder = new StashErrorDecoder(gson);
            throw errorDecoder.decode("checkLicense", response);
        } catch (LicenseNotEnabledException e) {
            disableSavedLicense(Optional.of(license));
            throw e;
        } catch (LicenseNotActiveException e) {
            deactivateSavedLicense(Optional.of(license));
            throw e;
        } catch (LicenseNotFoundException e) {
            deleteSavedLicense();
            throw e;
        } catch (ZallaVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }

    /**
     * Updates both the given in-memory object and a freshly loaded copy, and saves only the loaded
     * copy. Nothing is saved when no license is stored.
     */
    private void disableSavedLicense(Optional<License> license) {
        license.ifPresent(l -> l.setEnabled(false));
        Optional<License> savedLicense = Optional.ofNullable(this.licenseRepository.load());
        savedLicense.ifPresent((lic) -> {
            lic.setEnabled(false);
            this.licenseRepository.save(lic);
        });
    }

    private void deactivateSavedLicense(Optional<License> license) {
        license.ifPresent((l) -> l.setActive(false));
        Optional<License> savedLicense = Optional.ofNullable(this.licenseRepository.load());
        savedLicense.ifPresent((l) -> {
            l.setActive(false);
            this.licenseRepository.save(l);
        });
    }

    /**
     * Deletes only when a license is stored, so a missing license is not an error.
     */
    private void deleteSavedLicense() {
        Optional<License> savedLicense = Optional.ofNullable(this.licenseRepository.load());
        savedLicense.ifPresent((l) -> this.licenseRepository.delete());
    }

    /**
     * Gets all the license versions
     *
     * @param identity existing licence identity
     * @return an array of versions
     */
    public String[] versions(LicenseIdentity identity) {
       LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();
        ProductVersionsQuery req = ProductVersionsQuery.builder()
                .hardwareId(licenseRequest.getHardwareId())
                .product(licenseRequest.getProduct())
                .licenseKey(licenseRequest.getLicenseKey())
                .username(licenseRequest.getUsername())
                .licenseId(licenseRequest.getLicenseId())
                .build();
        return api.getProductVersions(req)
                .stream()
                .map(Version::getVersion)
                .toArray(String[]::new);
    }

    /**
     * Gets all the product versions available for this license.
     *
     * @param identity existing licence identity
     * @param params   query parameters (channel filter, env override)
     * @return list of available product versions
     * @throws ZallaVikException if the API request fails
     */
    public List<Version> getProductVersions(LicenseIdentity identity,
                                            ProductVersionsParams params) throws ZallaVikException {
        ProductVersionsQuery req = ProductVersionsQuery.builder()
                .hardwareId(identityProvider.getDeviceId())
                .product(configuration.getProductCode())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(identity.getLicenseId())
                .env(params.getEnv())
                .channel(params.getChannel())
                .build();
        return api.getProductVersions(req);
    }

    /**
     * Get product file object according to license identity
     *
     * @param identity existing license identity
     * @return installation file object
     */
    public InstallationFile installationFile(LicenseIdentity identity) {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();
        InstallationFileQuery req = InstallationFileQuery.builder()
                .product(licenseRequest.getProduct())
                .hardwareId(licenseRequest.getHardwareId())
                .licenseKey(licenseRequest.getLicenseKey())
                .username(licenseRequest.getUsername())
                .licenseId(String.valueOf(licenseRequest.getLicenseId()))
                .build();
        return api.getInstallationFile(req);
    }

    /**
     * Gets the installation file for the given license and parameters.
     * To set an env, include it in params.env.
     *
     * @param identity existing licence identity
     * @param params   query parameters
     * @return installation file
     */
    public InstallationFile getInstallationFile(LicenseIdentity identity,
                                                InstallationFileParams params) {
        InstallationFileQuery req = InstallationFileQuery.builder()
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(String.valueOf(identity.getLicenseId()))
                .version(params.getVersion())
                .env(params.getEnv())
                .channel(params.getChannel())
                .build();
        return api.getInstallationFile(req);
    }

    /**
     * Get license variables which are defined in platform
     *
     * @param identity existing license identity
     * @return a list of device variables
     */
    public List<DeviceVariable> getVariables(LicenseIdentity identity) {
        // In offline mode, variables come from the stored license and no request is made.
        if(configuration.isOfflineMode()) {
            License license = licenseRepository.load();
            if(license == null) throw new ZallaVikException("License does not exist yet!");
            return license.getData().getVariables();
        }

        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();
        return api.getVariables(licenseRequest);
    }

    /**
     * Add device variables to the current license.
     *
     * @param identity  existing license identity
     * @param variables a map of device variables
     */
    public void trackVariables(LicenseIdentity identity, Map<String, String> variables) {
        VariableRequest.VariableRequestBuilder<?, ?> builder = VariableRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        api.trackVariables(builder.variables(variables).build());
    }

    /**
     * Add consumption towards license on remote and re-check the license afterwards.
     * Negative consumptions are ignored unless the license allows them.
     *
     * @param identity    license identity
     * @param consumptions amount to add to the license on remote
     */
    public void addConsumption(LicenseIdentity identity, int consumptions) {
        License current = licenseRepository.load();

        if(current == null) throw new ZallaVikException("License does not exist yet!");

        // Negative amounts return silently, without a request, unless the stored license allows
        // negative consumption.
        if(consumptions < 0 && !current.getData().allowsNegativeConsumptions()) return;

        ConsumptionRequest.ConsumptionRequestBuilder<?, ?> builder = ConsumptionRequest.builder();

        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        ConsumptionRequest consumptionRequest = builder
                .consumptions(consumptions)
                .build();
        api.addConsumption(consumptionRequest);

        // Re-checking afterwards refreshes and saves the stored license so the local counts follow
        // the server.
        this.checkLicense(identity);
    }

    /**
     * Add consumption towards a feature of an existing license on remote and re-check the
     * license afterwards. Negative consumptions are ignored unless the license allows them.
     *
     * @param identity    license identity
     * @param feature      feature name
     * @param consumptions amount to add to the license feature on remote
     */
    public void addFeatureConsumption(LicenseIdentity identity, String feature, Integer consumptions) {
        License current = licenseRepository.load();

        if(current == null) throw new ZallaVikException("License does not exist yet!");

        // Same rule as addConsumption: negative amounts are dropped unless the stored license
        // allows them.
        if(consumptions < 0 && !current.getData().allowsNegativeConsumptions()) return;

        FeatureConsumptionRequest.FeatureConsumptionRequestBuilder builder = FeatureConsumptionRequest.builder();

        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        builder.consumptions(consumptions);

        FeatureConsumptionRequest consumptionRequest = builder
                .feature(feature)
                .build();
        api.addFeatureConsumption(consumptionRequest);

        this.checkLicense(identity);
    }

    /**
     * Get trial license by providing some {customer} data.
     *
     * @param customer some customer data
     * @return an unactivated trial license
     */
    public UnactivatedTrialLicense getTrialLicense(Customer customer) {
        TrialLicenseRequest dto = TrialLicenseRequest.builder()
                .hardwareId(identityProvider.getDeviceId())
                .product(configuration.getProductCode())
                .email(customer.getEmail())
                .firstName(customer.getFirstName())
                .lastName(customer.getLastName())
                .phone(customer.getPhone())
                .reference(customer.getReference())
                .build();

        return api.trialKey(dto);
    }

    /**
     * Create an offline activation request for {identity} with optional
     * {@link ActivateOfflineParams}.
     *
     * @param identity existing license identity
     * @param params   offline activation params
     * @return an activation request, signed with checksum
     */
    public String activateOffline(LicenseIdentity identity, ActivateOfflineParams params) {
        // Null params behave like empty params.
        if (params == null)
            params = ActivateOfflineParams.builder().build();

        MachineInfo machineInfo = HardwareInfo.getMachineInfo();
        String formattedDate = provider.getFormattedDate();
        String apiKeyOrClientId = resolveOfflineIdKey();

        // The date, identity, device ID and API key or client ID signed here must be the same
        // values written into the request below. The single formattedDate is reused for that
        // reason.
        String signature = authorizationService.createSignature(
                formattedDate, identity.getIdentity(), identityProvider.getDeviceId(), apiKeyOrClientId);
        OfflineRequest.OfflineRequestBuilder activation = resolveOfflineRequestIdentity(identity)
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("activation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(identity.getLicenseId())
                .appVer(configuration.getAppVersion())
                .sdkVer(configuration.getSdkVersion())
                .variables(params.getVariables());

        RequestBuildHelper.machineInfoOffline(machineInfo, configuration, activation);

        return gson.toJson(activation.build());
    }

    /**
     * Activate (offline payload version 2) license.
     * Same as schema version 1, but the payload is additionally signed with HMAC-SHA256.
     *
     * @param identity existing license identity
     * @param params   offline activation params
     * @return an activation request, signed with checksum
     */
    public String activateOfflineV2(LicenseIdentity identity, ActivateOfflineParams params) {
        // Null params behave like empty params.
        if (params == null)
            params = ActivateOfflineParams.builder().build();

        MachineInfo machineInfo = HardwareInfo.getMachineInfo();
        String formattedDate = provider.getFormattedDate();
        String apiKeyOrClientId = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate, identity.getIdentity(), identityProvider.getDeviceId(), apiKeyOrClientId);

        OfflineRequestPayload.OfflineRequestPayloadBuilder activation = resolveOfflineRequestPayloadIdentity(identity)
                .schemaVersion(2)
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("activation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(identity.getLicenseId())
                .appVer(configuration.getAppVersion())
                .sdkVer(configuration.getSdkVersion())
                .variables(params.getVariables());

        RequestBuildHelper.machineInfoOfflinePayload(machineInfo, configuration, activation);

        OfflineRequestPayload payload = activation.build();

        // The payload is serialized with the same Gson both here, for the HMAC, and again inside
        // the outer request. Both must yield identical text, or the receiver's HMAC over the
        // embedded payload will not match.
        String signatureV2 = authorizationService.computeHMACSHA256(gson.toJson(payload));

        OfflineRequestV2 request = OfflineRequestV2.builder()
                .request(payload)
                .signature(signatureV2)
                .build();

        return gson.toJson(request);
    }

    /**
     * Helper method to get a valid {@link License} object from the response returned from remote server.
     *
     * @param content    remote response
     * @param identity existing license identity
     * @return a license object
     */
    public License activateFromOfflineResponse(String content, LicenseIdentity identity) {
        LicenseData licenseData = gson.fromJson(content, LicenseData.class);
        JsonObject jsonObject = gson.fromJson(content, JsonObject.class);

        String signature = null;
        String serverResponse = null;

        // Tries up to four texts for the server signature, in order: the raw content with only
        // license_signature_v2 removed, the raw content with both signature fields removed, a Gson
        // re-serialization with only license_signature_v2 removed, and finally a Gson
        // re-serialization with both removed. The first three are kept only if they verify; the
        // last is kept unverified and left to the final check below. Any exception here, such as a
        // missing license_signature_v2 field, is swallowed and leaves signature null, which ends
        // in "Could not verify license".
        try {
            signature = jsonObject.get("license_signature_v2").getAsString();

            // Try candidate 1: only license_signature_v2 stripped
            String rawStrippedV2Only = JsonSerialization.removeJsonFields(content, "license_signature_v2");
            if (rawStrippedV2Only != null && tryVerify(signature, rawStrippedV2Only)) {
                serverResponse = rawStrippedV2Only;
            }

            // Try candidate 2: both signature fields stripped
            if (serverResponse == null) {
                String rawStrippedBoth = JsonSerialization.removeJsonFields(content, "license_signature_v2", "license_signature");
                if (rawStrippedBoth != null && tryVerify(signature, rawStrippedBoth)) {
                    serverResponse = rawStrippedBoth;
                }
            }

            // Fallback: Gson re-serialization paths
            if (serverResponse == null) {
                JsonObject copy = gson.fromJson(content, JsonObject.class);
                copy.remove("license_signature_v2");
                String gsonV2Only = gsonSerializeNulls.toJson(copy);
                if (tryVerify(signature, gsonV2Only)) {
                    serverResponse = gsonV2Only;
                }
            }

            if (serverResponse == null) {
                jsonObject.remove("license_signature_v2");
                jsonObject.remove("license_signature");
                serverResponse = gsonSerializeNulls.toJson(jsonObject);
            }
        } catch (Exception ignored) { }

        // Final signature verification — abort activation if it fails
        if (signature == null || serverResponse == null) {
            throw new ZallaVikException("Could not verify license");
        }
        try {
            boolean isValid = authorizationService.checkSignature(signature, serverResponse);
            if (!isValid) {
                throw new ZallaVikException("Could not verify license");
            }
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }

        verify(identity, licenseData);

        // No product is set on this license; only the data returned in the response is kept.
        return License.builder()
                .data(licenseData)
                .hardwareId(identityProvider.getDeviceId())
                .lastCheck(ZonedDateTime.now())
                .lastUsage(ZonedDateTime.now())
                .service(this)
                .identity(identity)
                .serverResponse(serverResponse)
                .serverSignature(signature)
                .build();
    }

    /**
     * Tries signature verification silently, returning false on any exception.
     * Used for trying multiple serialization candidates without throwing.
     */
    private boolean tryVerify(String signature, String dataToVerify) {
        try {
            return authorizationService.checkSignature(signature, dataToVerify);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Helper method to update an existing {@link License}
     *
     * @param content    remote license response
     * @param identity existing license identity
     * @return a license object
     */
    public License updateFromOfflineResponse(String content, LicenseIdentity identity) {
        // The stored license must exist before the response is read. Its last use and local
        // consumption counts are carried over because the response only holds server state, and
        // keeping the last use keeps the clock check in checkLicenseLocal meaningful.
        License current = licenseRepository.load();
        if(current == null) throw new ZallaVikException("License does not exist yet!");
        License updated = this.activateFromOfflineResponse(content, identity);

        updated.setLastUsage(current.getLastUsage());
        updated.setLocalConsumptions(current.getLocalConsumptions());
        updated.setLocalFeatureConsumptions(current.getLocalFeatureConsumptions());
        return updated;
    }

    /**
     * Sends the offline activation request to the server and returns the license file content.
     *
     * @param identity existing license identity
     * @param params   offline activation parameters
     * @return license file content
     */
    public String getOfflineLicenseContent(LicenseIdentity identity, ActivateOfflineParams params) {
        String offlineRequest = activateOfflineV2(identity, params);
        // The server takes the schema version 2 request as Base64 text.
        String base64 = Base64Codec.encodeToString(offlineRequest);
        return api.activateOffline(base64);
    }

    /**
     * Deactivate an existing offline license according to {identity}
     * with local consumptions and features.
     *
     * @deprecated Use {@link #deactivateOfflineV2(License)} instead.
     *
     * @param license existing license object
     * @return a deactivation response which should be used on zallavik
     */
    @Deprecated
    public String deactivateOffline(License license) {
        String formattedDate = provider.getFormattedDate();
        String keyToSign = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate,
                license.getIdentity().getIdentity(),
                identityProvider.getDeviceId(),
                keyToSign
        );

        // An empty feature map sends an empty feature list.
        List<OfflineFeatureConsumption> consumptions = license.getLocalFeatureConsumptions().entrySet()
                .stream().map(t -> OfflineFeatureConsumption.builder().consumptions(t.getValue()).feature(t.getKey()).build())
                .collect(Collectors.toList());

        OfflineRequest deactivation = resolveOfflineRequestIdentity(license.getIdentity())
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("deactivation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(license.getIdentity().getLicenseId())
                .sdkVer(configuration.getSdkVersion())
                .consumptions(license.getLocalConsumptions())
                .productFeatures(consumptions)
                .build();

        return gson.toJson(deactivation);
    }

    /**
     * Deactivate an existing offline license according to {identity} with local consumptions
     * and features. (payload version 2)
     *
     * @param license existing license object
     * @return a deactivation response which should be used on zallavik
     */
    public String deactivateOfflineV2(License license) {
        String formattedDate = provider.getFormattedDate();
        String keyToSign = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate,
                license.getIdentity().getIdentity(),
                identityProvider.getDeviceId(),
                keyToSign
        );

        List<OfflineFeatureConsumption> consumptions = license.getLocalFeatureConsumptions().entrySet()
                .stream().map(t -> OfflineFeatureConsumption.builder().consumptions(t.getValue()).feature(t.getKey()).build())
                .collect(Collectors.toList());

        OfflineRequestPayload.OfflineRequestPayloadBuilder deactivation = resolveOfflineRequestPayloadIdentity(license.getIdentity())
                .schemaVersion(2)
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("deactivation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(license.getIdentity().getLicenseId())
                .sdkVer(configuration.getSdkVersion())
                .consumptions(license.getLocalConsumptions())
                .productFeatures(consumptions);

        OfflineRequestPayload payload = deactivation.build();

        String signatureV2 = authorizationService.computeHMACSHA256(gson.toJson(payload));

        OfflineRequestV2 request = OfflineRequestV2.builder()
                .request(payload)
                .signature(signatureV2)
                .build();

        return gson.toJson(request);
    }

    /**
     * Create a signed offline deactivation request for a license bundle.
     *
     * @param licenseIdentity existing license identity
     * @return deactivation request json
     */
    public String deactivateBundleOfflineFile(LicenseIdentity licenseIdentity) {
        String formattedDate = provider.getFormattedDate();
        String keyToSign = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate,
                licenseIdentity.getIdentity(),
                identityProvider.getDeviceId(),
                keyToSign);

        // This bundle payload carries no client ID, request ID, license ID or consumption counts.
        OfflineRequestPayload.OfflineRequestPayloadBuilder payloadBuilder =
                resolveOfflineRequestPayloadIdentity(licenseIdentity)
                .schemaVersion(2)
                .date(formattedDate)
                .apiKey(configuration.getApiKey())
                .hardwareId(identityProvider.getDeviceId())
                .product(configuration.getProductCode())
                .signature(signature)
                .request("deactivation");

        OfflineRequestPayload payload = payloadBuilder.build();

        String signatureV2 = authorizationService.computeHMACSHA256(gson.toJson(payload));

        OfflineRequestV2 request = OfflineRequestV2.builder()
                .request(payload)
                .signature(signatureV2)
                .build();

        return gson.toJson(request);
    }

    public String deactivateBundleOffline(String payload) {
        return api.deactivateBundleOffline(payload);
    }

    /**
     * Deactivate an existing offline license according to {identity}
     * without local consumptions or features
     *
     * @param identity existing license identity
     * @return a deactivation response which should be used on zallavik
     * @deprecated Use {@link #deactivateOfflineV2(License)} instead.
     */
    @Deprecated
    public String deactivateOfflineV2(LicenseIdentity identity) {
        String formattedDate = provider.getFormattedDate();
        String keyToSign = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate, identity.getIdentity(), identityProvider.getDeviceId(), keyToSign);

        OfflineRequestPayload.OfflineRequestPayloadBuilder deactivation = resolveOfflineRequestPayloadIdentity(identity)
                .schemaVersion(2)
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("deactivation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(identity.getLicenseId())
                .sdkVer(configuration.getSdkVersion());

        OfflineRequestPayload payload = deactivation.build();

        String signatureV2 = authorizationService.computeHMACSHA256(gson.toJson(payload));

        OfflineRequestV2 request = OfflineRequestV2.builder()
                .request(payload)
                .signature(signatureV2)
                .build();

        return gson.toJson(request);
    }

    /**
     * Deactivate an existing offline license according to {identity}
     * without local consumptions or features
     *
     * @param identity existing license identity
     * @return a deactivation response which should be used on zallavik
     * @deprecated Use {@link #deactivateOfflineV2(License)} instead.
     */
    @Deprecated
    public String deactivateOffline(LicenseIdentity identity) {
        String formattedDate = provider.getFormattedDate();
        String keyToSign = resolveOfflineIdKey();

        String signature = authorizationService.createSignature(
                formattedDate,
                identity.getIdentity(),
                identityProvider.getDeviceId(),
                keyToSign
        );

        OfflineRequest deactivation = resolveOfflineRequestIdentity(identity)
                .apiKey(configuration.getApiKey())
                .clientId(getClientId())
                .date(formattedDate)
                .requestId(UUID.randomUUID().toString())
                .request("deactivation")
                .signature(signature)
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseId(identity.getLicenseId())
                .sdkVer(configuration.getSdkVersion())
                .build();

        return gson.toJson(deactivation);
    }

    /**
     * Deactivate an existing offline license via {identity}
     *
     * @param identity existing license identity
     * @return success of deactivation
     */
    public boolean deactivateLicenseOffline(LicenseIdentity identity) {
        // Uses the identity-only version 2 request, so no local consumption counts are sent. The
        // response text is compared without regard to case.
        String offlineRequest = deactivateOfflineV2(identity);
        String base64 = Base64Codec.encodeToString(offlineRequest);
        String responseContent = api.deactivateOffline(base64);
        return "license_deactivated".equalsIgnoreCase(responseContent);
    }

    /**
     * Deactivate an existing offline license via {license object}
     *
     * @param license existing license object
     * @return success of deactivation
     */
    public boolean deactivateLicenseOffline(License license) {
        // Sends local consumption counts along with the deactivation.
        String offlineRequest = deactivateOfflineV2(license);
        String base64 = Base64Codec.encodeToString(offlineRequest);
        String responseContent = api.deactivateOffline(base64);
        return "license_deactivated".equalsIgnoreCase(responseContent);
    }

    private OfflineRequest.OfflineRequestBuilder resolveOfflineRequestIdentity(LicenseIdentity identity) {
        if (isUserBased(identity)) {
            return OfflineRequest.builder().username(identity.getUsername())
                    .password(((ActivationLicense) identity).getPassword());
        }
        return OfflineRequest.builder().licenseKey(identity.getLicenseKey());
    }

    private OfflineRequestPayload.OfflineRequestPayloadBuilder resolveOfflineRequestPayloadIdentity(LicenseIdentity identity) {
        if (isUserBased(identity)) {
            return OfflineRequestPayload.builder().username(identity.getUsername())
                    .password(((ActivationLicense) identity).getPassword());
        }
        return OfflineRequestPayload.builder().licenseKey(identity.getLicenseKey());
    }

    /**
     * A non-empty username makes the request user-based. That requires an ActivationLicense with a
     * non-empty password, and anything else throws. An empty or null username falls back to the
     * license key.
     */
    private boolean isUserBased(LicenseIdentity identity) {
        if (identity.getUsername() != null && !identity.getUsername().isEmpty()) {
            if (!(identity instanceof ActivationLicense)) {
                throw new ZallaVikException("Wrong license type for offline user based. Please use the ActivationLicense model with password");
            }
            ActivationLicense activationLicense = (ActivationLicense) identity;
            if (activationLicense.getPassword() == null || activationLicense.getPassword().isEmpty()) {
                throw new ZallaVikException("Missing password for offline request");
            }
            return true;
        }
        return false;
    }

    /**
     * Offline signatures are keyed with the OAuth client ID when OAuth is configured, otherwise
     * with the API key.
     */
    private String resolveOfflineIdKey() {
        if (configuration.isOAuth()) {
            return getClientId(); // CLIENT ID for OAuth
        }
        return configuration.getApiKey(); // API KEY for non-OAuth
    }

    /**
     * Null when OAuth is not configured.
     */
    private String getClientId() {
        if (configuration.isOAuth()) {
            return this.getOAuthCredentials().getClientId();
        }
        return null;
    }

    /**
     * Generate activation code for air gap env
     *
     * @param identity license identity
     * @return air gap activation request
     */
    public AirGappedActivation getAirGapActivationCode(LicenseIdentity identity, String initializationCode) {
        // Air-gapped codes are derived from the license key, so it must be present and non-empty.
        if(identity.getLicenseKey() == null || identity.getLicenseKey().isEmpty())
            throw new ZallaVikException("Missing license key for air gap license!");

        return airGappedService.generateActivationCode(identity.getLicenseKey(), initializationCode, identityProvider.getDeviceId());
    }

    /**
     * Generate deactivation code for air gap env
     *
     * @param identity license identity
     * @return air gap deactivation request
     */
    public AirGappedDeactivation getAirGapDeactivationCode(LicenseIdentity identity, String initializationCode) {
        if(identity.getLicenseKey() == null || identity.getLicenseKey().isEmpty())
            throw new ZallaVikException("Missing license key for air gap license!");

        return airGappedService.generateDeactivationCode(identity.getLicenseKey(), initializationCode, identityProvider.getDeviceId());
    }

    /**
     * Verify confirmation code for air gap env
     *
     * @param identity         license identity
     * @param policyId         policy file ID
     * @param confirmationCode confirmation code from activation
     * @return true if valid signature, or else false
     */
    public boolean verifyAirGapConfirmationCode(LicenseIdentity identity, String policyId, String confirmationCode) {
        if(identity.getLicenseKey() == null || identity.getLicenseKey().isEmpty())
            throw new ZallaVikException("Missing license key for air gap license!");

        return airGappedService.verifyConfirmationCode(identity.getLicenseKey(), identityProvider.getDeviceId(), policyId, confirmationCode);
    }

    /**
     * Activate license for air gap env
     *
     * @param identity    license identity
     * @param content     policy.bin file content
     * @param policyId    policy file ID
     * @return license object
     */
    public License activateAirGapLicense(LicenseIdentity identity, String content, String policyId) {
        AirGapResponse airGapResponse = gson.fromJson(content, AirGapResponse.class);
        LicenseData licenseData = airGapResponse.getData();

        // The policy ID is compared without regard to case, and the file is checked before its
        // data is verified or used.
        if (!airGapResponse.getId().toString().equalsIgnoreCase(policyId))
            throw new ZallaVikException("Policy file ID mismatch, please use another file.");

        verify(identity, licenseData);

        return License.builder()
                .data(licenseData)
                .hardwareId(identityProvider.getDeviceId())
                .lastCheck(ZonedDateTime.now())
                .lastUsage(ZonedDateTime.now())
                .service(this)
                .identity(identity)
                .build();
    }

    /**
     * Deactivate license for air gap env
     *
     * @param identity  license identity
     * @param content   policy.bin file content
     * @param policyId  policy file ID
     * @return true
     */
    public boolean deactivateAirGapLicense(LicenseIdentity identity, String content, String policyId) {
        AirGapResponse airGapResponse = gson.fromJson(content, AirGapResponse.class);
        LicenseData licenseData = airGapResponse.getData();

        if (!airGapResponse.getId().toString().equalsIgnoreCase(policyId))
            throw new ZallaVikException("Policy file ID mismatch, please use another file.");

        verify(identity, licenseData);

        // Delete the locally stored license
        licenseRepository.delete();

        return true;
    }

    /**
     * Get product details from server
     *
     * @return product details for the current setup
     */
    public Product productDetails() {
        ProductDetailsQuery req = ProductDetailsQuery.builder()
                .product(configuration.getProductCode())
                .build();
        return api.getProductDetails(req);
    }

    /**
     * Gets the product details for the given query parameters.
     *
     * @param params query parameters (includeLatestVersion, includeCustomFields, env)
     * @return product object
     */
    public Product getProductDetails(ProductDetailsParams params) {
        ProductDetailsQuery req = ProductDetailsQuery.builder()
                .product(configuration.getProductCode())
                .includeLatestVersion(params.getIncludeLatestVersion())
                .includeCustomFields(params.getIncludeCustomFields())
                .env(params.getEnv())
                .build();
        return api.getProductDetails(req);
    }

    /**
     * Build the remote API client for online or offline mode, using the configured http builder.
     */
    public void assignApi(boolean offlineMode) {
        // Can be called again to switch between online and offline mode. It reuses the http
        // builder given at creation.
        api = LicenseClientApiFactory.buildFeign(configuration, gson, authorizationService, offlineMode, httpBuilder);
    }

    /**
     * Checks a license feature on remote and returns the feature object.
     *
     * @param identity license identity
     * @return {@link LicenseFeature} object with the available consumptions
     */
    public LicenseFeature checkLicenseFeature(LicenseIdentity identity, String featureCode) {
        FloatingFeatureReq.FloatingFeatureReqBuilder<?, ?> builder = FloatingFeatureReq.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        FloatingFeatureReq params = builder.feature(featureCode).build();
        return api.checkLicenseFeature(params);
    }

    /**
     * Check whether a license is enabled and active.
     *
     * @param license license object, with the data from checkLicense
     * @throws LicenseNotEnabledException Thrown if the license is not enabled
     * @throws LicenseNotActiveException  Thrown if the license is not active
     */
    public void checkLicenseStatus(License license) {
        // A null enabled flag counts as disabled, and enabled is checked first, so a license that
        // is both disabled and inactive reports not enabled.
        if (license.getEnabled() != null && license.getEnabled()) {
            if (license.getActive() == null || !license.getActive()) {
                throw new LicenseNotActiveException(new ErrorResponse(400, "license_error", "license_not_active"));
            }
        } else {
            throw new LicenseNotEnabledException(new ErrorResponse(400, "license_error", "license_not_enabled"));
        }
    }

    public SSOUrl ssoURL(String product, String customerAccountCode, SSOResponseType responseType) {

        Map<String, String> params = new HashMap<>();
        params.put("product", product);
        params.put("customer_account_code", customerAccountCode);
        // Only ID_TOKEN maps to "token". Any other value, including null, requests "code".
        params.put("response_type", SSOResponseType.ID_TOKEN.equals(responseType) ? "token" : "code");
        return api.ssoUrl(params);
    }

    private ActivationLicense resolveSsoIdentity(ActivationLicense activationLicense, LicenseData data) {
        // Replaces the identity only when a customer account code was sent and the server returned
        // a user email. The new identity has no password.
        if (activationLicense.getCustomerAccountCode() != null && data.getUser() != null && data.getUser().getEmail() != null) {
            return ActivationLicense.fromUsername(data.getUser().getEmail(), null);
        }
        return activationLicense;
    }

    /**
     * Updates the OAuth client secret.
     *
     * @param clientSecret the new client secret to be updated
     */
    public void changeOAuthClientSecret(String clientSecret) {
        authorizationService.changeOAuthClientSecret(clientSecret);
    }

    /**
     * Updates the OAuth client id and client secret.
     *
     * @param clientId     the new client id to be updated
     * @param clientSecret the new client secret to be updated
     */
    public void updateOAuthCredentials(String clientId, String clientSecret) {
        authorizationService.updateOAuthCredentials(clientId, clientSecret);
    }

    /**
     * Get all user OAuth credentials.
     *
     * @return {@link OAuthTokenRequest} OAuth credentials object
     */
    public OAuthTokenRequest getOAuthCredentials() {
        return authorizationService.getOAuthCredentials();
    }

    /**
     * Get all licenses associated with the user.
     *
     * @param identity User identity
     * @return List of UserLicense objects
     */
    public List<UserLicense> getUserLicenses(ActivationLicense identity) {
        UserLicensesRequest licenseRequest = UserLicensesRequest.builder()
                .product(configuration.getProductCode())
                .username(identity.getUsername())
                .password(identity.getPassword())
                .build();

        return api.userLicenses(licenseRequest);
    }

    /**
     * Get all licenses of the configured product associated with the device.
     *
     * @param hardwareId Hardware ID
     * @return List of LicenseData objects
     */
    public List<LicenseData> getDeviceLicenses(String hardwareId) {
        // Keeps only the device licenses whose product short code matches the configured product.
        return api.deviceLicenses(hardwareId).stream()
                .filter(lic -> lic.getProductDetails().getShortCode().equals(configuration.getProductCode()))
                .collect(Collectors.toList());
    }

    /**
     * Activate a license bundle via {identity} and {deviceVariables}.
     *
     * @param identity        license identity
     * @param deviceVariables Device variables are optional
     * @return activated licenses
     */
    public List<License> activateBundle(ActivationLicense identity, List<DeviceVariable> deviceVariables) {
        ActivationRequest licenseRequest = createActivationRequest(identity, deviceVariables);

        try (Response response = api.activateBundle(licenseRequest)) {
            if (response.status() >= 200 && response.status() < 300) {
                //Gets ActivateBundle Response
                log.debug("Validating license bundle...");
                try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {

                    String bundleActivationResponse = Util.toString(reader);
                    String licenseSignatureV2 = extractLicenseSignatureV2(response);

                    // The signature is checked against the raw body text before it is parsed, so
                    // the exact bytes the server signed are what get verified.
                    validateBundleLicenseSignatureV2(licenseSignatureV2, bundleActivationResponse);

                    LicenseData[] licenseBundleData = gson.fromJson(bundleActivationResponse, LicenseData[].class);

                    return createLicensesFromBundleActivationResponse(identity, Arrays.asList(licenseBundleData));

                } catch (IOException ioException) {
                    throw new ZallaVikException(ioException);
                }
            }
            StashErrorDecoder errorDecoder = new StashErrorDecoder(gson);
            throw errorDecoder.decode("activateBundle", response);
        } catch (ZallaVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }

    private ActivationRequest createActivationRequest(ActivationLicense identity, List<DeviceVariable> deviceVariables) {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        MachineInfo machine = HardwareInfo.getMachineInfo();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        RequestBuildHelper.machineInfo(machine, configuration, builder);
        // An empty or null list sends no variables. Duplicate variable names make Collectors.toMap
        // throw IllegalStateException, and since this runs before the request's try block that
        // exception is not wrapped.
        Map<String, String> variables = (deviceVariables == null || deviceVariables.isEmpty()) ? null :
                deviceVariables.stream().collect(Collectors.toMap(DeviceVariable::getVariable, DeviceVariable::getValue));
        return builder
                .password(identity.getPassword())
                .customerAccountCode(identity.getCustomerAccountCode())
                .code(identity.getSsoCode())
                .idToken(identity.getSsoIdToken())
                .deviceVariables(variables)
                .build();
    }

    /**
     * Deactivate the activated license bundle.
     *
     * @param identity existing licence identity
     * @return boolean value of the deactivation process
     */
    public boolean deactivateBundle(LicenseIdentity identity) {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();
        String response = api.deactivateBundle(licenseRequest);
        return "license_deactivated".equals(response);
    }


    /**
     * Check the activated bundle on remote and update the local state.
     *
     * @param identity existing licence identity
     */
    public void checkBundle(LicenseIdentity identity) {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        MachineInfo machine = HardwareInfo.getMachineInfo();
        RequestBuildHelper.machineInfo(machine, configuration, builder);
        ActivationRequest licenseRequest = builder.build();
        Map<String, License> bundle = licenseRepository.loadBundle();
        if (bundle == null || bundle.isEmpty())
            throw new ZallaVikException("License does not exist yet!");

        // The bundle ID is taken from the first stored entry flagged as the bundle. When there is
        // none, the returned license data is kept as it is.
        Optional<Long> bundleId = bundle.values().stream()
                .filter(b -> b.getData().isBundle())
                .map(b -> b.getData().getId())
                .findFirst();

        try (Response response = api.checkBundle(licenseRequest)) {
            if (response.status() >= 200 && response.status() < 300) {
                try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {

                    String body = Util.toString(reader);
                    LicenseData[] checkResponse = gson.fromJson(body, LicenseData[].class);

                    for (LicenseData license : checkResponse) {

                        LicenseData.LicenseDataBuilder dataBuilder = license.toBuilder();

                        // The entry whose ID equals the bundle ID is marked as the bundle. Every
                        // other entry is marked as not the bundle and linked to the bundle through
                        // its ID.
                        bundleId.ifPresent(currentBundleId -> {
                            boolean isBundleProduct = Objects.equals(license.getId(), currentBundleId);
                            dataBuilder.isBundle(isBundleProduct);

                            if (!isBundleProduct) {
                                dataBuilder.bundleLicenseId(currentBundleId.toString());
                            }
                        });

                        LicenseData newData = dataBuilder.build();
                        // The stored server response is this re-serialized data, not the raw body,
                        // since the bundle flags above have changed it.
                        String licenseBody = gson.toJson(newData);

                        License newLicense = License.builder()
                                .data(newData)
                                .identity(identity)
                                .product(license.getProductDetails())
                                .hardwareId(license.getHardwareId())
                                .lastCheck(ZonedDateTime.now())
                                .lastUsage(ZonedDateTime.now())
                                .remoteExpired(license.getExpired())
                                .active(license.getLicenseActive())
                                .enabled(license.getLicenseEnabled())
                                .serverResponse(licenseBody)
                                .serverSignature(license.getLicenseSignature())
                                .build();

                        // Each license is verified and saved in turn, so a failure part-way leaves
                        // the earlier entries already saved.
                        verify(identity, newLicense.getData());
                        licenseRepository.save(newLicense);
                    }

                } catch (IOException ioException) {
                    throw new ZallaVikException(ioException);
                }
            } else {
                StashErrorDecoder errorDecoder = new StashErrorDecoder(gson);
                throw errorDecoder.decode("checkBundle", response);
            }
        } catch (LicenseNotFoundException e) {
            deleteSavedLicense();
            throw e;
        } catch (ZallaVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }


    /**
     * Returns the license signature header value, throwing if it is missing.
     */
    private static String extractLicenseSignatureV2(Response response) {
        // Unlike the single-license paths, a missing header is reported as its own error here.
        // Only the first header value is used.
        Collection<String> sigHeaders = response.headers().get("licensesignature");
        if (sigHeaders == null || sigHeaders.isEmpty()) {
            throw new ZallaVikException("Missing licensesignature header");
        }
        return sigHeaders.iterator().next();
    }


    /**
     * <p>
     * Verifies the bundle licenses' signatures, throws an exception if any of the licenses are invalid.
     * </p>
     *
     * @param bundle map of license id and license objects
     */
    public void verifyBundle(Map<String, License> bundle) {
        // Stops at the first license that fails verification.
        bundle.values().forEach(this::verifyLicense);
    }


    /**
     * Generates an offline license bundle request, with the given {@code deviceVariables}.
     * The result can be used for generating an offline bundle response file.
     *
     * @param identity        identities to activate bundle licenses on.
     * @param deviceVariables array of device variables
     * @return offline bundle request json
     */
    public String createBundleOfflineRequestFile(LicenseIdentity identity, DeviceVariable[] deviceVariables) {
        // A null array sends no variables. Duplicate variable names make Collectors.toMap throw.
        Map<String, String> variables = deviceVariables != null ? Arrays.stream(deviceVariables)
                .collect(Collectors.toMap(DeviceVariable::getVariable, DeviceVariable::getValue)) : null;

        return activateOfflineV2(
                identity,
                ActivateOfflineParams.builder()
                        .variables(variables)
                        .build());
    }

    /**
     * Activates provided licenses from the offline bundle activation response.
     *
     * @param responseFile offline bundle response file content
     * @return activated licenses
     */
    public List<License> activateBundleOffline(String responseFile) {
        try (Response response = api.activateBundleOffline(responseFile)) {
            if (response.status() >= 200 && response.status() < 300) {
                log.debug("Validating license bundle from offline activation...");
                try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {

                    String bundleActivationResponse = Util.toString(reader);
                    JsonObject jsonObject = gson.fromJson(bundleActivationResponse, JsonObject.class);
                    BundleOfflineActivationResponse activationResponse = gson.fromJson(bundleActivationResponse, BundleOfflineActivationResponse.class);

                    // A response without a bundle signature is rejected before any license is
                    // looked at.
                    if (activationResponse.getBundleSignatureV2() == null || activationResponse.getBundleSignatureV2().isEmpty()) {
                        throw new ZallaVikException("Bundle signature not found.");
                    }

                    // At least one license in the response must belong to the configured product.
                    Optional<LicenseData> bundleProductCode = activationResponse.getLicenses()
                            .stream()
                            .filter(l -> configuration.getProductCode().equals(l.getProductDetails().getShortCode()))
                            .findFirst();
                    if(!bundleProductCode.isPresent())
                        throw new ZallaVikException("Bundle activation response does not contain correct product codes.");

                    // The bundle signature is checked against the compact Gson text of the
                    // "licenses" array rather than the whole body, so it only holds if that
                    // re-serialization matches the text the server signed.
                    validateBundleLicenseSignatureV2(activationResponse.getBundleSignatureV2(), jsonObject.get("licenses").getAsJsonArray().toString());

                    // Each license must also carry an offline signature equal to the HMAC of one
                    // rebuilt from its own date, key and hardware ID plus this configuration's API
                    // key. Any license without one, or with a different one, rejects the whole
                    // bundle.
                    for(LicenseData ld : activationResponse.getLicenses()) {
                        String offlineSignature =
                                authorizationService.createOfflineSignature(ld.getDate(), ld.getLicenseKey(), ld.getHardwareId(), configuration.getApiKey());
                        if(ld.getOfflineSignature() == null || !ld.getOfflineSignature().equals(authorizationService.computeHMACSHA256(offlineSignature))) {
                            throw new ZallaVikException("Bundle contains a license that does not belong to this product bundle.");
                        }
                    }

                    // No identity is passed, so each license gets one built from its own key and
                    // user email.
                    return createLicensesFromBundleActivationResponse(null, activationResponse.getLicenses());
                }
            }
            StashErrorDecoder errorDecoder = new StashErrorDecoder(gson);
            throw errorDecoder.decode("activateBundleOffline", response);
        } catch (ZallaVikException e) {
            throw e;
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }


    /**
     * An invalid signature and an error while checking both surface as ZallaVikException.
     */
    private void validateBundleLicenseSignatureV2(String licenseSignatureV2, String bundleActivationResponse)
            throws ZallaVikException {
        try {
            boolean isBundleSignatureValid = authorizationService.checkSignature(
                    licenseSignatureV2, bundleActivationResponse);
            if (!isBundleSignatureValid) {
                throw new SignatureException("Signature is not valid.");
            }
        } catch (Exception e) {
            throw new ZallaVikException(e);
        }
    }

    private List<License> createLicensesFromBundleActivationResponse(LicenseIdentity identity, List<LicenseData> licenses) {
        return licenses.stream()
                .map(licenseData -> {
                    // When no identity is given, each license gets one built from its own key and,
                    // if present, its user's email.
                    LicenseIdentity id = identity != null ? identity :
                            ActivationLicense.builder().licenseKey(licenseData.getLicenseKey())
                                    .username(licenseData.getUser() != null ? licenseData.getUser().getEmail() : null).build();
                    // The stored server response is the Gson re-serialization of this entry, not
                    // the raw body text.
                    String licenseBody = gson.toJson(licenseData);

                    return License.builder()
                            .data(licenseData)
                            .active(licenseData.getLicenseActive())
                            .enabled(licenseData.getLicenseEnabled())
                            .remoteExpired(licenseData.isExpired())
                            .product(licenseData.getProductDetails())
                            .hardwareId(licenseData.getHardwareId())
                            .lastCheck(ZonedDateTime.now())
                            .lastUsage(ZonedDateTime.now())
                            .identity(id)
                            .serverSignature(licenseData.getLicenseSignature())
                            .serverResponse(licenseBody)
                            .build();
                })
                .collect(Collectors.toList());
    }
}
