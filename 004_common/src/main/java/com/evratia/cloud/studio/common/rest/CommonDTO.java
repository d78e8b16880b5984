package com.evratia.cloud.studio.common.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * REST envelope {"data":..,"code":..,"message":..}: code 1 is success, 0 a failure, or a String
 * code (e.g. "NoLogin") naming a business error the client reacts to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonDTO<T> {
    /**
     * Clients compare code with 1; for example, the audit tests check call(..).get("code") against
     * 1.
     */
    public static final int SUCCESS_CODE = 1;
    public static final int FAIL_CODE = 0;
    public static final String SUCCESS_MESSAGE = "SUCCESS";

    private T data;

    /**
     * Integer 1 or 0, or the String code of a business error.
     */
    private Object code;

    private String message;

    public static <T> CommonDTO<T> buildSuccess(T data) {
        return new CommonDTO<>(data, SUCCESS_CODE, SUCCESS_MESSAGE);
    }

    public static <T> CommonDTO<T> buildSuccess(String msg, T data) {
        return new CommonDTO<>(data, SUCCESS_CODE, msg);
    }

    /**
     * buildSystemError and the two-argument buildBusinessError both set code 0; only the message
     * differs.
     */
    public static <T> CommonDTO<T> buildSystemError(String msg, T data) {
        return new CommonDTO<>(data, FAIL_CODE, msg);
    }

    public static <T> CommonDTO<T> buildBusinessError(String msg, T data) {
        return new CommonDTO<>(data, FAIL_CODE, msg);
    }

    /**
     * This overload and buildBusinessException build the same envelope.
     */
    public static <T> CommonDTO<T> buildBusinessError(String msg, T data, String code) {
        return new CommonDTO<>(data, code, msg);
    }

    public static <T> CommonDTO<T> buildBusinessException(String msg, T data, String code) {
        return new CommonDTO<>(data, code, msg);
    }
}
