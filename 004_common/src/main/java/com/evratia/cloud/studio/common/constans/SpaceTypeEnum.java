/*
 * Deployment space types, each carrying a lowercase name string used for lookup, grouped into an
 * enterprise family and a cloud family.
 */
package com.evratia.cloud.studio.common.constans;

public enum SpaceTypeEnum {
    EnterpriseClassic("classic"),
    Enterprise("enterprise"),
    Desktop("desktop"),
    Cloud("cloud"),
    CloudLocal("local");

    private final String name;

    /**
     * Desktop counts as part of the enterprise family.
     */
    public boolean isEnterpriseFamily() {
        return this == EnterpriseClassic || this == Enterprise || this == Desktop;
    }

    public boolean isCloudFamily() {
        return this == Cloud || this == CloudLocal;
    }

    /**
     * Matches the name string, not the constant name, ignoring case: "Classic" gives
     * EnterpriseClassic, while "EnterpriseClassic", unknown text or null return null.
     */
    public static SpaceTypeEnum from(String name) {
        for (SpaceTypeEnum type : SpaceTypeEnum.values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    SpaceTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
