/*
 * Class annotation that makes Spring register the bean only in the listed space types, through
 * EnableSpringBeanByEnvCond.
 */
package com.evratia.cloud.studio.common.annotation;

import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(EnableSpringBeanByEnvCond.class)
public @interface OnlyEnableBeanOnEnv {
    /**
     * When true, the enable-all-interface option registers the bean whatever the space type.
     */
    boolean isController() default false;

    SpaceTypeEnum[] value();
}
