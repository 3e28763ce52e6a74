/*
 * Runs LicenseService against one local StandInLicenseServer started for the whole class, with a
 * fixed device ID, a new license folder per test and an air-gapped RSA public key. Every online
 * call here is expected to end in LicenseNotFoundException. So the tests check what reaches the
 * server, how requests are signed, what the repository holds afterwards and the checks made before
 * any call. Licenses built here carry FORGED, so each verification path is expected to fail.
 */
package com.zallavik.internal.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.api.AuthorizationService;
import com.zallavik.dto.service.InstallationFileParams;
import com.zallavik.dto.service.ProductDetailsParams;
import com.zallavik.dto.service.ProductVersionsParams;
import com.zallavik.internal.services.air.AirGappedActivation;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.Customer;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.Product;
import com.zallavik.model.SSOResponseType;
import com.zallavik.model.exceptions.LicenseNotActiveException;
import com.zallavik.model.exceptions.LicenseNotEnabledException;
import com.zallavik.model.exceptions.LicenseNotFoundException;
import com.zallavik.model.exceptions.ZallaVikException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInLicenseServer;

class LicenseServiceTest {

    /**
     * Returned by the identity provider in config() and set as each built license's hardwareId, so
     * the two agree.
     */
    private static final String DEVICE = "device-1";
    /** A signature of the right length that nobody signed. */
    private static final String FORGED = Base64.getEncoder().encodeToString(new byte[256]);
    private static final ActivationLicense KEY = ActivationLicense.builder().licenseKey("KEY-1").build();
    /**
     * Static, so one server serves the whole class; its request log is emptied in setUp.
     */
    private static StandInLicenseServer standIn;
    private static String airGappedPublicKey;

    /**
     * JUnit gives each test its own folder, so license files saved in one test are never seen by
     * another.
     */
    @TempDir
    Path folder;
    private ZallaVikConfiguration configuration;
    private LicenseService service;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandInLicenseServer.start(0);
        // Only the public half is kept: nothing here can sign a confirmation code.
        airGappedPublicKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @BeforeEach
    void setUp() {
        // The server outlives each test, so its log is emptied here to keep per-test request
        // counts exact.
        standIn.requests.clear();
        configuration = config().build();
        service = LicenseService.create(configuration);
    }

    /**
     * Returns the unbuilt builder, so tests can first add offline mode, OAuth credentials or
     * another identity provider.
     */
    private ZallaVikConfiguration.ZallaVikConfigurationBuilder config() {
        return ZallaVikConfiguration.builder()
                .apiUrl(standIn.url())
                .apiKey("api-key")
                .sharedKey("shared-key")
                .productCode("product")
                .appVersion("1.0")
                .airGappedPublicKey(airGappedPublicKey)
                .identityProvider(() -> DEVICE)
                .licenseFolder(folder.toString());
    }

    /**
     * Wraps data for the configured product and device, with KEY as identity and lastUsage set to
     * now.
     */
    private static License license(LicenseData.LicenseDataBuilder data) {
        return License.builder()
                .data(data.build())
                .product(Product.builder().shortCode("product").build())
                .identity(KEY)
                .hardwareId(DEVICE)
                .lastUsage(ZonedDateTime.now())
                .build();
    }

    /**
     * Defaults are ID 1, key KEY-1, the FORGED signature and one variable seat=4; it is a builder
     * so tests can override fields.
     */
    private static LicenseData.LicenseDataBuilder data() {
        return LicenseData.builder().id(1L).licenseKey("KEY-1").licenseSignature(FORGED)
                .variables(List.of(DeviceVariable.builder().variable("seat").value("4").build()));
    }

    /**
     * Builds a new repository over the same folder on each call, so a load sees what any earlier
     * save wrote to disk.
     */
    private LicenseRepository repository() {
        return new EncryptedFileLicenseRepository(configuration);
    }

    /**
     * The server's refusal must surface as LicenseNotFoundException, the type StashErrorDecoder
     * gives for code license_not_found.
     */
    private static void assertRefused(Executable job) {
        assertThrows(LicenseNotFoundException.class, job);
    }

