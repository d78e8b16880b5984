/*
 * Declares user-scoped HTTP access: a password login, GET by relative path for a user key or by
 * raw URL with explicit credentials, and POST with a request body.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.UserSpaceUserKey;
import com.evratia.cloud.studio.common.porxy.model.DorisHttpResponse;

public interface HttpProxy {


    boolean login(UserSpaceUserKey userKey, String password) throws Exception;

    DorisHttpResponse doGet(UserSpaceUserKey userKey, String path) throws Exception;

    DorisHttpResponse doGet(String userSpaceId, String userName, String password, String rawUrl) throws Exception;

    DorisHttpResponse doPost(UserSpaceUserKey userKey, String path, Object queryBody) throws Exception;

}
