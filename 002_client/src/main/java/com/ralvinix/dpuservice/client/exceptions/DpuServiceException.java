/*
 * Checked exception carrying one or more error messages; the list constructor joins them into a
 * single getMessage() text while keeping each entry separately in getErrorMessages().
 */
package com.ralvinix.dpuservice.client.exceptions;

import java.util.ArrayList;
import java.util.List;

public class DpuServiceException extends Exception {
    private final List<String> errorMessages = new ArrayList<>();

    public DpuServiceException(String errorMessage) {
        super(errorMessage);
        errorMessages.add(errorMessage);
    }

    /**
     * Puts each message on its own line after a leading newline, e.g. ["a", "b"] gives "\n>>>
     * a\n>>> b\n" and an empty list gives "\n".
     */
    private static String listOfErrorsIn(List<String> errorMessages) {
        StringBuilder builder = new StringBuilder(512);
        builder.append("\n");

        for (String eachErrorMessage : errorMessages) {
            builder.append(">>> ");
            builder.append(eachErrorMessage);
            builder.append("\n");
        }

        return builder.toString();
    }

    public DpuServiceException(List<String> errorMessages) {
        super(listOfErrorsIn(errorMessages));
        this.errorMessages.addAll(errorMessages);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
