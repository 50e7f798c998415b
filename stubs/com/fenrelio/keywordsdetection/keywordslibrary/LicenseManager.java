package com.fenrelio.keywordsdetection.keywordslibrary;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the vendor's licence verifier, which can't be had here. It refuses every key, so
 * the library's licence checks stay in force: listening stops at them.
 */
public final class LicenseManager {

    private LicenseManager() {}

    /** The verifier's answer; the same five fields as the library's LicenseInfo. */
    public static class LicenseInfo extends com.fenrelio.keywordsdetection.keywordslibrary.LicenseInfo {}

    public static boolean isLicenseValid(String key) {
        return inspectLicense(key, null).valid;
    }

    /** SHA-256 of the whole stream, as lower-case hex. */
    public static String sha256Hex(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Refuses every key: "format" for a blank one, "unverified" for any other. */
    public static LicenseInfo inspectLicense(String key, String sha256) {
        LicenseInfo info = new LicenseInfo();
        info.valid = false;
        info.reason = key == null || key.trim().isEmpty() ? "format" : "unverified";
        return info;
    }
}
