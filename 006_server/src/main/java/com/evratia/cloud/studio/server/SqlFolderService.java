/*
 * Declares create, rename and delete calls for SQL folders addressed by name; rename takes the
 * current and new names and returns the same type as create.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.sqlfolder.request.CreateSqlFolderRequest;
import com.evratia.cloud.studio.api.sqlfolder.response.CreateSqlFolderResponse;

public interface SqlFolderService {

    CreateSqlFolderResponse createFolder(CreateSqlFolderRequest request) throws Exception;

    CreateSqlFolderResponse renameFolder(String originName, String targetName) throws Exception;

    boolean deleteFolder(String folderName) throws Exception;
}
