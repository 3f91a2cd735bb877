package de.evrono.appjobber.api;

/**
 * This is the base type interface of all api responses.
 */
public interface GenericResponse
{

	int getStatus();

	String getMessage();
}
