package de.evrono.appjobber.api;

import de.evrono.appjobber.helper.RewardFilterOptions;

import org.json.JSONException;

public class GetRewardFilterOptionsResponse implements GenericResponse {

	public RewardFilterOptions filterOptions;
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

	/**
	 * Only a 200 status is parsed. Any other status, or a JSONException during parsing, leaves
	 * filterOptions null while status and message are still kept.
	 */
	public static GetRewardFilterOptionsResponse parse(String response, int status, String msg) {
		GetRewardFilterOptionsResponse r = new GetRewardFilterOptionsResponse();
		r.status = status;
		r.message = msg;
		if (status == 200) {
			try {
				r.filterOptions = RewardFilterOptions.parse(response);
			} catch (JSONException ignored) {
			}
		}
		return r;
	}
}
