/*
 * Standalone entry point that prints the studio version constant to standard output.
 */
package com.evratia.cloud.studio.interfaces;

import com.evratia.cloud.studio.common.constans.Constants;

/**
 * Prints the studio version.
 */
public class StudioVersionCommand {
    public static void main(String[] args) {
        System.out.println(Constants.STUDIO_VERSION);
    }
}
