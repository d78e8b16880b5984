/*
 * Serializable database summary: its name and its data size, the size carried as a String.
 */
package com.evratia.cloud.studio.api.data.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DatabaseDetailResponse implements Serializable {

    private String name;
    private String dataSize;
}
