/*
 * Each sample data scale carries a size label, read through getSize; Sf10, for example, gives 10G.
 */
package com.evratia.cloud.studio.api.integration;

public enum SampleDataSizeEnum {
    Sf1("1G"),
    Sf10("10G"),
    Sf100("100G");

    public String getSize() {
        return size;
    }

    private String size;

    SampleDataSizeEnum(String size) {
        this.size = size;
    }
}
