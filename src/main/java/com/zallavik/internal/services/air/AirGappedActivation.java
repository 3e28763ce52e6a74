/*
 * Immutable value pairing an activation code with the hardware ID it was made for.
 */
package com.zallavik.internal.services.air;

import lombok.Value;

/**
 * The code to type into the vendor portal to activate a license on an air-gapped device.
 */
@Value
public class AirGappedActivation {
    String activationCode;
    String hardwareId;
}
