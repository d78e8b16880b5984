/*
 * Converts between Date, LocalDateTime, Instant and text in a few fixed patterns. SimpleDateFormat
 * is not thread-safe, so each of its patterns sits in a ThreadLocal and every thread reuses its
 * own instance, while the immutable DateTimeFormatter instances are shared. The
 * SimpleDateFormat-based methods parse and format in the JVM default time zone. dateTypeProcess is
 * the one conversion driven by a column type and a zone string: it formats Date or LocalDateTime
 * values of the types in Constants.dorisDateTypeList and passes everything else through.
 */
package com.evratia.cloud.studio.common.utils;

import com.evratia.cloud.studio.common.constans.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DateUtil {

    /**
     * Matches offsets such as "+8:00" or "-05:30"; those get the GMT prefix below, because
     * TimeZone.getTimeZone falls back to GMT for ids it does not recognise.
     */
    private static final Pattern TIMEZONE_OFFSET_FORMAT_REG = Pattern.compile("^[+-]?\\d{1,2}:\\d{2}$");

    /**
     * Filled once in the static block; dateTypeProcess indexes it with the result of calcDtScale,
     * which always lies in 0..6.
     */
    private static final DateTimeFormatter[] JDBC_DATETIME_FMT = new DateTimeFormatter[7];

    private static final String TIMEZONE_OFFSET_PREFIX = "GMT";

    private static ThreadLocal<DateTimeFormatter> dateTimeFormatterThreadLocal =
            ThreadLocal.withInitial(() -> DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

    private static ThreadLocal<SimpleDateFormat> compactDateTimeFormatThreadLocal =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
    private static ThreadLocal<SimpleDateFormat> dateFormatThreadLocal =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    private static ThreadLocal<SimpleDateFormat> dateTimeFormatThreadLocal =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private static ThreadLocal<SimpleDateFormat> underscoreDateTimeFormatThreadLocal =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH_mm_ss"));

    static {
        // 下标为小数位数: 0 -> 无小数, 1..6 -> 对应位数的小数秒
        StringBuilder pattern = new StringBuilder("yyyy-MM-dd HH:mm:ss");
        JDBC_DATETIME_FMT[0] = DateTimeFormatter.ofPattern(pattern.toString());
        // The dot is appended once, then each loop pass adds one S, so index 3 holds "yyyy-MM-dd
        // HH:mm:ss.SSS" and index 6 has six S.
        pattern.append(".");
        for (int i = 1; i < JDBC_DATETIME_FMT.length; i++) {
            pattern.append("S");
            JDBC_DATETIME_FMT[i] = DateTimeFormatter.ofPattern(pattern.toString());
        }
    }

    /**
     * 格式化为日期时间字符串
     * @param localDateTime
     * @return
     */
    public static String getString(LocalDateTime localDateTime) {
        return dateTimeFormatterThreadLocal.get().format(localDateTime);
    }

    /**
     * Parses the 14-digit compact form in the JVM default zone; failures surface as a checked
     * ParseException, unlike getDate.
     */
    public static Date getDateByYyyyMMddHHmmssThreadLocal(String time) throws ParseException {
        return compactDateTimeFormatThreadLocal.get().parse(time);
    }


    /**
     * Keeps only the date part, "yyyy-MM-dd"; getStringByDate gives the full date and time.
     */
    public static String getString(Date time) {
        return dateFormatThreadLocal.get().format(time);
    }

    public static Long getTimeStampByZeroTimeZone(String time) {
        // Instant.parse expects ISO-8601 instant text, such as text ending in Z, and throws
        // DateTimeParseException otherwise.
        Instant instant = Instant.parse(time);
        return instant.toEpochMilli();
    }

    public static Date getDate(String time) {
        try {
            return dateTimeFormatThreadLocal.get().parse(time);
        } catch (Exception e) {
            // Parse failures are rethrown unchecked with the input text in the message.
            throw new IllegalArgumentException("Unparsable date: " + time, e);
        }
    }
    
    public static String getStringByDate(Date date) {
        return dateTimeFormatThreadLocal.get().format(date);
    }

    public static String getDateAndTimeZone(Date date) {
        String dateStr = underscoreDateTimeFormatThreadLocal.get().format(date);
        // The offset is the one in force at the given date, so a daylight-saving change is followed.
        ZoneOffset offset = ZoneId.systemDefault().getRules().getOffset(date.toInstant());
        // ZoneOffset.toString gives "+08:00", or "Z" for UTC, so the result ends in "+08_00" or
        // "Z"; colons become underscores in both the time and the offset.
        String timeZoneStr = offset.toString().replace(":", "_");
        return dateStr + timeZoneStr;
    }


    public static Instant getInstantByTime(String time) {
        try {
            // Same pattern and default zone as getDate; only the epoch milliseconds are carried
            // over.
            return Instant.ofEpochMilli(dateTimeFormatThreadLocal.get().parse(time).getTime());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unparsable time: " + time, e);
        }
    }

    public static Instant getInstantByTime(Date time) {
        try {
            // A null Date throws NullPointerException here, and the catch turns that into the
            // current instant.
            return Instant.ofEpochMilli(time.getTime());
        } catch (Exception e) {
            return Instant.now();
        }
    }

    public static LocalDateTime getLocalDateTimeByDate(Date date) {
        ZoneId zoneId = ZoneId.systemDefault();
        // Gives the wall-clock time in the JVM default zone; e.g. epoch millisecond 0 in a UTC+8
        // zone gives 08:00.
        return LocalDateTime.ofInstant(date.toInstant(), zoneId);
    }

    /**
     * 日期时区处理: DATETIME、DATETIMEV2按指定时区格式化为带毫秒的日期时间，其他日期类型按指定时区格式化为日期
     *
     * @param object   原始字段值
     * @param type     字段类型
     * @param timeZone 时区
     * @return {@link Object} 转换后的日期字段值
     */
    public static Object dateTypeProcess(Object object, String type, String timeZone) {
        // Null values and values of other types skip all conversion and are returned unchanged at
        // the end.
        if (Constants.dorisDateTypeList.contains(type) && Objects.nonNull(object)) {

            // 解析 时区提取为TimeZone
            TimeZone tz;
            if (TIMEZONE_OFFSET_FORMAT_REG.matcher(timeZone).find()) {
                // e.g. "+8:00" becomes "GMT+8:00"; any other string is taken as a zone id such as
                // "Asia/Shanghai".
                tz = TimeZone.getTimeZone(TIMEZONE_OFFSET_PREFIX + timeZone);
            } else {
                tz = TimeZone.getTimeZone(timeZone);
            }

            if (object instanceof Date) {
                Date date = (Date) object;

                // DATETIME、DATETIMEV2类型转换
                if ("DATETIME".equals(type) || "DATETIMEV2".equals(type)) {
                    // A new formatter on each call, since its zone is set per call and
                    // SimpleDateFormat is not thread-safe; every listed type besides these two
                    // falls through to the date-only format below.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    dateTimeFormat.setTimeZone(tz);
                    return dateTimeFormat.format(date);
                }

                // DATE、DATEV2类型转换
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dateFormat.setTimeZone(tz);
                return dateFormat.format(date);
            }

            if (object instanceof LocalDateTime) {
                LocalDateTime ldt = (LocalDateTime) object;


                // Only the significant fraction digits are printed, up to 6: e.g. nano 120000000
                // gives scale 2 and text ending in ".12".
                int scale = calcDtScale(ldt);
                DateTimeFormatter format = JDBC_DATETIME_FMT[scale];
                // The zone read above, as in the Date branch; it is only attached and the
                // wall-clock fields stay the same.
                return ldt.atZone(tz.toZoneId())
                        .format(format);
            }
        }

        return object;
    }

    /**
     * Counts significant fractional-second digits from the nano field, which has at most 9 decimal
     * digits; e.g. nano 5000 is "5000", whose three trailing zeros give 9 - 3 = 6, matching
     * 0.000005.
     */
    private static int calcDtScale(LocalDateTime dt) {
        long nano = dt.getNano();
        // Zero nanos print with no fraction at all.
        if (nano == 0) {
            return 0;
        }
        char[] arr = String.valueOf(nano).toCharArray();
        int count = 0;
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] == '0') {
                count++;
            } else {
                break;
            }
        }
        int offset = 9 - count;
        // Capped at 6 because the formatter table stops at six digits; e.g. nano 123456789 gives
        // 9, clamped to 6, so the last three digits are not printed.
        return Math.min(offset, 6);
    }
}
