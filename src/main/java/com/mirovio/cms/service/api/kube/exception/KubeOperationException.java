/*
 * Checked exception that keeps a message and the cause it wraps.
 */
package com.mirovio.cms.service.api.kube.exception;

public class KubeOperationException extends Exception {
    public KubeOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
