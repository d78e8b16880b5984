/*
 * Holds one hit of a search over a tree of folders, tables and views as a serializable value.
 * Lombok supplies getters, setters that return this for chaining, both constructors and toString.
 * Equality and hashing are written by hand over the same four fields, so instances can serve as
 * set members or map keys.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
@ToString
public class DataSearchResponse implements Serializable {

    /**
     * 文件夹或者表/视图名
     */
    private String name;
    /**
     * 文件夹类型(cluster/catalog/db/folder) 或者 表/视图
     */
    private String type;
    /**
     * 上一级的id。第一层级没有parentId
     */
    private String parentId;
    /**
     * 完整路径名.以/分割
     */
    private String fullPath;


    /**
     * Adds the four field hashes, counting null as 0, and lets int overflow wrap. Equal objects
     * therefore hash alike. A sum ignores field order, so name "a" with type "b" hashes the same
     * as name "b" with type "a".
     */
    @Override
    public int hashCode() {
        int hashcode = 0;
        hashcode += name != null ? name.hashCode() : 0;
        hashcode += type != null ? type.hashCode() : 0;
        hashcode += parentId != null ? parentId.hashCode() : 0;
        hashcode += fullPath != null ? fullPath.hashCode() : 0;
        return hashcode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (null == other) return false;
        // Uses instanceof, so a subclass instance can compare equal. Each field matches only if
        // both sides are null or String.equals holds.
        if (other instanceof DataSearchResponse) {
            DataSearchResponse otherObj = (DataSearchResponse) other;
            if (name != null) {
                if (!name.equals(otherObj.getName())) {
                    return false;
                }
            } else {
                if (null != otherObj.getName())
                    return false;
            }
            if (type != null) {
                if (!type.equals(otherObj.getType())) {
                    return false;
                }
            } else {
                if (null != otherObj.getType())
                    return false;
            }
            if (parentId != null) {
                if (!parentId.equals(otherObj.getParentId())) {
                    return false;
                }
            } else {
                if (null != otherObj.getParentId())
                    return false;
            }
            if (fullPath != null) {
                if (!fullPath.equals(otherObj.getFullPath())) {
                    return false;
                }
            } else {
                if (null != otherObj.getFullPath())
                    return false;
            }
            return true;
        }
        return false;
    }
}
