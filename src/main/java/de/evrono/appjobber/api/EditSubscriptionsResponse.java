/*
 * Plain holder for the status, result flag and message computed by
 * EditSubscriptionsRequest.parseResponse; getMessage returns the stored reason.
 */
package de.evrono.appjobber.api;

public class EditSubscriptionsResponse implements GenericResponse
{
	private int status;
	private String reason;
	public int result;

	public static EditSubscriptionsResponse parse(int status, int result, String reason)
	{
		EditSubscriptionsResponse res = new EditSubscriptionsResponse();
		res.status = status;
		res.result = result;
		res.reason = reason;

		return res;
	}

	public int getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return reason;
	}
}
