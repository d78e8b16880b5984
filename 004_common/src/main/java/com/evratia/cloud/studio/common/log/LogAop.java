/*
 * Spring AOP around-advice that writes one info log line for each call to a public controller
 * method, then runs the call. The line holds the caller's log id, the method name and the
 * serialized arguments. Arguments are serialized by the private toString helper, except in the two
 * space-connect methods, where the second argument is first swapped for a password-masked clone.
 * Any failure while building or writing the line is caught and logged as an error, and the
 * controller call then goes ahead.
 */
package com.evratia.cloud.studio.common.log;

import com.alibaba.fastjson.JSON;
import com.evratia.cloud.studio.api.user.space.ConnectUserSpaceRequest;
import com.evratia.cloud.studio.api.user.space.desktop.AdvancedConnectUserSpaceRequest;
import com.evratia.cloud.studio.common.auth.TokenUtil;

import io.vavr.control.Try;

import java.lang.reflect.Method;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Order(1) ranks this aspect ahead of ordered aspects with higher values, so its log line is
 * written before those aspects run.
 */
@Aspect
@Component
@Order(1)
public class LogAop {
    private static final Logger log = LoggerFactory.getLogger(LogAop.class);


    /**
     * 获取请求参数 打印日志
     *  execution(public * com.evratia.cloud.studio.interfaces.controller..*.*(..))：controller包下所有公共方法
     */
    @Around("!within(org.jooq.impl..*) && execution(public * com.evratia.cloud.studio.interfaces.controller..*.*(..))")
    public Object printLog(ProceedingJoinPoint pjp) throws Throwable {
        // 方法
        MethodSignature methodSignature = (MethodSignature)pjp.getSignature();
        // The Method is fetched outside the try because both catch blocks below log its name.
        Method method = methodSignature.getMethod();
        try {
            // 获取请求参数
            Object[] targets = pjp.getArgs();
            // userId falls back to the literal "none" whenever TokenUtil.getLogId throws, for any
            // reason.
            String userId = null;
            try {
                userId = TokenUtil.getLogId();
            } catch (Exception e) {
                userId = "none";
            }
            String methodParameters = "";
            // Methods are matched by name only, so any controller method called connectUserSpace
            // gets this path whatever its class; the request is expected at argument index 1.
            if ("connectUserSpace".equals(method.getName())) {
                // If index 1 is missing or is not a ConnectUserSpaceRequest, Try captures the
                // exception and getOrElse falls back to serializing all arguments with toString,
                // without masking.
                methodParameters = Try.of(() -> {
                    ConnectUserSpaceRequest req = (ConnectUserSpaceRequest)targets[1];
                    return JSON.toJSONString(ConnectUserSpaceRequest.clonePwdMaskObject(req));
                }).getOrElse(() -> toString(targets));
            } else if ("connectUserSpaceViaDesktop".equals(method.getName())) {
                // Same masking path and fallback for the desktop variant, using
                // AdvancedConnectUserSpaceRequest.
                methodParameters = Try.of(() -> {
                    AdvancedConnectUserSpaceRequest req = (AdvancedConnectUserSpaceRequest)targets[1];
                    return JSON.toJSONString(AdvancedConnectUserSpaceRequest.clonePwdMaskObject(req));
                }).getOrElse(() -> toString(targets));
            } else {
                // Every other method is logged with all its arguments serialized as they are.
                methodParameters =  toString(targets);
            }
            // 打印请求入参
            log.info("userId:{},{}--入参：{}",userId, method.getName(), methodParameters);
        } catch (Exception e) {
            // Exceptions raised while building the log line are logged with their stack trace and
            // then dropped.
            log.error("method name:{},error msg:",method.getName(), e);
        } catch (Throwable throwable) {
            // This catch also covers Errors, so even those do not stop the proceed call below.
            log.error("method name:{},throwable msg:",method.getName(),  throwable);
        }
        // proceed sits outside the try, so exceptions thrown by the controller itself reach the
        // caller unchanged and are not logged here.
        return pjp.proceed();
    }

    private String toString(Object[] targets) {
        // An empty argument list is logged as the placeholder 无.
        if(targets.length <= 0){
            return "无";
        }
        // 排除对象
        StringBuilder builder = new StringBuilder();
        // A comma follows each kept argument and the last one is stripped at the end; for example,
        // (HttpServletRequest, map {a=1}, 5) yields {"a":1},5.
        for (Object target : targets) {
            // 此处根据需要自己添加不必打印的class
            if (target instanceof ServletRequest) {
                // Servlet requests are skipped and never serialized.
                continue;
            }
            // Uploaded files add only their original file name, not their content.
            if (target instanceof MultipartFile) {
                builder.append( ((MultipartFile) target).getOriginalFilename() + ",");
                continue;
            }
            // Responses are skipped as well.
            if (target instanceof HttpServletResponse) {
                continue;
            }
            if (target instanceof HttpServletRequest) {
                continue;
            }

            builder.append(JSON.toJSONString(target) + ",");

        }
        // If every argument was skipped, the builder stays empty and the placeholder is returned
        // instead of an empty string.
        if(builder.length() <= 0){
            return "无";
        }
        // Drops the comma added after the last kept argument.
        return builder.substring(0,builder.length() - 1);
    }
}
