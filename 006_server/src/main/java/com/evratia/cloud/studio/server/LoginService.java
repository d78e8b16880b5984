/*
 * Declares one credential check returning a primitive boolean, with no checked exception.
 */
package com.evratia.cloud.studio.server;

public interface LoginService {

    /**
     * 用户登录
     */
    boolean doLogin(String username, String password);
}
