/*
 * Exchanges an OAuth authorization code for tokens at Google's token endpoint and stores the
 * resulting access and refresh tokens in the account model. prepare only presets mResult to an
 * error. getRequestContent builds the form-encoded POST body from the code and the client
 * credentials. handleResponseContent parses the JSON reply through parseFromJSON, and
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
 * Request for get token from authorization code.
 */
public class GetTokenFromAuthorizationCode extends HttpRequest {

	/**
	 * Code supplied by the caller; it is appended to the body exactly as given.
	 */
	private String mAuthorizationCode;
	private ClientResult mResult = null;
	
	/**
	 * @param authorizationCode	Authorization code to generate token.
	 * @param client			HttpClient to interact whit server.
	 * @param listener		Back listener.
	 */
	public GetTokenFromAuthorizationCode(String authorizationCode, HttpClient client, HttpRequestListener listener) {
		super(client, listener);
		mAuthorizationCode = authorizationCode;
	}
	
	@Override
	protected void prepare() {
		
		// Unlike the API requests, no bearer header is set here. mResult starts as ERROR with
		// ERROR_CODE.OTHER.
		mResult = new ClientResult(REQUEST.GET_TOKEN_BY_WEB);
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
		// Body fields are joined with "&" in the order code, client_id, client_secret,
		// redirect_uri, grant_type. Each value is appended without any encoding step.
		StringBuilder builder = new StringBuilder();
		builder.append("code=");
		builder.append(mAuthorizationCode);
		builder.append("&");
		builder.append("client_id=");
		// The client id and client secret come from getPlainData applied to stored strings; these
		// are the same two strings RefreshToken uses.
		builder.append(ApplicationLive.getAccountModel().getPlainData("qHxWv//l/dgK+8FMmUR1XBcc2H0eNVSn03R+Rbl6eveYZgL98ptnqk56dy3HNGJuBekXsG1AYeFGvfdX9tjMs6mJwnwVkP9PqY3r5NfbsmQ="));
		builder.append("&");
		builder.append("client_secret=");
		builder.append(ApplicationLive.getAccountModel().getPlainData("CY4SY716T+J4/kmZS6Smkut7S3ZN7TRu0dahF9vZnvc="));
		builder.append("&");
		builder.append("redirect_uri=");
		// OAuth's out-of-band redirect URI. It has to match the one used when the authorization
		// code was issued.
		builder.append("urn:ietf:wg:oauth:2.0:oob");
		builder.append("&");
		builder.append("grant_type=");
		builder.append("authorization_code");
		return builder.toString();
	}

	@Override
	protected boolean handleResponseContent(InputStream stream, String message) {
		// A reply lacking access_token or refresh_token, such as an error reply, throws
		// JSONException and ends here as false.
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
		// The listener gets mResult whether or not parsing succeeded; the reference is then
		// dropped.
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
			// Both keys are required. If either is absent nothing is stored, because getString
			// throws before the setters run.
			String accessToken = json.getString("access_token");
			String refreshToken = json.getString("refresh_token");
			ApplicationLive.getAccountModel().setToken(accessToken);
			ApplicationLive.getAccountModel().setRefreshToken(refreshToken);
			// mData stays ERROR_CODE.OTHER even on success, so only mCode signals the outcome.
			mResult.mCode = RESULT.SUCCESS;
			result = true;
		}
		return result;
	}
}
