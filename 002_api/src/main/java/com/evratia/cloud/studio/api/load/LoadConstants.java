package com.evratia.cloud.studio.api.load;

/**
 * Holds the load type names as plain strings, so callers compare by string value, not by an enum.
 */
public class LoadConstants {

    /**
     * load type of BROKER
     */
    public static final String LOAD_TYPE_BROKER = "BROKER";

    /**
     * load type of INSERT
     */
    public static final String LOAD_TYPE_INSERT = "INSERT";

    /**
     * load type of ROUTINE
     */
    public static final String LOAD_TYPE_ROUTINE = "ROUTINE";

    /**
     * load type of STREAM
     */
    public static final String LOAD_TYPE_STREAM = "STREAM";

}
