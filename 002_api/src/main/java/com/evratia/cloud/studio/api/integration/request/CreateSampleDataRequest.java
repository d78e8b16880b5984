package com.evratia.cloud.studio.api.integration.request;

import com.evratia.cloud.studio.api.integration.SampleDataSizeEnum;
import com.evratia.cloud.studio.api.integration.SampleDataTypeEnum;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSampleDataRequest implements Serializable {
    /**
     * Nothing here is validated, so type, size and database may arrive null.
     */
    private SampleDataTypeEnum type;
    /**
     * Scale of the data set; only TpcH and SsbFlat have one.
     */
    private SampleDataSizeEnum size;
    private String database;
}
