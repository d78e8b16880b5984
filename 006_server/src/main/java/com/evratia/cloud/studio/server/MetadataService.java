/*
 * Declares adding, deleting and listing collected metadata; deletion takes a primitive long id, so
 * null cannot be passed.
 */
package com.evratia.cloud.studio.server;

import com.evratia.cloud.studio.api.metadata.request.CollectMetaRequest;
import com.evratia.cloud.studio.api.metadata.response.CollectMetasResponse;

public interface MetadataService {

    Boolean addCollectMeta(CollectMetaRequest collectMetaRequest) throws Exception;

    Boolean deleteCollectMeta(long metaId) throws Exception;

    CollectMetasResponse getUserCollectMetas() throws Exception;
}
