/*
 * Lets EasyExcel export Timestamp fields: the library matches a field through supportJavaTypeKey
 * and supportExcelTypeKey, then calls convertToExcelData on each value to build its cell.
 */
package com.evratia.cloud.studio.server.util;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;
import com.evratia.cloud.studio.common.utils.DateUtil;

import java.sql.Timestamp;

/**
 * Writes java.sql.Timestamp values as text cells in EasyExcel output, formatted by DateUtil.getStringByDate.
 */
public class TimestampConverter implements Converter<Timestamp> {
    @Override
    public Class<Timestamp> supportJavaTypeKey() {
        return Timestamp.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public WriteCellData<String> convertToExcelData(Timestamp value, ExcelContentProperty contentProperty, GlobalConfiguration globalConfiguration) throws Exception {
        // The value is passed to DateUtil without a check, so a null Timestamp turns out however
        // getStringByDate handles null.
        return new WriteCellData<>(DateUtil.getStringByDate(value));
    }
}
