/*
 * Builds a ConnectionKey entirely from MockConfOptions values and ignores the warehouse id, user
 * and password it receives. The bean exists only when studio.cloud-mock-mode.enable is "true".
 * @Primary makes Spring inject it wherever a MetaserviceProxy is wanted, so every call gets the
 * same fixed address, ports and credentials.
 */
package com.evratia.cloud.studio.common.porxy;

import com.evratia.cloud.studio.common.conf.MockConfOptions;
import com.evratia.cloud.studio.common.connect.ConnectionKey;
import com.evratia.cloud.studio.common.porxy.model.SelectdbCloudAccountInfo;
import com.evratia.cloud.studio.common.porxy.model.SelectdbWarehosueRamUserInfo;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Used to test mock metaservice; when enabled it takes the place of the real metaservice proxy.
 */
@ConditionalOnProperty(name = "studio.cloud-mock-mode.enable", havingValue = "true")
@Primary
@Component
public class MockMetaserviceProxy implements MetaserviceProxy {

  /**
   * Each call creates a new key and new user objects, so a caller that changes the returned key
   * does not affect later calls.
   */
  public ConnectionKey getConnectionKey(String warehouseId, String jdbcUser, String jdbcPwd) throws Exception {
    ConnectionKey connectionKey = new ConnectionKey();
    connectionKey.setWarehouseName(MockConfOptions.MOCK_CLUSTER_NAME.value());
    connectionKey.setAddress(MockConfOptions.MOCK_CLUSTER_IP.value());
    connectionKey.setHttpPort(MockConfOptions.MOCK_CLUSTER_HTTP_PORT.value());
    connectionKey.setJdbcPort(MockConfOptions.MOCK_CLUSTER_JDBC_PORT.value());
    SelectdbWarehosueRamUserInfo ramUser = new SelectdbWarehosueRamUserInfo();
    ramUser.setUserId(MockConfOptions.MOCK_IAM_USER_ID.value());
    ramUser.setAk(MockConfOptions.MOCK_IAM_USER_AK.value());
    ramUser.setSk(MockConfOptions.MOCK_IAM_USER_SK.value());
    connectionKey.setRamUser(ramUser);
    // The IAM account reuses the RAM user's id, ak and sk and adds only the external id.
    SelectdbCloudAccountInfo iamUser = new SelectdbCloudAccountInfo();
    iamUser.setUserId(MockConfOptions.MOCK_IAM_USER_ID.value());
    iamUser.setAk(MockConfOptions.MOCK_IAM_USER_AK.value());
    iamUser.setSk(MockConfOptions.MOCK_IAM_USER_SK.value());
    iamUser.setExternalId(MockConfOptions.MOCK_IAM_USER_EXTERNAL_ID.value());
    connectionKey.setIamUser(iamUser);
    return connectionKey;
  }
}
