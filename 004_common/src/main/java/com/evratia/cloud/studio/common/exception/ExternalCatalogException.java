/*
 * Checked exception that puts a fixed Chinese notice about unsupported external Catalog fields in
 * front of the caller's detail text.
 */
package com.evratia.cloud.studio.common.exception;

public class ExternalCatalogException extends Exception {

    public ExternalCatalogException(String message) {
        super("外部Catalog部分字段不支持: " + message);
    }

}
