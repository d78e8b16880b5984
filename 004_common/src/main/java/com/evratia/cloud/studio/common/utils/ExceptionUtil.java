/*
 * Checks exception messages for substrings, ignoring case. getAllCauseMessages walks the cause
 * chain and collects each non-null message. The overloads with allCauses true run the all-of or
 * any-of test on each of those messages, while the others test only the top exception's message.
 * The two private helpers lowercase both sides, which is what makes the matching ignore case.
 */
package com.evratia.cloud.studio.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExceptionUtil {

    /** 获取所有throwable的message */
    public static List<String> getAllCauseMessages(Throwable e) {
        if (e == null) {
            return Collections.emptyList();
        }

        List<String> messages = new ArrayList<>();

        // The seen set stops the walk once the chain reaches an exception already visited, so a
        // cause chain that loops back on itself does not spin forever.
        Set<Throwable> seen = new HashSet<>();
        while (e != null && seen.add(e)) {
            if (e.getMessage() != null) {
                messages.add(e.getMessage());
            }

            e = e.getCause();
        }

        return messages;
    }

    /** 判断是否所有的msgContents都在当前exception的message中 */
    public static boolean messageContainsAllIgnoreCase(Throwable e, String... msgContents) {
        // A null top message counts as no match.
        String errMsg = e.getMessage();
        if (errMsg == null) {
            return false;
        }

        return stringAllMatchIgnoreCase(errMsg, msgContents);
    }

    /** 判断是否所有的msgContents都在message中，明确指定是否检测cause throwable的message */
    public static boolean messageContainsAllIgnoreCase(
            Throwable e, boolean allCauses, String... msgContents) {
        if (!allCauses) {
            return messageContainsAllIgnoreCase(e, msgContents);
        }

        // All parts must match within a single message: "timeout" in the top message and "refused"
        // in its cause do not satisfy an all-of check for both.
        return getAllCauseMessages(e).stream()
                .anyMatch(msg -> stringAllMatchIgnoreCase(msg, msgContents));
    }

    /** 判断是否有一个msgContents在当前exception的message中 */
    public static boolean messageContainsAnyIgnoreCase(Throwable e, String... msgContents) {
        String errMsg = e.getMessage();
        if (errMsg == null) {
            return false;
        }

        return stringAnyMatchIgnoreCase(errMsg, msgContents);
    }

    /** 判断是否有一个msgContents在message中，明确指定是否检测cause throwable的message */
    public static boolean messageContainsAnyIgnoreCase(
            Throwable e, boolean allCauses, String... msgContents) {
        if (!allCauses) {
            return messageContainsAnyIgnoreCase(e, msgContents);
        }

        return getAllCauseMessages(e).stream()
                .anyMatch(msg -> stringAnyMatchIgnoreCase(msg, msgContents));
    }

    /**
     * With no msgContents the loop is skipped and the result is true; stringAnyMatchIgnoreCase
     * returns false in the same case.
     */
    private static boolean stringAllMatchIgnoreCase(String msg, String... msgContents) {
        msg = msg.toLowerCase();
        for (String seg : msgContents) {
            if (!msg.contains(seg.toLowerCase())) {
                return false;
            }
        }

        return true;
    }

    private static boolean stringAnyMatchIgnoreCase(String msg, String... msgContents) {
        msg = msg.toLowerCase();
        for (String seg : msgContents) {
            if (msg.contains(seg.toLowerCase())) {
                return true;
            }
        }

        return false;
    }
}
