/*
 * Reports a fixed library version string through one static method.
 */
package com.mirinix.cimTracker;

public class VersionInfo {
    public static String getLibraryVersion() {
        return "2.2.1-12-20151203104847";
    }
}
