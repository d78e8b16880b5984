/*
 * Holds a query profile as a single string in a serializable wrapper.
 */
package com.evratia.cloud.studio.api.sqlquery;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DorisProfileInfo implements Serializable {

    private String profile;
}
