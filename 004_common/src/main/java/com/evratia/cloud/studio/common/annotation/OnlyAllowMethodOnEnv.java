/*
 * Runtime method annotation listing the space types in which a method may run;
 * EnvMethodCheckAspect enforces it on each call.
 */
package com.evratia.cloud.studio.common.annotation;

import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyAllowMethodOnEnv {
    SpaceTypeEnum[] value();
}
