/*
 * Declares eleven options describing a mock cluster and mock user credentials, each read from an
 * environment variable or system property named exactly like its constant. Because the fields are
 * static, all of them resolve when the class is first initialized. None has a default or required
 * rule, so an absent key leaves value null.
 */
package com.evratia.cloud.studio.common.conf;

/**
 * Mock config options
 */
public class MockConfOptions {

    public static final ConfOption<String> MOCK_CLUSTER_NAME = ConfOption
            .key("MOCK_CLUSTER_NAME")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_CLUSTER_IP = ConfOption
            .key("MOCK_CLUSTER_IP")
            .stringType()
            .noDefaultValue();

    /**
     * A non-numeric value here, such as "80a", makes build throw a RuntimeException, so
     * initializing this class fails.
     */
    public static final ConfOption<Integer> MOCK_CLUSTER_HTTP_PORT = ConfOption
            .key("MOCK_CLUSTER_HTTP_PORT")
            .intType()
            .noDefaultValue();

    public static final ConfOption<Integer> MOCK_CLUSTER_JDBC_PORT = ConfOption
            .key("MOCK_CLUSTER_JDBC_PORT")
            .intType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_RAM_USER_ID = ConfOption
            .key("MOCK_RAM_USER_ID")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_RAM_USER_AK = ConfOption
            .key("MOCK_RAM_USER_AK")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_RAM_USER_SK = ConfOption
            .key("MOCK_RAM_USER_SK")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_IAM_USER_ID = ConfOption
            .key("MOCK_IAM_USER_ID")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_IAM_USER_AK = ConfOption
            .key("MOCK_IAM_USER_AK")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_IAM_USER_SK = ConfOption
            .key("MOCK_IAM_USER_SK")
            .stringType()
            .noDefaultValue();

    public static final ConfOption<String> MOCK_IAM_USER_EXTERNAL_ID = ConfOption
            .key("MOCK_IAM_USER_EXTERNAL_ID")
            .stringType()
            .noDefaultValue();

}
