/*
 * Around advice for methods marked OnlyAllowMethodOnEnv. The call proceeds when the
 * enable-all-interface option is on or the configured space type is listed in the annotation.
 * Otherwise it fails with a BusinessException naming the current space type.
 */
package com.evratia.cloud.studio.common.aop;

import com.evratia.cloud.studio.common.annotation.OnlyAllowMethodOnEnv;
import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.exception.BusinessException;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class EnvMethodCheckAspect {
    @Around("@annotation(onlyAllowMethodOnEnv)")
    public Object checkOnlyAllowOnEnv(ProceedingJoinPoint joinPoint, OnlyAllowMethodOnEnv onlyAllowMethodOnEnv) throws Throwable {
        // Unlike the bean condition, the enable-all option here covers every annotated method. An
        // empty list blocks the call unless that option is on.
        boolean match = ConfOptions.ENABLE_ALL_INTERFACE.value()
                || Arrays.stream(onlyAllowMethodOnEnv.value()).anyMatch(e -> e == ConfOptions.SPACE_TYPE.value());

        if (match) {
            return joinPoint.proceed();
        }

        throw new BusinessException("This operation is not allowed in the current running environment: " + ConfOptions.SPACE_TYPE.value());
    }
}
