/*
 * Declares the contract for integrations, external catalogs and sample data, with every method
 * declaring Exception. Integrations and external catalogs each have create, connection test,
 * detail and delete calls, and the create and test calls for one kind share a request type, so a
 * request built for a test can be passed unchanged to creation. The catalog update reuses
 * CreateExternalCatalogRequest as well.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.integration.SampleDataTypeEnum;
import com.evratia.cloud.studio.api.integration.request.CreateExternalCatalogRequest;
import com.evratia.cloud.studio.api.integration.request.CreateIntegrationRequest;
import com.evratia.cloud.studio.api.integration.request.CreateSampleDataRequest;
import com.evratia.cloud.studio.api.integration.response.BucketAclRamUserResponse;
import com.evratia.cloud.studio.api.integration.response.ExternalCatalogDetailResponse;
import com.evratia.cloud.studio.api.integration.response.IamAccountResponse;
import com.evratia.cloud.studio.api.integration.response.IamArnResponse;
import com.evratia.cloud.studio.api.integration.response.IntegrationDetailResponse;
import com.evratia.cloud.studio.api.integration.response.IntegrationsResponse;

import java.util.List;

public interface IntegrationService {

    IntegrationsResponse getIntegrationList() throws Exception;

    Boolean createIntegration(CreateIntegrationRequest request) throws Exception;

    Boolean testIntegrationConnection(CreateIntegrationRequest request) throws Exception;

    Boolean createExternalCatalog(CreateExternalCatalogRequest request) throws Exception;

    Boolean testExternalCatalogConnection(CreateExternalCatalogRequest request) throws Exception;

    Boolean updateExternalCatalog(CreateExternalCatalogRequest request) throws Exception;

    IntegrationDetailResponse getIntegrationDetail(String name) throws Exception;

    ExternalCatalogDetailResponse getCatalogDetail(String name) throws Exception;

    /**
     * Both ARN lists return IamArnResponse and take no arguments; getCatalogArnList is the catalog
     * counterpart of this call.
     */
    IamArnResponse getArnList() throws Exception;

    IamArnResponse getCatalogArnList() throws Exception;

    IamAccountResponse getIamAccountInfo() throws Exception;

    BucketAclRamUserResponse getBucketAclRamUserInfo() throws Exception;

    Boolean deleteIntegration(String name) throws Exception;

    Boolean deleteCatalog(String name) throws Exception;

    Boolean createSampleData(CreateSampleDataRequest request) throws Exception;

    /**
     * supportTls is a boxed Boolean, so the signature admits null as well as true or false; the
     * result is a list of strings for the given enum value.
     */
    List<String> getSampleDataSize(SampleDataTypeEnum sampleDataType, Boolean supportTls) throws Exception;
}
