/*
 * Carries only the HTTP status and message of a dispute call; parse reads no body, so there is no
 * result field.
 */
package de.evrono.appjobber.api;

public class DisputeResponse implements GenericResponse {

    private int status;
    private String message;

    public static DisputeResponse parse(int status, String message)
    {
        DisputeResponse result = new DisputeResponse();
        result.status = status;
        result.message = message;

        return result;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

}
