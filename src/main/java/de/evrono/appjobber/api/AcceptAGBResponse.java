/*
 * Holds just the HTTP status code and reason phrase of an accept-terms reply. parse copies both
 * values, and the getters return them unchanged.
 */
package de.evrono.appjobber.api;

public class AcceptAGBResponse implements GenericResponse {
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

    public static AcceptAGBResponse parse(int statusCode, String reasonPhrase) {
        AcceptAGBResponse response = new AcceptAGBResponse();
        response.status = statusCode;
        response.message = reasonPhrase;
        return response;
    }
}
