/*
 * Queries the status part of the one live stream whose id is stored in the account model, and
 * reports it as one of the integer constants declared here. prepare sets the bearer header and id
 * parameter and presets mResult to an error. handleResponseContent parses the JSON body through
 * parseFromJSON, and onPostExecute passes mResult to the listener. On success mData holds an
 * Integer constant rather than an ERROR_CODE, so the listener must check mCode before interpreting
 * it.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.REQUEST;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError.ERROR_CODE;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get StreamStatus request.
 */
public class GetLiveStreamStatus extends HttpRequest {

	/**
	 * Values placed in mResult.mData on success. ERROR covers both an "error" streamStatus and a
	 * null one, and NOT_FOUND means the API returned no item for the id.
	 */
	public static final int ERROR = 0;
	public static final int READY = 1;
	public static final int INACTIVE = 2;
	public static final int ACTIVE = 3;
	public static final int CREATED = 4;
	public static final int NOT_FOUND = 5;
	
	private ClientResult mResult = null;
	
	
	/**
	 * @param client		HttpClient.
	 * @param listener		Back listener.
	 */
	public GetLiveStreamStatus(HttpClient client, HttpRequestListener listener) {
		super(client, listener);
	}
	
	@Override
	protected void prepare() {
		mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
		mParamList.put("part", "status");
		// Takes the id from the account model's stream, so an id must already have been stored
		// there, for example by GetLiveStreamList.
		mParamList.put("id", ApplicationLive.getAccountModel().getStream().getId());
		
		mResult = new ClientResult(REQUEST.GET_STREAM_STATUS);
		// Stays ERROR with ERROR_CODE.OTHER unless parseFromJSON reaches its success path.
		mResult.mCode = RESULT.ERROR;
		mResult.mData = ERROR_CODE.OTHER;
	}

	@Override
	protected HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.GET;
	}

	@Override
	protected Uri getRequestUri() {
		return Uri.parse("https://www.googleapis.com/youtube/v3/liveStreams");
	}

	@Override
	protected String getRequestContentType() {
		return "application/json";
	}

	@Override
	protected String getRequestCharset() {
		return "ISO-8859-1";
	}

	@Override
	protected String getRequestContent() {
		return null;
	}

	@Override
	protected boolean handleResponseContent(InputStream stream, String message) {
		// Missing "status" or "streamStatus" keys raise JSONException, which lands here and
		// returns false with mResult still an error.
		try {
			JSONObject object = inputStreamToJSONObject(stream);
			if (object != null) {
				return parseFromJSON(object);
			}
		} catch (JSONException ex) {
			// Unparsable response, report failure.
		}
		return false;
	}

	@Override
	protected void onPostExecute(boolean result) {
		// The listener receives mResult regardless of the result flag; the reference is cleared
		// afterwards.
		HttpRequestListener listener = mListener.get();
		if (listener != null) {
			listener.onHttpRequestFinished(mResult);
		}
		mListener = null;
	}

	/**
	 * Parse the stream status from the json response.
	 * 
	 * @param root The json object with the stream list.
	 * @return The result of the parsing.
	 */
	private boolean parseFromJSON(final JSONObject root)
			throws JSONException {
		boolean result = false;

		if (root != null) {
			ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
			// On an API error, mData holds the ERROR_CODE and mCode stays ERROR.
			if (error != ERROR_CODE.NONE) {
				mResult.mData = error;
				Log.get().e("Could not get stream status: " + mResult.mData);
			} else {
				JSONArray items = root.getJSONArray("items");

				if (items.length() == 0) {
					mResult.mData = NOT_FOUND;
				} else {
					// Only the first item is read, since the request names a single id.
					JSONObject item = items.getJSONObject(0);
					JSONObject status = item.getJSONObject("status");
					// A value matching none of the five strings below leaves mData at
					// ERROR_CODE.OTHER, while mCode still becomes SUCCESS.
					String streamStatus = status.getString("streamStatus");
					if (streamStatus == null) {
						mResult.mData = ERROR;
					} else if (streamStatus.equals("active")) {
						mResult.mData = ACTIVE;
					} else if (streamStatus.equals("created")) {
						mResult.mData = CREATED;
					} else if (streamStatus.equals("error")) {
						mResult.mData = ERROR;
					} else if (streamStatus.equals("inactive")) {
						mResult.mData = INACTIVE;
					} else if (streamStatus.equals("ready")) {
						mResult.mData = READY;
					}
					
				}
				// Success is reported both for an empty list (NOT_FOUND) and for any status
				// string.
				mResult.mCode = RESULT.SUCCESS;
				result = true;
			}
		}

		return result;
	}
}
