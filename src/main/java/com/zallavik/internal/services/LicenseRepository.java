package com.zallavik.internal.services;

import com.zallavik.License;

import java.util.Map;

/**
 * Keeps the license of this device, and the licenses of an activated bundle.
 */
public interface LicenseRepository {

    /**
     * @return the stored license, or null when there is none
     */
    License load();

    /**
     * @return the stored bundle licenses by license ID, empty when there are none
     */
    Map<String, License> loadBundle();

    /**
     * Stores the license; a bundle license, or one that belongs to a bundle, goes into the bundle.
     */
    void save(License license);

    /**
     * Removes the stored license and bundle.
     */
    void delete();
}
