/*
 * Hashes the UTF-8 bytes of Build.DISPLAY with SHA-256 into 64 lowercase hex digits; the context
 * argument is ignored.
 */
package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the share-usage-data library's board configuration (called members only).
 */
public final class BoardConfiguration {

    private BoardConfiguration() {
    }

    /** The SHA-256 of the build number (Build.DISPLAY), in hex. */
    public static String getHashedBuildNumber(Context context) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(Build.DISPLAY.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
