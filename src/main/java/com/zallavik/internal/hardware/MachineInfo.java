/*
 * Plain holder that HardwareInfo fills; ip and mac stay null when no interface has an IPv4
 * address.
 */
package com.zallavik.internal.hardware;

import lombok.Builder;
import lombok.Data;

/**
 * What an activation tells the licence API about this machine.
 */
@Data
@Builder
public class MachineInfo {
    private String hostname;
    private String os;
    private String ip;
    private String mac;
}
