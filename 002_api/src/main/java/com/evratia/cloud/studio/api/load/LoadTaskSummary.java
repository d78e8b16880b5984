/*
 * One row of a load task list: name, type, state, user and creation time, all as strings, with
 * chained setters.
 */
package com.evratia.cloud.studio.api.load;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LoadTaskSummary implements Serializable {

    private String name;
    private String type;
    private String state;
    private String user;
    private String createTime;
}
