/*
 * Fetches the reward filter options from job/reward_filter_options, sending only the default
 * parameters. The raw reply string is passed to GetRewardFilterOptionsResponse unparsed, so this
 * parseResponse declares no JSONException. The request is not queued.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;

public class GetRewardFilterOptionsRequest implements GenericRequest {

	@Override
	public String getMethodName() {
		return "job/reward_filter_options";
	}

	@Override
	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			AppJobberApi.addDefaultParams(r);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public GetRewardFilterOptionsResponse parseResponse(String response, int status, String msg) {
		return GetRewardFilterOptionsResponse.parse(response, status, msg);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
