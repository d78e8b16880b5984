/*
 * Bean of default file-format and copy settings whose fastjson names are dotted keys such as
 * default.file.type and default.copy.on_error. Each getter and setter pair carries the same
 * JSONField name, so writing and parsing use one key per property. Every value is a string except
 * load parallelism, which is an Integer.
 */
package com.evratia.cloud.studio.api.integration;

import com.alibaba.fastjson.annotation.JSONField;

public class IntegrationProperties {
    private String fileType;
    private String fileCompression;
    private String columnSeparator;
    private String lineDelimiter;
    private String sizeLimit;
    /**
     * Serialized and parsed under the key default.copy.strict_mode, although the field is named
     * strictNode.
     */
    private String strictNode;

    private String onError;
    /**
     * Boxed, so an absent default.copy.load_parallelism stays null instead of becoming 0.
     */
    private Integer loadParallelism;

    /**
     * The same name is put on the setter as well, so a parsed default.file.type fills this field
     * and is written back under that key.
     */
    @JSONField(name = "default.file.type")
    public String getFileType() {
        return fileType;
    }

    @JSONField(name = "default.file.type")
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @JSONField(name = "default.file.compression")
    public String getFileCompression() {
        return fileCompression;
    }

    @JSONField(name = "default.file.compression")
    public void setFileCompression(String fileCompression) {
        this.fileCompression = fileCompression;
    }

    @JSONField(name = "default.file.column_separator")
    public String getColumnSeparator() {
        return columnSeparator;
    }

    @JSONField(name = "default.file.column_separator")
    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    @JSONField(name = "default.file.line_delimiter")
    public String getLineDelimiter() {
        return lineDelimiter;
    }

    @JSONField(name = "default.file.line_delimiter")
    public void setLineDelimiter(String lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    @JSONField(name = "default.copy.size_limit")
    public String getSizeLimit() {
        return sizeLimit;
    }

    @JSONField(name = "default.copy.size_limit")
    public void setSizeLimit(String sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @JSONField(name = "default.copy.on_error")
    public String getOnError() {
        return onError;
    }

    @JSONField(name = "default.copy.on_error")
    public void setOnError(String onError) {
        this.onError = onError;
    }

    @JSONField(name = "default.copy.load_parallelism")
    public Integer getLoadParallelism() {
        return loadParallelism;
    }

    @JSONField(name = "default.copy.load_parallelism")
    public void setLoadParallelism(Integer loadParallelism) {
        this.loadParallelism = loadParallelism;
    }

    @JSONField(name = "default.copy.strict_mode")
    public String getStrictNode() {
        return strictNode;
    }

    @JSONField(name = "default.copy.strict_mode")
    public void setStrictNode(String strictNode) {
        this.strictNode = strictNode;
    }
}
