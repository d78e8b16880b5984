/*
 * Turns exceptions thrown during Spring MVC request handling into response bodies built by
 * CommonDTO. Spring picks the handler whose declared type is closest to the thrown exception, so
 * the Exception handler only receives what no more specific handler matches. Some handlers treat
 * the exception message as a message key and translate it for the locale chosen by the request's
 * lang parameter. Others pass the message through raw, or use a fixed key looked up through
 * MessageSourceHandler. Several also attach a short code string such as NoLogin.
 */
package com.evratia.cloud.studio.common.rest;

import cn.dev33.satoken.exception.NotLoginException;

import com.evratia.cloud.studio.api.sqlquery.response.SqlExecuteResponse;
import com.evratia.cloud.studio.common.exception.AduitLogDbNotExistException;
import com.evratia.cloud.studio.common.exception.AduitLogNoPrivException;
import com.evratia.cloud.studio.common.exception.BusinessException;
import com.evratia.cloud.studio.common.exception.MetadataCollectionNotExistException;
import com.evratia.cloud.studio.common.exception.PrometheusQueryException;
import com.evratia.cloud.studio.common.exception.SelectdbConnectionException;
import com.evratia.cloud.studio.common.exception.SqlNameDuplicateException;

import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class RestApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(RestApiExceptionHandler.class);
    @Autowired
    private MessageSource messageSource;

    @Autowired
    private MessageSourceHandler messageSourceHandler;


    /**
     * Catch-all handler. The exception text is looked up as a message code, so text that is not a
     * known code is returned unchanged.
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public Object exceptionHandler(HttpServletRequest request, Exception e) {
        log.error("Unexpected exception", e);
        String msg = getMessage(e.getMessage(), request);
        // 请求中带有 key 时, 在返回结果中一并带回
        if (Objects.nonNull(request.getAttribute("key"))) {
            // When an earlier step has stored a request attribute named key, it is echoed back
            // inside a SqlExecuteResponse so the caller can match the error to its request. The
            // response's other fields keep their defaults.
            SqlExecuteResponse sqlExecuteResponse = new SqlExecuteResponse();
            sqlExecuteResponse.setKey(request.getAttribute("key").toString());
            return CommonDTO.buildSystemError(msg, sqlExecuteResponse);
        } else {
            return CommonDTO.buildSystemError(msg, null);
        }
    }

    @ExceptionHandler(value = BusinessException.class)
    @ResponseBody
    public Object businessExceptionHandler(HttpServletRequest request, BusinessException e) {
        log.error("Product business exception", e);
        // Business exception messages go out untranslated and with no code string, unlike the
        // catch-all handler.
        return CommonDTO.buildBusinessError(e.getMessage(), null);
    }

    @ExceptionHandler(value = NotLoginException.class)
    @ResponseBody
    public Object notLoginExceptionHandler(HttpServletRequest request, NotLoginException e) {
        log.error("notLoginException", e);
        // The exception text is ignored. The client gets the InvalidToken message together with
        // the NoLogin code.
        return CommonDTO.buildBusinessError(messageSourceHandler.getMessage("InvalidToken"), null, "NoLogin");
    }

    @ExceptionHandler(value = SelectdbConnectionException.class)
    @ResponseBody
    public Object connectionExceptionHandler(HttpServletRequest request, SelectdbConnectionException e) {
        log.error("selectdbConnectionException", e);
        // A SelectDB connection failure carries the same NoLogin code as a missing login, but with
        // the RequestReLogin message.
        return CommonDTO.buildBusinessError(messageSourceHandler.getMessage("RequestReLogin"), null, "NoLogin");
    }

    @ExceptionHandler(value = PrometheusQueryException.class)
    @ResponseBody
    public Object queryMetricExceptionHandler(HttpServletRequest request, PrometheusQueryException e) {
        log.error("PrometheusQueryException", e);
        return CommonDTO.buildBusinessError(e.getMessage(), null, "QueryMetricError");
    }

    @ExceptionHandler(value = SqlNameDuplicateException.class)
    @ResponseBody
    public Object sqlNameDuplicateExceptionHandler(HttpServletRequest request, SqlNameDuplicateException e) {
        log.error("SqlNameDuplicateException", e);
        String msg = getMessage(e.getMessage(), request);
        // This handler and the metadata handler below translate the message first and build the
        // response with buildBusinessException rather than buildBusinessError.
        return CommonDTO.buildBusinessException(msg, null, "SqlNameDuplicate");
    }

    @ExceptionHandler(value = MetadataCollectionNotExistException.class)
    @ResponseBody
    public Object sqlMetadataCollectionNotExistExceptionHandler(HttpServletRequest request, MetadataCollectionNotExistException e) {
        log.error("MetadataCollectionNotExistException", e);
        String msg = getMessage(e.getMessage(), request);
        return CommonDTO.buildBusinessException(msg, null, "MetaCollectionNotExist");
    }

    /**
     * 审计日志库不存在
     * @param request
     * @param e
     * @return
     */
    @ExceptionHandler(value = AduitLogDbNotExistException.class)
    @ResponseBody
    public Object auditLogDbNotExistExceptionHandler(HttpServletRequest request, AduitLogDbNotExistException e) {
        log.error("AduitLogDbNotExistException", e);
        // Both audit-log handlers return the exception text untranslated, each with its own code
        // string.
        return CommonDTO.buildBusinessError(e.getMessage(), null, "NoAduitLogDb");
    }

    /**
     * 审计日志无权限
     * @param request
     * @param e
     * @return
     */
    @ExceptionHandler(value = AduitLogNoPrivException.class)
    @ResponseBody
    public Object auditLogNoPrivExceptionHandler(HttpServletRequest request, AduitLogNoPrivException e) {
        log.error("AduitLogNoPrivException", e);
        return CommonDTO.buildBusinessError(e.getMessage(), null, "NoAuditPriv");
    }

    /**
     * Resolves key as a message code for the request locale. If the lookup fails for any reason,
     * such as an unknown code, the key itself is returned. This keeps a missing translation from
     * raising a second exception inside a handler.
     */
    private String getMessage(String key, HttpServletRequest request) {
        Locale locale = currentLocale(request);
        String msg;
        try {
            // The arguments are null because no placeholders are filled in.
            msg = messageSource.getMessage(key, null,locale);
        } catch (Exception e) {
            msg = key;
        }
        return msg;
    }

    /**
     * Only lang=en, in any letter case, selects English. A missing, empty or other value, for
     * example lang=fr, falls back to Locale.CHINA, which is zh_CN.
     */
    private Locale currentLocale(HttpServletRequest request) {
        String locale = request.getParameter("lang");
        if ("en".equalsIgnoreCase(locale)) {
            return Locale.ENGLISH;
        } else {
            return Locale.CHINA;
        }
    }
}
