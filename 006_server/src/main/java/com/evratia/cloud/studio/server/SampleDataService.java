/*
 * Declares one search lookup returning GetSaveSqlsResponse, with no checked exception.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.savesql.response.GetSaveSqlsResponse;

public interface SampleDataService {

    GetSaveSqlsResponse getSampleDataQuerySqls(String search);
}
