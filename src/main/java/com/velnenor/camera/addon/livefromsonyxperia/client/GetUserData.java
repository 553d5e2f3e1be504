/*
 * Fetches the signed-in user's Google+ profile and copies the display name, account name and photo
 * URL into the account model's User. prepare sets the bearer header and presets mResult to an
 * error. handleResponseContent parses the body through parseFromJSON, and onPostExecute passes
 * mResult to the listener. On success mData is a Boolean telling whether a photo URL was found and
 * stored.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.REQUEST;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError.ERROR_CODE;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;
import com.velnenor.camera.addon.livefromsonyxperia.model.User;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for get User data.
 */
public class GetUserData extends HttpRequest {
	
	private ClientResult mResult = null;
	
	/**
	 * @param client		HttpClient.
	 * @param listener		Back listener.
	 */
	public GetUserData(HttpClient client, HttpRequestListener listener) {
		super(client, listener);
	}
	
	@Override
	protected void prepare() {
		mHeaderList.put("Authorization", "Bearer " + ApplicationLive.getAccountModel().getToken());
		
		mResult = new ClientResult(REQUEST.GET_USER_DATA);
		mResult.mCode = RESULT.ERROR;
		// Stays ERROR with ERROR_CODE.OTHER unless parseFromJSON completes.
		mResult.mData = ERROR_CODE.OTHER;
	}

	@Override
	protected HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.GET;
	}

	@Override
	protected Uri getRequestUri() {
		return Uri.parse("https://www.googleapis.com/plus/v1/people/me");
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
		// A missing displayName, or a first email entry without "value", throws JSONException and
		// ends here as false.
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
		// mResult reaches the listener regardless of the result flag; the listener reference is
		// cleared afterwards.
		HttpRequestListener listener = mListener.get();
		if (listener != null) {
			listener.onHttpRequestFinished(mResult);
		}
		mListener = null;
	}

	/**
	 * Parse the user data from the json response.
	 * 
	 * @param root The json object with the user profile.
	 * @return The result of the parsing.
	 */
	private boolean parseFromJSON(final JSONObject root)
			throws JSONException {
		boolean result = false;
		if (root != null) {
			// An API error object becomes mData, and mCode is left at ERROR.
			ERROR_CODE error = YouTubeError.getErrorFromYouTube(root);
			if (error != ERROR_CODE.NONE) {
				mResult.mData = error;
				Log.get().e("Could not get broadcast list: " + mResult.mData);
			} else {
				// The existing User is updated in place and then set back on the account model, so
				// any field not touched here keeps its old value.
				User user = ApplicationLive.getAccountModel().getUserAccount();
				
				String userName = root.getString("displayName");
				
				// After this, mUserName always equals displayName.
				if(user.mUserName == null || !user.mUserName.equals(userName))
				{
					user.mUserName = userName;
				}
				
				JSONArray emails = null;
				// The emails array is optional; its absence is only logged, and the fallback below
				// handles it.
				try {
					emails = root.getJSONArray("emails");
				} catch(JSONException e) {
					Log.get().e(e.getMessage());
				}
				
				// The account name becomes the first email's value, or the display name when there
				// are no emails and the name is not empty. With neither, the previous account name
				// stays.
				if (emails != null && emails.length() > 0) 
				{
					JSONObject email = emails.getJSONObject(0);
					user.mAccountName = email.getString("value");
				} else if(userName.length() > 0){
					user.mAccountName = userName;
				}
				
				JSONObject image = root.optJSONObject("image");
				// A photo URL is taken only when image.url exists and is not JSON null. mData
				// records true or false accordingly, and in the false case mUserPhoto keeps its
				// earlier value.
				if(image != null && !image.isNull("url"))
				{
					String url = image.getString("url");
					user.mUserPhoto = url;
					mResult.mData = true;
				} else {
					mResult.mData = false;
				}
				
				ApplicationLive.getAccountModel().setAccount(user);
				mResult.mCode = RESULT.SUCCESS;
				result = true;
			}
		}

		return result;
	}
}