    /**
     * Compares the exact message; a subclass such as LicenseNotFoundException also satisfies
     * assertThrows here.
     */
    private static void assertMessage(String message, Executable job) {
        assertEquals(message, assertThrows(ZallaVikException.class, job).getMessage());
    }

    /**
     * Recomputes the expected Authorization signature: Base64 of HMAC-SHA256 over the Date header
     * text with the shared key.
     */
    private static String hmacBase64(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Both calls reach the server through the given OkHttp builder, so the interceptor sees
     * exactly two requests. The first request's Authorization header must be the API key plus the
     * HMAC of its own Date header.
     */
    @Test
    void createSignsRequestsThroughTheGivenHttpBuilderAndRepository() throws Exception {
        List<okhttp3.Request> sent = new ArrayList<>();
        // Records each request before passing it on, which shows the builder was used.
        OkHttpClient.Builder http = new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(chain.request());
            return chain.proceed(chain.request());
        });
        LicenseRepository repository = repository();
        repository.save(license(data()));
        LicenseService withRepository = LicenseService.create(configuration, repository, http);

        assertRefused(() -> withRepository.checkLicense(KEY));
        // A not-found answer deletes the stored license from the repository handed to create.
        assertNull(repository.load());
        // The builder-only overload must also use the given builder; its request is the second one
        // recorded.
        assertRefused(() -> LicenseService.create(configuration, http).deactivateLicense(KEY));
        assertEquals(2, sent.size());
        String date = sent.get(0).header("Date");
        assertEquals("apikey=\"api-key\", signature=\"" + hmacBase64("shared-key", date) + "\"",
                sent.get(0).header("Authorization"));
    }

    /**
     * Twenty-four refused calls must produce twenty-four requests, one each, so none is answered
     * locally or left unsent.
     */
    @Test
    void onlineJobsEndInTheStandInsRefusal() {
        assertRefused(() -> service.activateLicense(KEY));
        assertRefused(() -> service.activateLicense(ActivationLicense.fromUsername("user@example.com", "secret")));
        assertRefused(() -> service.activateLicense(ActivationLicense.builder().customerAccountCode("acme").ssoCode("code").build()));
        assertRefused(() -> service.deactivateLicense(KEY));
        assertRefused(() -> service.versions(KEY));
        assertRefused(() -> service.getProductVersions(KEY, ProductVersionsParams.builder().channel("beta").build()));
        assertRefused(() -> service.installationFile(KEY));
        assertRefused(() -> service.getInstallationFile(KEY, InstallationFileParams.builder().version("2.0").build()));
        assertRefused(() -> service.getVariables(KEY));
        assertRefused(() -> service.trackVariables(KEY, Map.of("seat", "4")));
        assertRefused(() -> service.getTrialLicense(Customer.builder().email("user@example.com").build()));
        assertRefused(() -> service.getOfflineLicenseContent(KEY, null));
        assertRefused(() -> service.deactivateLicenseOffline(KEY));
        assertRefused(() -> service.deactivateLicenseOffline(license(data())));
        assertRefused(() -> service.productDetails());
        assertRefused(() -> service.getProductDetails(ProductDetailsParams.builder().includeLatestVersion(true).build()));
        assertRefused(() -> service.checkLicenseFeature(KEY, "export"));
        assertRefused(() -> service.ssoURL("product", "acme", SSOResponseType.ID_TOKEN));
        assertRefused(() -> service.getUserLicenses(ActivationLicense.fromUsername("user@example.com", "secret")));
        assertRefused(() -> service.getDeviceLicenses(DEVICE));
        assertRefused(() -> service.activateBundle(KEY, List.of(DeviceVariable.builder().variable("a").value("b").build())));
        assertRefused(() -> service.deactivateBundle(KEY));
        assertRefused(() -> service.activateBundleOffline("{}"));
        assertRefused(() -> service.deactivateBundleOffline("{}"));
        assertEquals(24, standIn.requests.size());
        // Index 5 is the getProductVersions call, whose channel is sent as a query parameter
        // beside the license key.
        String versions = standIn.requests.get(5);
        assertTrue(versions.startsWith("GET /versions?") && versions.contains("license_key=KEY-1")
                && versions.contains("channel=beta"), versions);
    }

    /**
     * Follows one stored license through the server's answers. Its flags are updated for
     * not-enabled and not-active, it is kept for an unmapped code, and the record is deleted on
     * not-found.
     */
    @Test
    void checkLicenseKeepsTheStoredRecordInStepWithTheServersAnswer() {
        // With nothing stored, checkLicense fails with this message.
        assertMessage("License does not exist yet!", () -> service.checkLicense(KEY));
        repository().save(license(data().licenseEnabled(true)));
        // The swapped code picks the exception type, and the stored license then reports enabled
        // as false.
        assertThrows(LicenseNotEnabledException.class, () -> answering("license_not_enabled").checkLicense(KEY));
        assertFalse(repository().load().getEnabled());
        assertThrows(LicenseNotActiveException.class, () -> answering("license_not_active").checkLicense(KEY));
        assertFalse(repository().load().getActive());
        // license_expired has no mapping, so exactly the base class is thrown and the record
        // survives.
        assertEquals(ZallaVikException.class,
                assertThrows(ZallaVikException.class, () -> answering("license_expired").checkLicense(KEY)).getClass());
        assertNotNull(repository().load());
        // The plain service gets the server's own refusal, which removes the record.
        assertRefused(() -> service.checkLicense(KEY));
        assertNull(repository().load());
    }

    /** A service whose calls reach the stand-in, but whose refusals carry the given error code. */
    private LicenseService answering(String code) {
        // Lets the real request reach the server, then replaces only the response body. Status and
        // headers stay as sent, while the decoder reads the chosen code.
        return LicenseService.create(configuration, repository(), new OkHttpClient.Builder().addInterceptor(chain ->
                chain.proceed(chain.request()).newBuilder().body(ResponseBody.create(
                        "{\"status\":400,\"message\":\"license_error\",\"code\":\"" + code + "\"}",
                        MediaType.get("application/json"))).build()));
    }

    /**
     * Local checks: the product short code must equal the configured "product", then the signature
     * must verify. A null signature and a non-Base64 one fail with their own errors.
     */
    @Test
    void checkLicenseLocalRefusesAnotherProductAndAnUnsignedLicense() {
        License other = license(data());
        // Only the product differs, and its message is the one reported, so the product check runs
        // before the signature check.
        other.setProduct(Product.builder().shortCode("other").build());
        assertMessage("License product code does not correspond to configuration product code.",
                () -> service.checkLicenseLocal(other));
        assertMessage("License signature is not valid.", () -> service.checkLicenseLocal(license(data())));
        assertMessage("License signature is missing.", () -> service.verifyLicense(license(data().licenseSignature(null))));
        assertThrows(ZallaVikException.class, () -> service.verifyLicense(license(data().licenseSignature("not base64!"))));
    }

    /**
     * An enabled, active license passes silently. A null active counts as inactive, and when both
     * checks fail the not-enabled error comes first.
     */
    @Test
    void checkLicenseStatusPassesOnlyAnEnabledActiveLicense() {
        License license = license(data());
        license.setEnabled(true);
        license.setActive(true);
        service.checkLicenseStatus(license);
        license.setActive(null);
        assertThrows(LicenseNotActiveException.class, () -> service.checkLicenseStatus(license));
        license.setEnabled(false);
        assertThrows(LicenseNotEnabledException.class, () -> service.checkLicenseStatus(license));
    }

    /**
     * In offline mode, variables come from the stored license and no request is sent.
     */
    @Test
    void getVariablesInOfflineModeReadsTheStoredLicense() {
        LicenseService offline = LicenseService.create(config().offlineMode(true).build());
        assertMessage("License does not exist yet!", () -> offline.getVariables(KEY));
        repository().save(license(data()));
        assertEquals("4", offline.getVariables(KEY).get(0).getValue());
        assertTrue(standIn.requests.isEmpty());
    }

    /**
     * Without allowNegativeConsumptions, negative amounts send nothing while positive ones are
     * sent and refused. Allowing negatives sends -1 too, three requests in all.
     */
    @Test
    void consumptionsNeedAStoredLicenseAndSendNegativeAmountsOnlyWhereAllowed() {
        assertMessage("License does not exist yet!", () -> service.addConsumption(KEY, 1));
        assertMessage("License does not exist yet!", () -> service.addFeatureConsumption(KEY, "export", 1));
        repository().save(license(data()));
        service.addConsumption(KEY, -1);
        service.addFeatureConsumption(KEY, "export", -1);
        assertTrue(standIn.requests.isEmpty());
        assertRefused(() -> service.addConsumption(KEY, 1));
        assertRefused(() -> service.addFeatureConsumption(KEY, "export", 1));
        repository().save(license(data().allowNegativeConsumptions(true)));
        assertRefused(() -> service.addConsumption(KEY, -1));
        assertEquals(3, standIn.requests.size());
    }

    /**
     * V1 offline JSON is flat and signed over date, key, device ID and API key. V2 nests a payload
     * under request, with schema_version 2, and signs its JSON text.
     */
    @Test
    void offlineRequestsAreSignedAndTheirPayloadHmacRecomputes() {
        AuthorizationService authorization = new AuthorizationService(configuration, new NowDateProvider());
        JsonObject v1 = JsonParser.parseString(service.activateOffline(KEY, null)).getAsJsonObject();
        assertEquals(authorization.createSignature(v1.get("date").getAsString(), "KEY-1", DEVICE, "api-key"),
                v1.get("signature").getAsString());
        assertEquals("activation", v1.get("request").getAsString());

        JsonObject v2 = JsonParser.parseString(service.activateOfflineV2(KEY, null)).getAsJsonObject();
        JsonObject payload = v2.getAsJsonObject("request");
        // Holds only if plain Gson printing of the parsed payload reproduces the exact text that
        // was signed.
        assertEquals(authorization.computeHMACSHA256(new Gson().toJson(payload)), v2.get("signature").getAsString());
        assertEquals(2, payload.get("schema_version").getAsInt());

        // A username identity needs a password for V2, and V1 refuses a username-only identity as
        // well.
        assertMessage("Missing password for offline request",
                () -> service.activateOfflineV2(ActivationLicense.fromUsername("user@example.com", null), null));
        assertThrows(ZallaVikException.class,
                () -> service.activateOffline(LicenseIdentity.builder().username("user@example.com").build(), null));
    }

    /**
     * Forged and incomplete responses fail with the same message; an update first needs a stored
     * license.
     */
    @Test
    void forgedOfflineResponsesAreNotVerified() {
        String forged = "{\"id\":1,\"license_key\":\"KEY-1\",\"license_signature\":\"" + FORGED
                + "\",\"license_signature_v2\":\"" + FORGED + "\"}";
        assertMessage("Could not verify license", () -> service.activateFromOfflineResponse(forged, KEY));
        assertMessage("Could not verify license", () -> service.activateFromOfflineResponse("{\"id\":1}", KEY));
        // With nothing stored yet, the update reports the missing license instead of a
        // verification failure.
        assertMessage("License does not exist yet!", () -> service.updateFromOfflineResponse(forged, KEY));
        repository().save(license(data()));
        assertMessage("Could not verify license", () -> service.updateFromOfflineResponse(forged, KEY));
    }

    /**
     * A License carries its local consumption counters into both V1 and V2 deactivations, with
     * feature counts as feature and consumptions objects; a bare identity carries none.
     */
    @Test
    void offlineDeactivationsCarryTheLocalConsumptionsOfALicense() {
        License license = license(data());
        license.setLocalConsumptions(3);
        license.setLocalFeatureConsumptions(Map.of("export", 2));
        for (String json : new String[]{service.deactivateOffline(license),
                JsonParser.parseString(service.deactivateOfflineV2(license)).getAsJsonObject().get("request").toString()}) {
            JsonObject request = JsonParser.parseString(json).getAsJsonObject();
            assertEquals("deactivation", request.get("request").getAsString());
            assertEquals(3, request.get("consumptions").getAsInt());
            assertEquals("{\"feature\":\"export\",\"consumptions\":2}", request.get("product_features").getAsJsonArray().get(0).toString());
        }
        // Identity-only deactivations must hold the key but no consumption fields at all.
        for (String json : new String[]{service.deactivateOffline(KEY), service.deactivateOfflineV2(KEY)}) {
            assertFalse(json.contains("consumptions"), json);
            assertTrue(json.contains("\"license_key\":\"KEY-1\""), json);
        }
    }

    /**
     * Codes are eight characters bound to this device. The request type and the initialization
     * code each change them, a license key is required, and bad confirmation codes give false.
     */
    @Test
    void airGapCodesAndTheirConfirmation() {
        AirGappedActivation activation = service.getAirGapActivationCode(KEY, "INIT");
        assertEquals(DEVICE, activation.getHardwareId());
        assertEquals(8, activation.getActivationCode().length());
        assertNotEquals(activation.getActivationCode(), service.getAirGapDeactivationCode(KEY, "INIT").getDeactivationCode());
        assertNotEquals(activation.getActivationCode(), service.getAirGapActivationCode(KEY, "OTHER").getActivationCode());
        // Username only, so the air-gap calls have no key to hash.
        LicenseIdentity noKey = LicenseIdentity.builder().username("user@example.com").build();
        assertMessage("Missing license key for air gap license!", () -> service.getAirGapActivationCode(noKey, "INIT"));
        assertMessage("Missing license key for air gap license!", () -> service.getAirGapDeactivationCode(noKey, "INIT"));
        // Neither FORGED nor non-Base64 text verifies under the generated public key, and neither
        // throws.
        assertFalse(service.verifyAirGapConfirmationCode(KEY, "7", FORGED));
        assertFalse(service.verifyAirGapConfirmationCode(KEY, "7", "not a code"));
    }

    /**
     * The policy ID must match before the signature is checked, and a failed deactivation keeps
     * the stored license.
     */
    @Test
    void airGapPolicyFilesAreCheckedForTheirIdAndSignature() {
        String policy = "{\"id\":7,\"data\":{\"license_key\":\"KEY-1\",\"license_signature\":\"" + FORGED + "\"}}";
        // The file says 7 while the caller expects 8.
        assertMessage("Policy file ID mismatch, please use another file.", () -> service.activateAirGapLicense(KEY, policy, "8"));
        assertMessage("Policy file ID mismatch, please use another file.", () -> service.deactivateAirGapLicense(KEY, policy, "8"));
        assertMessage("License signature is not valid.", () -> service.activateAirGapLicense(KEY, policy, "7"));
        repository().save(license(data()));
        assertMessage("License signature is not valid.", () -> service.deactivateAirGapLicense(KEY, policy, "7"));
        // Verification failed, so the stored license must still be there.
        assertNotNull(repository().load());
    }

    /**
     * assignApi(true) makes online calls fail locally with an "Offline mode" message and no
     * request; switching back sends one request again.
     */
    @Test
    void assignApiSwitchesBetweenOfflineAndOnline() {
        service.assignApi(true);
        assertTrue(assertThrows(ZallaVikException.class, () -> service.deactivateLicense(KEY)).getMessage().startsWith("Offline mode"));
        assertTrue(standIn.requests.isEmpty());
        service.assignApi(false);
        assertRefused(() -> service.deactivateLicense(KEY));
        assertEquals(1, standIn.requests.size());
    }

    /**
     * A token is fetched once and reused until the credentials change. Each change forces a new
     * fetch, and every call carries the latest token as a Bearer header.
     */
    @Test
    void oauthCallsCarryAKeptTokenUntilTheCredentialsChange() {
        LicenseService oauth = LicenseService.create(config().clientId("client").clientSecret("secret").build());
        assertEquals("client", oauth.getOAuthCredentials().getClientId());
        assertRefused(() -> oauth.deactivateLicense(KEY));
        assertRefused(() -> oauth.deactivateLicense(KEY));
        oauth.updateOAuthCredentials("client-2", "secret-2");
        assertEquals("client-2", oauth.getOAuthCredentials().getClientId());
        assertEquals("secret-2", oauth.getOAuthCredentials().getClientSecret());
        assertRefused(() -> oauth.deactivateLicense(KEY));
        oauth.changeOAuthClientSecret("secret-3");
        assertRefused(() -> oauth.deactivateLicense(KEY));
        // tokens is not cleared in setUp, so only its last three entries come from this test.
        List<String> tokens = standIn.tokens.subList(standIn.tokens.size() - 3, standIn.tokens.size());
        assertEquals(List.of(
                "POST /oauth/token null", "POST /deactivate_license Bearer " + tokens.get(0),
                "POST /deactivate_license Bearer " + tokens.get(0),
                "POST /oauth/token null", "POST /deactivate_license Bearer " + tokens.get(1),
                "POST /oauth/token null", "POST /deactivate_license Bearer " + tokens.get(2)), standIn.requests);
        // Offline V2 payloads carry the client ID set by updateOAuthCredentials.
        assertEquals("client-2", JsonParser.parseString(oauth.activateOfflineV2(KEY, null)).getAsJsonObject()
                .getAsJsonObject("request").get("client_id").getAsString());
    }

    /**
     * A bundle license and a member naming it in bundleLicenseId both go into the bundle map,
     * leaving the single-license slot empty.
     */
    @Test
    void bundlesAreCheckedFromTheStoredBundleAndVerified() {
        assertMessage("License does not exist yet!", () -> service.checkBundle(KEY));
        repository().save(license(data().isBundle(true)));
        repository().save(license(data().id(2L).bundleLicenseId("1")));
        assertEquals(2, repository().loadBundle().size());
        assertNull(repository().load());
        // With the bundle stored, checkBundle goes online and is refused.
        assertRefused(() -> service.checkBundle(KEY));
        assertThrows(ZallaVikException.class, () -> service.verifyBundle(repository().loadBundle()));
    }

    /**
     * Bundle offline files: variables become a name-to-value object under request, and
     * deactivation sets request.request to deactivation.
     */
    @Test
    void bundleOfflineRequestFiles() {
        JsonObject activation = JsonParser.parseString(service.createBundleOfflineRequestFile(KEY,
                new DeviceVariable[]{DeviceVariable.builder().variable("seat").value("4").build()})).getAsJsonObject();
        assertEquals("4", activation.getAsJsonObject("request").getAsJsonObject("variables").get("seat").getAsString());
        JsonObject deactivation = JsonParser.parseString(service.deactivateBundleOfflineFile(KEY)).getAsJsonObject();
        assertEquals("deactivation", deactivation.getAsJsonObject("request").get("request").getAsString());
    }

    /**
     * The saved file must not hold the key as plain text yet must load back intact. A
     * hardware-derived device ID must also stay the same across two services.
     */
    @Test
    void theLicenseFileIsEncryptedAndTheDeviceIdStable() throws Exception {
        repository().save(license(data()));
        byte[] file = Files.readAllBytes(folder.resolve("license.key"));
        // ISO-8859-1 maps every byte to one character, so any file content converts losslessly for
        // the search.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("KEY-1"));
        assertEquals("KEY-1", repository().load().getData().getLicenseKey());

        // Switches to the real HardwareKeyProvider in place of the fixed device-1 provider.
        ZallaVikConfiguration hardware = config().identityProvider(new com.zallavik.identity.internal.HardwareKeyProvider()).build();
        String first = JsonParser.parseString(LicenseService.create(hardware).activateOffline(KEY, null))
                .getAsJsonObject().get("hardware_id").getAsString();
        assertEquals(first, JsonParser.parseString(LicenseService.create(hardware).activateOffline(KEY, null))
                .getAsJsonObject().get("hardware_id").getAsString());
    }
}
