/*
 * Computes the default time zone's standard offset from UTC in whole hours.
 */
package com.evratia.cloud.studio.common.utils;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * 时区工具类
 */
public class TimeUtil {
    private TimeUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * 获得本地时区相对于UTC时区偏离的小时
     * @return
     */
    public static int getLocalZoneOffUTCHour() {

        ZoneId zone = ZoneId.systemDefault();
        // getRawOffset ignores daylight saving, and the integer division below truncates, so a
        // UTC+5:30 zone yields 5.
        int offsetMS = TimeZone.getTimeZone(zone.getId()).getRawOffset() - TimeZone.getTimeZone("UTC").getRawOffset();
        return  offsetMS / (1000*3600);
    }
}
