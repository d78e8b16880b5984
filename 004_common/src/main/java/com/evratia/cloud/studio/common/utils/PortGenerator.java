/*
 * Returns a random port from 10000 to 65535, both ends included.
 */
package com.evratia.cloud.studio.common.utils;

import java.util.Random;

public class PortGenerator {

    private static final int MIN_PORT = 10000;
    private static final int MAX_PORT = 65535;

    public static int generateRandomPort() {
        Random random = new Random();
        // nextInt(55536) yields 0..55535, and adding 10000 shifts that into the port range.
        return random.nextInt(MAX_PORT - MIN_PORT + 1) + MIN_PORT;
    }
}
