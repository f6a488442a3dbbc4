/*
 * Checked exception with a fixed message that wraps the underlying connection failure.
 */
package com.ralvinix.dpuservice.client.exceptions;

public class CantConnectToDpuServiceException extends Exception {
    public CantConnectToDpuServiceException(Throwable cause) {
        super("could not establish connection to the DPU service", cause);
    }
}
