/*
 * Serializable request carrying a new SQL folder's name and a cluster identifier, with
 * Lombok-generated constructors and accessors.
 */
package com.evratia.cloud.studio.api.sqlfolder.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class CreateSqlFolderRequest implements Serializable {

    private static final long serialVersionUID = 8611956355035425708L;

    private String folderName;
    private String clusterId;
}
