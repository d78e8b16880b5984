/*
 * fastjson data holder for ram_user; @JSONField maps user_id to userId, while ak and sk bind by
 * their own names.
 */
package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RAM user of a metaservice instance (ram_user).
 */
@Data
@NoArgsConstructor
public class SelectdbWarehosueRamUserInfo {
    @JSONField(name = "user_id")
    private String userId;
    private String ak;
    private String sk;
}
