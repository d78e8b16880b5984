/*
 * Spring condition behind OnlyEnableBeanOnEnv. A bean is registered when the configured space type
 * is among the annotation's listed types. It is also registered when the bean is flagged as a
 * controller and the enable-all-interface option is on.
 */
package com.evratia.cloud.studio.common.annotation;

import com.evratia.cloud.studio.common.conf.ConfOptions;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableSpringBeanByEnvCond implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // A missing annotation yields null attributes, and the bean is then rejected.
        Map<String, Object> attrs = metadata.getAnnotationAttributes(OnlyEnableBeanOnEnv.class.getName());
        if (attrs == null) {
            return false;
        }

        SpaceTypeEnum[] spaceTypes = (SpaceTypeEnum[]) attrs.get("value");
        boolean isController = (boolean) attrs.get("isController");
        // An empty type list disables the bean even for controllers, because this check runs
        // before the enable-all shortcut.
        if (spaceTypes == null || spaceTypes.length == 0) {
            return false;
        }

        if (ConfOptions.ENABLE_ALL_INTERFACE.value() && isController) {
            // enable all controller if enable_all_interface option is true
            return true;
        }

        for (SpaceTypeEnum spaceType : spaceTypes) {
            if (spaceType == ConfOptions.SPACE_TYPE.value()) {
                return true;
            }
        }

        return false;
    }
}
