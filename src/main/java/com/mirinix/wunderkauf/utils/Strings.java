/*
 * Returns the lowercase hex MD5 digest of a string, or null when the runtime has no MD5.
 */
package com.mirinix.wunderkauf.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Strings {

    public static String md5hash(String str) {
        String hash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(str.getBytes());
            // Signum 1 reads the 16-byte digest as positive, but toString(16) drops leading zeros;
            // a digest starting with byte 0x0a gives 31 digits, and the loop adds one zero to
            // reach 32.
            BigInteger bigInt = new BigInteger(1, digest);
            hash = bigInt.toString(16);
            // Add zero padding
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
        } catch (NoSuchAlgorithmException nsae) {
            CimLogger.e("Missing MD5 algo in JVM implementation..." + nsae.getMessage());
        }
        return hash;
    }

}
