package com.evratia.cloud.studio.api.integration.response;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationDetailResponse implements Serializable {
}
