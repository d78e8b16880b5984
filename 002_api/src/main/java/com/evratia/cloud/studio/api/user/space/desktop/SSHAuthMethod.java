/*
 * Lists the two SSH authentication methods, each tied to a lowercase raw string for text form.
 */
package com.evratia.cloud.studio.api.user.space.desktop;

public enum SSHAuthMethod {

    PASSWORD("password"),
    PUBLIC_KEY("publickey");

    private String rawValue;
    
    private SSHAuthMethod(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * Matching is exact and case-sensitive; unknown or null input returns null rather than
     * throwing.
     */
    public static SSHAuthMethod fromRawValue(String rawValue) {
        for (SSHAuthMethod method : SSHAuthMethod.values()) {
            if (method.rawValue.equals(rawValue)) {
                return method;
            }
        }
        return null;
    }
}
