/*
 * Asks the YouTube Data API for the account's own live streams (up to 50, with the id, snippet and
 * cdn parts) and copies the ingestion settings of the streams whose title begins with this
 * device's identifier into the account model's stream. prepare adds the bearer token and query
 * parameters and presets mResult as a generic error. handleResponseContent turns the body into
 * JSON and hands it to parseFromJSON, which can upgrade mResult to success. onPostExecute then
 * delivers mResult to the listener.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.REQUEST;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError.ERROR_CODE;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LiveStream list request.
 */
public class GetLiveStreamList extends HttpRequest {

	/**
	 * Outcome reported to the listener. It is created in prepare, and handleResponseContent and
	 * onPostExecute both read it.
	 */
	private ClientResult mResult = null;
	
	/**
	 * @param client		HttpClient.
	 * @param listener		Back listener.
	 */
	public GetLiveStreamList(HttpClient client, HttpRequestListener listener) {
		super(client, listener);
	}
	
	@Override
	protected void prepare() {
		mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
		mParamList.put("part", "id,snippet,cdn");
		mParamList.put("mine", "true");
		mParamList.put("maxResults", "50");
		
		// Starts pessimistic: unless parsing reaches a success branch, the listener sees ERROR
		// with ERROR_CODE.OTHER.
		mResult = new ClientResult(REQUEST.GET_STREAM_LIST);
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
		// A JSONException from reading or parsing, including a missing "items" key, returns false
		// and leaves whatever mResult held at that point.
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
		// mResult is delivered whether or not parsing succeeded, so the listener must read mCode;
		// the listener reference is dropped afterwards.
		HttpRequestListener listener = mListener.get();
		if (listener != null) {
			listener.onHttpRequestFinished(mResult);
		}
		mListener = null;
	}

	/**
	 * Parse the result string in a json stream list.
	 * 
	 * @param root The json object with list.
	 * @return The result of the parsing.
	 */
	private boolean parseFromJSON(final JSONObject root)
			throws JSONException {
		boolean result = false;

		if (root != null) {
			// An API error object in the body is mapped to an ERROR_CODE and stored as mData,
			// leaving mCode at ERROR.
			ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
			if (error != ERROR_CODE.NONE) {
				mResult.mData = error;
				Log.get().e("Could not get stream status: " + mResult.mData);
			} else {
				JSONArray items = root.getJSONArray("items");

				// An empty list counts as success, but mData stays ERROR_CODE.OTHER and the stored
				// stream is left untouched.
				if (items.length() == 0) {
					mResult.mCode = RESULT.SUCCESS;
					return true;
				}
				
				YTLiveStream stream = ApplicationLive.getAccountModel().getStream();
				
				// Stream titles are matched by prefix against the telephony device id, or against
				// Build.SERIAL when that id is null.
				TelephonyManager telephonyManager = (TelephonyManager) ApplicationLive.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				String phoneIMEI = telephonyManager.getDeviceId();
				if (phoneIMEI == null)
				{
					phoneIMEI = Build.SERIAL;
				}
				for (int i = 0; i < items.length(); ++i) {
					JSONObject item = items.getJSONObject(i);
					JSONObject snippet = item.optJSONObject("snippet");
					if(snippet != null)
					{
						String title = snippet.optString("title");
						// Only items whose title starts with this device's id and that carry
						// cdn.ingestionInfo update the stream; all others are skipped without
						// notice.
						if(title != null && title.startsWith(phoneIMEI))
						{
							JSONObject cdn = item.optJSONObject("cdn");
							if (cdn != null) {
								JSONObject ingestionInfo = cdn.optJSONObject("ingestionInfo");
								if(ingestionInfo != null)
								{
									String id = item.optString("id");
									String format = cdn.optString("format");
									// Drops the last character of cdn.format and parses the rest,
									// so "720p" gives 720. That number is the slot under which id,
									// name, app name and URL are stored, so matching streams of
									// different qualities fill separate slots. A format without a
									// numeric prefix throws NumberFormatException out of this
									// method.
									int qualityId = Integer.parseInt(format.substring(0, format.length() - 1));
									String streamName = ingestionInfo.optString("streamName");
									if(streamName == null)
										return false;
									String temp = ingestionInfo.optString("ingestionAddress");
									String appName = "";
									if(temp != null)
									{
										int posURL = temp.indexOf("//") + 2;
										int posAppName = temp.lastIndexOf("/") + 1;
										String url = "";
										if(posURL>=0 || posAppName >=0) {
											if(posURL != posAppName)
											{
												appName = temp.substring(posAppName);
												url = temp.substring(posURL, posAppName-1);
											} else  {
												url = temp.substring(posAppName);
											}
											stream.setId(id, qualityId);
											stream.setName(streamName, qualityId);
											stream.setAppName(appName, qualityId);
											stream.setURL(url, qualityId);
										}
									}
									
								}
							}
						}
					}
				}
				
				// The stream is written back even if no item matched, and the request still
				// reports success with ERROR_CODE.NONE.
				ApplicationLive.getAccountModel().setStream(stream);
				mResult.mData = ERROR_CODE.NONE;
				mResult.mCode = RESULT.SUCCESS;
				result = true;
			}
		}

		return result;
	}
}
