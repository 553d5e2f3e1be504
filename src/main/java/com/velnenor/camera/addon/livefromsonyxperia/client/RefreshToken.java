/*
 * Obtains a new access token from Google's token endpoint using a stored refresh token, and saves
 * it in the account model. prepare presets mResult to an error. getRequestContent builds the
 * form-encoded POST body. handleResponseContent parses the reply through parseFromJSON, and
 * onPostExecute passes mResult to the listener.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for refresh access oauth Token.
 */
public class RefreshToken extends HttpRequest {

	/**
	 * Refresh token given by the caller; it is sent unchanged in the body.
	 */
	private String mRefreshToken;
	private ClientResult mResult = null;
	
	/**
	 * @param refreshToken	Token for refresh.
	 * @param client		HttpClient to interact whit server.
	 * @param listener		Back listener.
	 */
	public RefreshToken(String refreshToken, HttpClient client, HttpRequestListener listener) {
		super(client, listener);
		mRefreshToken = refreshToken;
	}
	
	@Override
	protected void prepare() {
		mResult = new ClientResult(REQUEST.REFRESH_TOKEN);
		mResult.mCode = RESULT.ERROR;
		mResult.mData = ERROR_CODE.OTHER;
	}

	@Override
	protected HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.POST;
	}

	@Override
	protected Uri getRequestUri() {
		return Uri.parse("https://accounts.google.com/o/oauth2/token");
	}

	@Override
	protected String getRequestContentType() {
		return "application/x-www-form-urlencoded";
	}

	@Override
	protected String getRequestCharset() {
		return "ISO-8859-1";
	}

	@Override
	protected String getRequestContent() {
		// Fields are joined with "&" in the order client_id, client_secret, refresh_token,
		// grant_type. The client credentials come from getPlainData on the same stored strings
		// GetTokenFromAuthorizationCode uses.
		StringBuilder builder = new StringBuilder();
		builder.append("client_id=");
		builder.append(ApplicationLive.getAccountModel().getPlainData("qHxWv//l/dgK+8FMmUR1XBcc2H0eNVSn03R+Rbl6eveYZgL98ptnqk56dy3HNGJuBekXsG1AYeFGvfdX9tjMs6mJwnwVkP9PqY3r5NfbsmQ="));
		builder.append("&");
		builder.append("client_secret=");
		builder.append(ApplicationLive.getAccountModel().getPlainData("CY4SY716T+J4/kmZS6Smkut7S3ZN7TRu0dahF9vZnvc="));
		builder.append("&");
		builder.append("refresh_token=");
		builder.append(mRefreshToken);
		builder.append("&");
		builder.append("grant_type=");
		builder.append("refresh_token");
		return builder.toString();
	}

	@Override
	protected boolean handleResponseContent(InputStream stream, String message) {
		// An error reply without access_token throws JSONException and ends here as false.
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
		// mResult is delivered regardless of the result flag, and the listener reference is
		// cleared.
		HttpRequestListener listener = mListener.get();
		if (listener != null) {
			listener.onHttpRequestFinished(mResult);
		}
		mListener = null;
	}
	
	/**
	 * Parses the result JSON.
	 * 
	 * @param json The JSON containing the response info.
	 * @return If the result is ok.
	 * @throws JSONException If the json cannot be parsed.
	 */
	private boolean parseFromJSON(final JSONObject json) throws JSONException {
		boolean result = false;

		if (json != null) {
			// Only the access token is replaced; the refresh token in the account model is left as
			// it was.
			String accessToken = json.getString("access_token");
			ApplicationLive.getAccountModel().setToken(accessToken);
			// mData stays ERROR_CODE.OTHER on success, so mCode alone carries the outcome.
			mResult.mCode = RESULT.SUCCESS;
			result = true;
		}
		return result;
	}
}
