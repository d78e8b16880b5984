/*
 * Checked exception whose message is always the fixed code BPMANAGE02001, the same code
 * SqlNameDuplicateException uses.
 */
package com.evratia.cloud.studio.common.exception;

public class SqlFolderNameDuplicateException extends Exception {

    public SqlFolderNameDuplicateException() {
        super("BPMANAGE02001");
    }

}
