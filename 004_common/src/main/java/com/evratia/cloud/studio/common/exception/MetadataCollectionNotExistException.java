/*
 * Checked exception with no arguments whose message is always the constant
 * MessageReturnKey.METADATA_NOT_EXIST.
 */
package com.evratia.cloud.studio.common.exception;

import com.evratia.cloud.studio.common.rest.MessageReturnKey;

public class MetadataCollectionNotExistException extends Exception {

    public MetadataCollectionNotExistException() {
        super(MessageReturnKey.METADATA_NOT_EXIST);
    }

}
