/*
 * Extends the request contract with an HTTP verb, a raw body and a parameter map, for calls that
 * need more than a multipart form.
 */
package de.evrono.appjobber.api;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface GenericRequestV2 extends GenericRequest
{

    public enum METHOD
    {
        GET, POST, PATCH, PUT, DELETE
    }

    public HttpEntity getBody();

    public METHOD getApiMethod();

    public Map<String, String> getParams();

}
