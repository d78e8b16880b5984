package com.evratia.cloud.studio.common.utils;

/**
 * Input checks required by the Alibaba Cloud security rules.
 */
public final class AliSecurityUtil {

    /**
     * Inside the class, \r and \n are regex escapes for carriage return and line feed.
     */
    private static final String CMD_CHARS_REGEX = "[;|&`$><\\r\\n]";

    private AliSecurityUtil() {
        throw new UnsupportedOperationException();
    }

    public static boolean filePathContainsTwoConsecutiveDots(String path) {
        // A null path counts as free of ".."; any "..", even inside "a..b", matches.
        return path != null && path.contains("..");
    }

    /**
     * Removes shell command characters (; | & ` $ > < and line breaks); clean text comes back unchanged.
     */
    public static String trimCmdwithCh(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll(CMD_CHARS_REGEX, "");
    }
}
