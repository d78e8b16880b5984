/*
 * Names the studio-specific Spring property keys that PropertyResolver fills; the class only holds
 * constants.
 */
package com.evratia.cloud.studio.common.conf;

public class SettingKey {
    public static final String SERVICE_LANGUAGE = "service.language";
    public static final String ENABLE_STATIC_REDIRECT_KEY = "studio.enable-static-redirect";
    public static final String HTTP_ROOT_PATH_KEY = "studio.root-path";
    /**
     * Placeholder form, "${studio.root-path}", which Spring resolves to the root prefix value.
     */
    public static final String HTTP_ROOT_PATH_KEY_QUOTE = "${" + HTTP_ROOT_PATH_KEY + "}";

    public static final String ENABLE_SWAGGER_KEY = "studio.enable-swagger";

    private SettingKey () {
        throw new UnsupportedOperationException();
    }
}
