/*
 * Declares configuration options whose defaults are runtime values, one of them computed from
 * other options when the class loads.
 */
package com.evratia.cloud.studio.common.conf;

import com.evratia.cloud.studio.common.utils.PortGenerator;

/**
 * options whose defaults are computed at startup
 */
public class RuntimeOptions {

    /**
     * The default is fixed once, at class initialization: with BIND_NODEJS_PROC true it is a
     * random port, otherwise the configured STUDIO_PORT.
     */
    public static final ConfOption<Integer> FINAL_STUDIO_PORT = ConfOption.key("FINAL_STUDIO_PORT")
            .description("Final Studio(Java) web server port")
            .intType()
            .defaultValue(ConfOptions.BIND_NODEJS_PROC.value() ? PortGenerator.generateRandomPort() : ConfOptions.STUDIO_PORT.value());



    public static final ConfOption<Integer> WAIT_NODEJS_STARTUP_SEC = ConfOption.key("WAIT_NODEJS_STARTUP_SEC")
            .description("Seconds to wait for webui NodeJs process startup")
            .intType()
            .defaultValue(120);

    /**
     * Unlike the seconds above, this interval is in milliseconds.
     */
    public static final ConfOption<Integer> CHECK_NODE_PROC_INTERVAL_MS = ConfOption.key("CHECK_NODE_PROC_INTERVAL_MS")
            .description("Interval milliseconds to check WebUI NodeJs process")
            .intType()
            .defaultValue(5000);


}
