/*
 * Immutable value pairing a deactivation code with the hardware ID it was made for.
 */
package com.zallavik.internal.services.air;

import lombok.Value;

/**
 * The code to type into the vendor portal to deactivate a license on an air-gapped device.
 */
@Value
public class AirGappedDeactivation {
    String deactivationCode;
    String hardwareId;
}
