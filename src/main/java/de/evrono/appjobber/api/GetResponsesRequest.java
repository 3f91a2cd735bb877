/*
 * Requests one page of the user's responses from the "response" path. The multipart entity carries
 * the default parameters, the page number, the row count and an optional filter. The reply becomes
 * a GetResponsesResponse, and no queue entry is built.
 */
package de.evrono.appjobber.api;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GetResponsesRequest implements GenericRequest {
	private final int page;
	private final int rows;
	/**
	 * Null when the two-argument constructor is used, and then no filter part is sent.
	 */
	private String filter;


	public GetResponsesRequest(int aPage, int aRowCount) {
		this.page = aPage;
		this.rows = aRowCount;
	}

	public GetResponsesRequest(int aPage, int aRowCount, String aFilter) {
		this.page = aPage;
		this.rows = aRowCount;
		this.filter = aFilter;
	}


	public String getMethodName() {
		return "response";
	}


	public MultipartEntity getRequestEntity(CountingMultipartEntity.ProgressListener listener) {
		CountingMultipartEntity r = new CountingMultipartEntity(listener);
		try {
			AppJobberApi.addDefaultParams(r);
			// Both numbers are sent as decimal strings; for example, page 2 and rows 20 give "2"
			// and "20". No range check is made here.
			r.addPart("page", new UTF8Body("" + page));
			r.addPart("rows", new UTF8Body("" + rows));
			if (filter != null) {
				r.addPart("filter", new UTF8Body(filter));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public GetResponsesResponse parseResponse(String response, int status, String message) throws JSONException {
		return GetResponsesResponse.parse(new JSONObject(response), status, message);
	}

	@Override
	public ContentValues buildQueueEntry() {
		return null;
	}
}
