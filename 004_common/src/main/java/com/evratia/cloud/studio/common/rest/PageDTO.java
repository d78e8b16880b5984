package com.evratia.cloud.studio.common.rest;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of rows, returned without the CommonDTO envelope.
 */
@Data
@NoArgsConstructor
public class PageDTO<T> {
    /**
     * Carries its own code because the page is not wrapped in CommonDTO.
     */
    private Integer code;
    private List<T> list;
    private Long totalRow;
    private Integer totalPage;
    private Integer currentPage;
    private Integer pageSize;
}
