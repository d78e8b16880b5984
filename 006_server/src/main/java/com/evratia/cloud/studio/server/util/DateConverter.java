/*
 * EasyExcel converter that writes java.sql.Date values as string cells, using the text from
 * DateUtil.getString. It has no read conversion, so it serves export only, and the xlsx download
 * registers it on its sheet.
 */
package com.evratia.cloud.studio.server.util;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;
import com.evratia.cloud.studio.common.utils.DateUtil;

import java.sql.Date;

public class DateConverter implements Converter<Date> {
    @Override
    public Class<Date> supportJavaTypeKey() {
        return Date.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        // Declares string cells, which matches the WriteCellData<String> returned below.
        return CellDataTypeEnum.STRING;
    }

    @Override
    public WriteCellData<String> convertToExcelData(Date value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) throws Exception {
        // The cell text comes wholly from DateUtil.getString, so a change to that format changes
        // every exported date cell.
        return new WriteCellData<>(DateUtil.getString(value));
    }
}
