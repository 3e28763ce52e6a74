/*
 * Copies device, configuration and identity values onto Lombok request builders, so every call
 * fills its shared fields the same way. prepareBuilder starts a LicenseRequest builder and hands
 * it to sharedBuilder. The machineInfo variants add hostname, OS, IP and MAC from a MachineInfo,
 * and only the activation form also sets app and SDK versions. Apart from prepareBuilder, each
 * method changes the builder it is given and returns nothing.
 */
package com.zallavik.internal.utils;

import com.zallavik.ZallaVikConfiguration;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.dto.OfflineRequest;
import com.zallavik.dto.OfflineRequestPayload;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.internal.hardware.MachineInfo;
import com.zallavik.model.LicenseIdentity;

/**
 * Fills the fields that every request to the licence API shares.
 */
public final class RequestBuildHelper {

    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private RequestBuildHelper() {
    }

    public static LicenseRequest.LicenseRequestBuilder<?, ?> prepareBuilder(ZallaVikConfiguration configuration,
                                                                           DeviceIdentity deviceIdentity,
                                                                           LicenseIdentity identity) {
        LicenseRequest.LicenseRequestBuilder<?, ?> builder = LicenseRequest.builder();
        sharedBuilder(configuration, deviceIdentity, identity, builder);
        return builder;
    }

    /**
     * Sets this device's hardware ID, the configured product and the identity's fields.
     */
    public static void sharedBuilder(ZallaVikConfiguration configuration, DeviceIdentity deviceIdentity,
                                     LicenseIdentity identity, LicenseRequest.LicenseRequestBuilder<?, ?> builder) {
        // Values are copied as read, nulls included: an identity with only a username leaves
        // licenseKey and licenseId null on the request.
        builder.hardwareId(deviceIdentity.getDeviceId())
                .product(configuration.getProductCode())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(identity.getLicenseId());
    }

    /**
     * The wildcard generics let it accept builders of ActivationRequest subclasses as well.
     */
    public static void machineInfo(MachineInfo machine, ZallaVikConfiguration configuration,
                                   ActivationRequest.ActivationRequestBuilder<?, ?> builder) {
        builder.hostname(machine.getHostname())
                .os(machine.getOs())
                .ip(machine.getIp())
                .mac(machine.getMac())
                .appVer(configuration.getAppVersion())
                .sdkVer(configuration.getSdkVersion());
    }

    /**
     * Sets only the four machine fields; app and SDK versions are not added here.
     */
    public static void machineInfoOffline(MachineInfo machine, ZallaVikConfiguration configuration,
                                          OfflineRequest.OfflineRequestBuilder builder) {
        builder.hostname(machine.getHostname()).os(machine.getOs()).ip(machine.getIp()).mac(machine.getMac());
    }

    /**
     * Same four machine fields, for an OfflineRequestPayload builder.
     */
    public static void machineInfoOfflinePayload(MachineInfo machine, ZallaVikConfiguration configuration,
                                                 OfflineRequestPayload.OfflineRequestPayloadBuilder builder) {
        builder.hostname(machine.getHostname()).os(machine.getOs()).ip(machine.getIp()).mac(machine.getMac());
    }
}
