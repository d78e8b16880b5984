/*
 * Declares the lookup that turns a warehouse id and login credentials into a ConnectionKey.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.connect.ConnectionKey;

public interface MetaserviceProxy {
  ConnectionKey getConnectionKey(String warehouseId, String username, String password) throws Exception;
}
