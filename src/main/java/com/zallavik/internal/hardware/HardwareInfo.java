/*
 * Gathers what an activation reports about this machine through OSHI, reading fresh values on
 * every call.
 */
package com.zallavik.internal.hardware;

import java.util.Optional;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.OperatingSystem;

public final class HardwareInfo {

    private HardwareInfo() {
    }

    /**
     * Reads the host name and operating system, and the address of the first network interface
     * with an IPv4 address.
     */
    public static MachineInfo getMachineInfo() {
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem os = systemInfo.getOperatingSystem();
        // Interfaces are taken in the order OSHI lists them; the first with an IPv4 address
        // supplies both IP and MAC.
        Optional<NetworkIF> network = systemInfo.getHardware().getNetworkIFs().stream()
                .filter(n -> n.getIPv4addr().length > 0)
                .findFirst();
        return MachineInfo.builder()
                .hostname(os.getNetworkParams().getHostName())
                .os(os.toString())
                .ip(network.map(n -> n.getIPv4addr()[0]).orElse(null))
                .mac(network.map(NetworkIF::getMacaddr).orElse(null))
                .build();
    }
}
