/*
 * Holds a view's columns and its creation statement, with chainable Lombok setters that return
 * this.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ViewDetailResponse implements Serializable {

    // 视图列
    private String view ;

    // 建表语句
    private String createView ;
}
