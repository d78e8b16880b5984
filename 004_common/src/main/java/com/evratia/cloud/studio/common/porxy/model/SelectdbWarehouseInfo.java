/*
 * fastjson target for get_instance data: @JSONField maps ram_user, iam_user and obj_info onto
 * nested holders, while name and clusters bind by field name.
 */
package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Instance (warehouse) description returned by the metaservice get_instance API.
 */
@Data
@NoArgsConstructor
public class SelectdbWarehouseInfo {
    private String name;

    @JSONField(name = "ram_user")
    private SelectdbWarehosueRamUserInfo ramUser;

    @JSONField(name = "iam_user")
    private SelectdbCloudAccountInfo iamUser;

    @JSONField(name = "obj_info")
    private List<SelectdbObjectInfo> objInfo;

    private List<SelectdbClusterInfo> clusters;
}
