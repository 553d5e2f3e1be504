/*
 * Runs the web sign-in in a full-screen dialog whose only content is a CustomWebView. Callers use
 * newInstance with an activity and then startLogin: startLogin builds the web view, which loads
 * the authorization URL and shows this fragment when its first page finishes, and onCreateDialog
 * then wraps that already-built view. Results reach the listener from the web view, or from
 * onCancel when the user backs out of the dialog. The activity and the latest instance are static,
 * so each newInstance call replaces them for every instance.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

public class LoginDialogFragment extends AlertDialogFragment {

    private HttpRequest.HttpRequestListener mListener;
    private CustomWebView mView;
    /**
     * Static so startLogin can use the activity before the fragment is attached, when
     * getActivity() would still return null.
     */
    private static Activity mActivity;
    private static LoginDialogFragment mInstance;

    public LoginDialogFragment() {
    }

    /**
     * Creates new instance of singleton LoginDialogFragment.
     * @return singleton.
     */
    public static LoginDialogFragment newInstance(final Activity activity) {
        mActivity = activity;
        mInstance = new LoginDialogFragment();
        return mInstance;
    }

    /**
     * Starts the login flow.
     */
    public void startLogin(final HttpRequest.HttpRequestListener listener) {
        mListener = listener;
        // Passing this fragment lets the web view show and dismiss it; mView has to exist before
        // the dialog is created, since onCreateDialog puts it into the builder.
        mView = new CustomWebView(mActivity, LoginDialogFragment.this, mListener, getLoginUrl());
        mView.setFocusableInTouchMode(true);
        mView.setFocusable(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view built in startLogin has already loaded its first page by the time the fragment
        // is shown.
        builder.setView(mView);
        final Dialog dialog = builder.create();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        Log.get().d("login canceled");
        final ClientResult result = new ClientResult(ClientResult.REQUEST.REQUEST_LOGIN_BY_WEB);
        result.mCode = ClientResult.RESULT.CANCEL;
        result.mData = YouTubeError.ERROR_CODE.NONE;
        // Backing out is reported like a declined consent in CustomWebView: CANCEL with error code
        // NONE.
        mListener.onHttpRequestFinished(result);
    }

    // Builds the OAuth authorization URL
    private String getLoginUrl() {
        final StringBuilder loginStringUrl = new StringBuilder();
        loginStringUrl.append("https://accounts.google.com/o/oauth2/").append("auth?");
        // The client id is not written here; the account model's getPlainData produces it from the
        // fixed string.
        loginStringUrl.append("client_id=")
                .append(ApplicationLive.getAccountModel().getPlainData(
                        "qHxWv//l/dgK+8FMmUR1XBcc2H0eNVSn03R+Rbl6eveYZgL98ptnqk56dy3HNGJuBekXsG1AYeFGvfdX9tjMs6mJwnwVkP9PqY3r5NfbsmQ="))
                .append("&");
        // The out-of-band redirect keeps the result on the page shown in the WebView, which is why
        // CustomWebView reads it from the page title.
        loginStringUrl.append("redirect_uri=").append("urn:ietf:wg:oauth:2.0:oob").append("&");
        // A space separates the YouTube scope from profile, as OAuth scope lists require.
        loginStringUrl.append("scope=").append("https://www.googleapis.com/auth/youtube").append(" ")
                .append("profile").append("&");
        // A code response type asks for an authorization code rather than a token, and offline
        // access asks for a refresh token as well.
        loginStringUrl.append("response_type=").append("code").append("&");
        loginStringUrl.append("access_type=").append("offline");
        return loginStringUrl.toString();
    }
}
