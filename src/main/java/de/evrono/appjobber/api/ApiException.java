/*
 * Checked exception carrying only a message, used to report API network and parsing failures.
 */
package de.evrono.appjobber.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 6623040220373057924L;
    public ApiException(String message) {
        super(message);
    }
}
