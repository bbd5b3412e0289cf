/*
 * Hashes a byte array with SHA-256 and returns the digest as hex text, wrapping a missing
 * algorithm in ClickboxException.
 */
package com.cz.cgm.clickboxapi.nevil.util;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckFileSum {

    private CheckFileSum() {
    }

    /** SHA-256 of the file, lower-case hex. */
    public static String generateChecksum(byte[] file) {
        try {
            StringBuilder checksum = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) {
                // %02x keeps leading zeros and prints the signed byte as unsigned, so -1 gives
                // "ff" and 10 gives "0a"; the result is always 64 characters.
                checksum.append(String.format("%02x", b));
            }
            return checksum.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ClickboxException(e.getMessage());
        }
    }
}
