/*
 * Carries one license as Gson reads it from the API: key and ID, customer, product, bound hardware
 * ID, device variables, bundle and air-gap flags, status Booleans and the server's signatures;
 * toBuilder makes changed copies.
 */
package com.zallavik;

import com.zallavik.model.Customer;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.Product;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * License data as the licence API returns it.
 */
@Data
@Builder(toBuilder = true)
public class LicenseData {
    private Long id;
    private String licenseKey;
    private Customer user;
    private Product productDetails;
    private String hardwareId;
    private List<DeviceVariable> variables;
    private boolean isBundle;
    private boolean isBundleActivated;
    private boolean isAirGapped;
    private String bundleLicenseId;
    private Boolean expired;
    private Boolean licenseActive;
    private Boolean licenseEnabled;
    private String licenseSignature;
    private String offlineSignature;
    private String date;
    private Boolean allowNegativeConsumptions;

    /**
     * Null counts as not expired, so callers need no null check; Lombok's getExpired still returns
     * the raw value, null included.
     */
    public boolean isExpired() {
        return Boolean.TRUE.equals(expired);
    }

    /**
     * True only for an explicit TRUE; null or false both mean negative consumptions are refused.
     */
    public boolean allowsNegativeConsumptions() {
        return Boolean.TRUE.equals(allowNegativeConsumptions);
    }
}
