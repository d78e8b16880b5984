/*
 * Checked exception whose message is always the code BPMANAGE02001, identical to the one in
 * SqlFolderNameDuplicateException.
 */
package com.evratia.cloud.studio.common.exception;

public class SqlNameDuplicateException extends Exception {

    public SqlNameDuplicateException() {
        super("BPMANAGE02001");
    }
}
