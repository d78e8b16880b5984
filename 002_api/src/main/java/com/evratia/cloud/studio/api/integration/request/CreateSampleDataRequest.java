package com.evratia.cloud.studio.api.integration.request;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSampleDataRequest implements Serializable {
}
