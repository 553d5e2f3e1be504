/*
 * Downloads the user's profile photo from the URL held in the account model and saves the raw
 * bytes to user/photo.jpg through the file manager. prepare presets mResult to an error.
 * handleResponseContent checks that the bytes decode as a bitmap, replaces the stored file and
 * marks success. onPostExecute passes mResult to the listener.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.REQUEST;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult.RESULT;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError.ERROR_CODE;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request for get User photo.
 */
public class GetUserPhoto extends HttpRequest {
	
	/**
	 * Directory and file name passed to the file manager for both deletion and creation; any code
	 * reading the saved photo needs the same pair.
	 */
	public static final String USER_PHOTO_PATH = "user/";
	public static final String USER_PHOTO_FILE = "photo.jpg";
	
	private ClientResult mResult = null;
	
	/**
	 * @param client		HttpClient.
	 * @param listener		Back listener.
	 */
	public GetUserPhoto(HttpClient client, HttpRequestListener listener) {
		super(client, listener);
	}
	
	@Override
	protected void prepare() {
		
		mResult = new ClientResult(REQUEST.GET_USER_PHOTO);
		mResult.mCode = RESULT.ERROR;
		mResult.mData = ERROR_CODE.OTHER;
	}

	@Override
	protected HTTP_METHOD getRequestMethod() {
		return HTTP_METHOD.GET;
	}

	@Override
	protected Uri getRequestUri() {
		String photoURL = ApplicationLive.getAccountModel().getUserPhoto();
		// With no photo URL in the account model, the request URI is null.
		return photoURL == null? null : Uri.parse(photoURL);
	}

	@Override
	protected String getRequestContentType() {
		return "image/jpeg";
	}

	@Override
	protected String getRequestCharset() {
		// No charset is given, since the body is binary image data.
		return null;
	}

	@Override
	protected String getRequestContent() {
		return null;
	}

	@Override
	protected boolean handleResponseContent(InputStream stream, String message) {
		byte[] photo = inputStreamToByteArray(stream);
		// Decoding only checks that the bytes form an image. The bitmap is recycled at once, and
		// the original bytes, not a re-encoded image, are written.
		Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		if(bmp != null)
		{
			bmp.recycle();
			
			// write to file. 
			ApplicationLive.getFileManager().deleteFile(USER_PHOTO_PATH, USER_PHOTO_FILE);
			FileOutputStream fos = ApplicationLive.getFileManager().createFileOutputStream(USER_PHOTO_PATH, USER_PHOTO_FILE);
			if (fos != null) {
				// A write or close failure returns false with mResult still an error, even though
				// the old photo has already been deleted.
				try {
					fos.write(photo);
					fos.flush();
				} catch (IOException e) {
					Log.get().e(e.getMessage());
					return false;
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						Log.get().e(e.getMessage());
						return false;
					}
				}
				// Reached only after the bytes are written and the stream is closed.
				mResult.mCode = RESULT.SUCCESS;
				mResult.mData = ERROR_CODE.NONE;
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(boolean result) {
		// The listener gets mResult whatever the result flag; the reference is dropped afterwards.
		HttpRequestListener listener = mListener.get();
		if (listener != null) {
			listener.onHttpRequestFinished(mResult);
		}
		mListener = null;
	}
}
