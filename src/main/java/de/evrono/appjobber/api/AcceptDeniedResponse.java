/*
 * Holds just the HTTP status code and reason phrase of an accept-denied reply. parse copies both
 * values, and the getters return them unchanged.
 */
package de.evrono.appjobber.api;

public class AcceptDeniedResponse implements GenericResponse {
    private int status;
    private String message;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static AcceptDeniedResponse parse(int statusCode, String reasonPhrase) {
        AcceptDeniedResponse response = new AcceptDeniedResponse();
        response.status = statusCode;
        response.message = reasonPhrase;
        return response;
    }
}
