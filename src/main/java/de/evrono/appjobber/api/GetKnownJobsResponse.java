/*
 * Parses a known-jobs reply into display texts, a list of known entries and a more flag. A body
 * message overrides the passed one; the other fields are read only for status 200, where legend,
 * help and button_start are required and a missing one throws JSONException.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.model.KnownEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetKnownJobsResponse implements GenericResponse
{
	private int status;
	private String message;

	public String mLegend;
	public String mHelp;
	public String mButtonText;
	public boolean mMore = false;

	/**
	 * Stays null, not empty, when known_hits is absent or status is not 200.
	 */
	public List<KnownEntry> knownhits;

	public static GetKnownJobsResponse parse(final JSONObject json, int status, String message) throws JSONException
	{
		final GetKnownJobsResponse r = new GetKnownJobsResponse();

		r.status = status;
		if (json.has("message")) {
			r.message = json.getString("message");
		} else {
			r.message = message;
		}

		if (r.status == 200)
		{
			r.mLegend = json.getString("legend");
			r.mHelp = json.getString("help");
			r.mButtonText = json.getString("button_start");
			if (json.has("known_hits"))
			{
				JSONArray hits = json.getJSONArray("known_hits");
				r.knownhits = new ArrayList<KnownEntry>(hits.length());
				for(int i = 0; i < hits.length(); i++)
				{
					r.knownhits.add(KnownEntry.parseJSON(hits.getJSONObject(i)));
				}
			}

			// more is true only for the value 1; absent or any other number leaves it false.
			r.mMore = json.has("more") && (json.getInt("more") == 1);
		}
		return r;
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
