/*
 * Serializable response that returns integration details and external catalog details together in
 * two lists. Each list stays null until it is set, and Lombok supplies the accessors and
 * constructors.
 */
package com.evratia.cloud.studio.api.integration.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IntegrationsResponse implements Serializable {
    private List<IntegrationDetailResponse> integrations;
    private List<ExternalCatalogDetailResponse> catalogs;
}
