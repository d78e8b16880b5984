/*
 * fastjson data holder for iam_user; @JSONField maps the snake_case keys user_id and external_id,
 * while ak and sk bind by name.
 */
package com.evratia.cloud.studio.common.porxy.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cloud (IAM) account of a metaservice instance (iam_user).
 */
@Data
@NoArgsConstructor
public class SelectdbCloudAccountInfo {
    @JSONField(name = "user_id")
    private String userId;
    private String ak;
    private String sk;

    @JSONField(name = "external_id")
    private String externalId;
}
