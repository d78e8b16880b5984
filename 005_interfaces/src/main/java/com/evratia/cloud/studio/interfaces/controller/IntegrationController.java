/*
 * Exposes integration, external-catalog, IAM, bucket-ACL and sample-data operations as JSON
 * endpoints under the studio.root-path prefix. Each handler forwards its bound parameters or JSON
 * body to a single IntegrationService call and wraps the result in CommonDTO.buildSuccess. The
 * bean is declared through OnlyEnableBeanOnEnv with isController set, so whether these routes
 * exist depends on that annotation's handling of the listed space types. Creates, connection
 * tests, updates, deletes and sample-data creation first resolve the BPMANAGE04001 key and pass it
 * as the success message, while read endpoints return the service result alone.
 */
package com.evratia.cloud.studio.interfaces.controller;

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
import com.evratia.cloud.studio.common.annotation.OnlyEnableBeanOnEnv;
import com.evratia.cloud.studio.common.constans.SpaceTypeEnum;
import com.evratia.cloud.studio.common.rest.CommonDTO;
import com.evratia.cloud.studio.common.rest.MessageSourceHandler;
import com.evratia.cloud.studio.server.IntegrationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**only available on the cloud, cloud local and desktop modes.**/

@OnlyEnableBeanOnEnv(value =
        {SpaceTypeEnum.Cloud, SpaceTypeEnum.CloudLocal, SpaceTypeEnum.Desktop},
        isController = true)
@RestController
@RequestMapping("${studio.root-path}/api/integration/")
@Api(tags = "integration management")
public class IntegrationController {
    private static final Logger log = LoggerFactory.getLogger(IntegrationController.class);

    @Autowired
    private IntegrationService integrationService;

    @Autowired
    private MessageSourceHandler messageSourceHandler;

    @ApiOperation("get integration list")
    @GetMapping(value = "/list", produces = "application/json")
    public CommonDTO<IntegrationsResponse> getIntegrationList() throws Exception {
        return CommonDTO.buildSuccess(integrationService.getIntegrationList());
    }

    @ApiOperation("create a new integration")
    @PostMapping(value = "/create", produces = "application/json")
    public CommonDTO<Boolean> createIntegration(@RequestBody CreateIntegrationRequest request) throws Exception {
        // The whole integration definition comes from the JSON body; no request parameters are
        // read.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), integrationService.createIntegration(request));
    }
    @ApiOperation("create a new integration")
    @PostMapping(value = "/create/test-connection", produces = "application/json")
    public CommonDTO<Boolean> testIntegrationConnection(@RequestBody CreateIntegrationRequest request) throws Exception {
        // Takes the same CreateIntegrationRequest as the create endpoint, so one payload can be
        // sent to both; the Boolean from the service becomes the response data.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), integrationService.testIntegrationConnection(request));
    }

    @ApiOperation("create a new external catalog integration")
    @PostMapping(value = "/catalog/create", produces = "application/json")
    public CommonDTO<Boolean> createExternalCatalog(@RequestBody CreateExternalCatalogRequest request) throws Exception {
        // External catalogs have their own request type and service call, separate from generic
        // integrations.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), integrationService.createExternalCatalog(request));
    }
    @ApiOperation("create a new external catalog integration")
    @PostMapping(value = "/catalog/create/test-connection", produces = "application/json")
    public CommonDTO<Boolean> testExternalCatalogConnection(@RequestBody CreateExternalCatalogRequest request) throws Exception {
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), integrationService.testExternalCatalogConnection(request));
    }

    @ApiOperation("update a external catalog integration")
    @PutMapping(value = "/catalog/update", produces = "application/json")
    public CommonDTO<Boolean> updateExternalCatalog(@RequestBody  CreateExternalCatalogRequest request) throws Exception {
        // Mapped to PUT, while creation uses POST; the body reuses CreateExternalCatalogRequest,
        // so the catalog to change is identified inside the payload rather than by a parameter.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"), integrationService.updateExternalCatalog(request));
    }

    @ApiOperation("get a integration detail info")
    @GetMapping(value = "/detail", produces = "application/json")
    public CommonDTO<IntegrationDetailResponse> getIntegrationDetail( String name) throws Exception {
        // name is bound from the request parameter, is null when omitted, and is forwarded without
        // checks.
        return CommonDTO.buildSuccess(integrationService.getIntegrationDetail(name));
    }

    @ApiOperation("get a catalog detail info")
    @GetMapping(value = "/catalog/detail", produces = "application/json")
    public CommonDTO<ExternalCatalogDetailResponse> getCatalogDetail(String name) throws Exception {
        return CommonDTO.buildSuccess(integrationService.getCatalogDetail(name));
    }

    @ApiOperation("get all arn list")
    @GetMapping(value = "/arn/list", produces = "application/json")
    public CommonDTO<IamArnResponse> getArnList() throws Exception {
        // The integration and catalog ARN lists are separate service calls that return the same
        // IamArnResponse type.
        return CommonDTO.buildSuccess(integrationService.getArnList());
    }

    @ApiOperation("get catalog all arn list")
    @GetMapping(value = "/catalog/arn/list", produces = "application/json")
    public CommonDTO<IamArnResponse> getCatalogArnList() throws Exception {
        return CommonDTO.buildSuccess(integrationService.getCatalogArnList());
    }

    @ApiOperation("get cross account IAM role Account info")
    @GetMapping(value = "/iam/account", produces = "application/json")
    public CommonDTO<IamAccountResponse> getIamAccountInfo() throws Exception {
        return CommonDTO.buildSuccess(integrationService.getIamAccountInfo());
    }

    @ApiOperation("get bucket acl ram user info")
    @GetMapping(value = "/bucket-acl/account", produces = "application/json")
    public CommonDTO<BucketAclRamUserResponse> getBucketAclRamUserInfo() throws Exception {
        return CommonDTO.buildSuccess(integrationService.getBucketAclRamUserInfo());
    }

    @ApiOperation("delete a integration")
    @DeleteMapping(value = "/delete", produces = "application/json")
    public CommonDTO<Boolean> deleteIntegration(String name) throws Exception {
        // Mapped to HTTP DELETE, with the target given by the name request parameter rather than a
        // path variable.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),integrationService.deleteIntegration(name));
    }

    @ApiOperation("delete a integration")
    @DeleteMapping(value = "/catalog/delete", produces = "application/json")
    public CommonDTO<Boolean> deleteCatalog(String name) throws Exception {
        // Same pattern as integration deletion, but routed to the catalog delete service call.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),integrationService.deleteCatalog(name));
    }

    @ApiOperation("create a sample data integration and import")
    @PostMapping(value = "/sample/data", produces = "application/json")
    public CommonDTO<Boolean> createSampleData(@RequestBody CreateSampleDataRequest request) throws Exception {
        // Forwards the CreateSampleDataRequest body to createSampleData in one call and reports
        // its Boolean result.
        return CommonDTO.buildSuccess(messageSourceHandler.getMessage("BPMANAGE04001"),integrationService.createSampleData(request));
    }
    @ApiOperation("get sample data size by type and warehouse info")
    @GetMapping(value = "/sample/data/size", produces = "application/json")
    public CommonDTO<List<String>> getSampleDataSize(SampleDataTypeEnum type, Boolean trialWarehouse) throws Exception {
        // Spring converts type to SampleDataTypeEnum by constant name, so a value matching no
        // constant fails binding before the service runs; trialWarehouse is a boxed Boolean and is
        // null when omitted.
        return CommonDTO.buildSuccess(integrationService.getSampleDataSize(type, trialWarehouse));
    }

}
