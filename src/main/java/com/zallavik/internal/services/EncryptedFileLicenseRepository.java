/*
 * Stores licenses as encrypted Gson JSON in two files: license.key for a single license and
 * bundle.key for a map of bundle licenses keyed by ID. Every write encrypts with AES-GCM under a
 * fresh random IV stored in front of the ciphertext, and every read takes that IV off and decrypts
 * and authenticates the rest. The key is the SHA-256 of the product code, so the files only open
 * under the same product code.
 */
package com.zallavik.internal.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallavik.License;
import com.zallavik.ZallaVikConfiguration;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.JsonSerialization;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the license as Gson JSON in AES-GCM encrypted files in the configured license folder,
 * under a key derived from the product code.
 */
public class EncryptedFileLicenseRepository implements LicenseRepository {

    /**
     * Read and write both rely on this as the length of the file's prefix, so it must stay the
     * same for old files to open.
     */
    private static final int IV_LENGTH = 12;
    private final Gson gson;
    private final Path licenseFile;
    private final Path bundleFile;
    /**
     * SHA-256 yields 32 bytes, an AES-256 key; a null product code fails in the constructor with
     * NullPointerException.
     */
    private final SecretKeySpec key;

    public EncryptedFileLicenseRepository(ZallaVikConfiguration configuration) {
        this.gson = JsonSerialization.createGson(configuration);
        this.licenseFile = Paths.get(configuration.getLicenseFolder(), "license.key");
        // Both paths sit in the configured license folder, which need not exist yet.
        this.bundleFile = Paths.get(configuration.getLicenseFolder(), "bundle.key");
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(configuration.getProductCode().getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new ZallaVikException(e);
        }
    }

    @Override
    public License load() {
        String json = read(licenseFile);
        // No file means null rather than an exception.
        return json == null ? null : gson.fromJson(json, License.class);
    }

    @Override
    public Map<String, License> loadBundle() {
        String json = read(bundleFile);
        // No bundle file yields a new mutable map, so save can add to it.
        return json == null ? new HashMap<>() : gson.fromJson(json, new TypeToken<Map<String, License>>() { }.getType());
    }

    @Override
    public void save(License license) {
        // A license goes to the bundle file when it is a bundle itself or names a bundle license,
        // so bundle parents and members share one map.
        if (license.getData().isBundle() || license.getData().getBundleLicenseId() != null) {
            Map<String, License> bundle = loadBundle();
            // Entries are keyed by the ID as a string, so saving ID 42 again replaces entry "42";
            // a null ID is keyed "null".
            bundle.put(String.valueOf(license.getData().getId()), license);
            // The whole map is loaded, changed and written back, so every save rewrites all bundle
            // entries.
            write(bundleFile, gson.toJson(bundle));
        } else {
            // A single license replaces license.key whole.
            write(licenseFile, gson.toJson(license));
        }
    }

    @Override
    public void delete() {
        // Both files go, so this also drops every bundle license.
        try {
            Files.deleteIfExists(licenseFile);
            Files.deleteIfExists(bundleFile);
        } catch (IOException e) {
            throw new ZallaVikException(e);
        }
    }

    private String read(Path file) {
        if (!Files.exists(file))
            return null;
        try {
            ByteBuffer content = ByteBuffer.wrap(Files.readAllBytes(file));
            byte[] iv = new byte[IV_LENGTH];
            // Reading the IV moves the buffer past it, so remaining counts only ciphertext and
            // tag: a 128-byte file leaves 116.
            content.get(iv);
            // doFinal also checks the GCM tag; a changed file or a different product code fails
            // with a GeneralSecurityException, surfaced as ZallaVikException.
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(content.array(), IV_LENGTH, content.remaining()),
                    StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException e) {
            throw new ZallaVikException(e);
        }
    }

    private void write(Path file, String json) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every write, since GCM must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(json.getBytes(StandardCharsets.UTF_8));
            // Creates the license folder on first save.
            Files.createDirectories(file.getParent());
            // The file is the IV, then ciphertext and a 16-byte tag: 100 bytes of JSON make a
            // 128-byte file.
            Files.write(file, ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (IOException | GeneralSecurityException e) {
            throw new ZallaVikException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, matching the 16 bytes the file carries after the
        // ciphertext.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
