package com.evratia.cloud.studio.interfaces;

/**
 * Prints the studio version.
 */
public class StudioVersionCommand {
    /**
     * Prints a fixed version string; it is not read from the build.
     */
    public static void main(String[] args) {
        System.out.println("v4.3.0-rc12");
    }
}
