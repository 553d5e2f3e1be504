/*
 * Hosts the web sign-in page and turns the page the flow ends on into a ClientResult for the
 * listener. The constructor starts loading the URL at once, but the dialog fragment is shown only
 * when the first page finishes, so the dialog opens with content already loaded. LoginWebClient
 * reads each finished page's title for code or error parameters, sends any non-null URL without
 * "google" back to the start URL, and reports load errors. The flag mVisible is shared by the page
 * and error callbacks and decides whether the dialog still has to be shown or must be dismissed.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.camera.addon.livefromsonyxperia.client.ClientResult;
import com.velnenor.camera.addon.livefromsonyxperia.client.YouTubeError;
import com.velnenor.camera.addon.livefromsonyxperia.common.request.http.HttpRequest;

public class CustomWebView extends WebView {

    /**
     * Needed only to reach the fragment manager for the first show, and cleared once the dialog
     * has been shown.
     */
    private Activity mActivity;
    private HttpRequest.HttpRequestListener mListener;
    private String mUrl;
    /**
     * Becomes true once the dialog is shown or a load error has been reported; after that no
     * finished page shows the dialog again.
     */
    private boolean mVisible = false;
    private AlertDialogFragment mInstance;

    public CustomWebView(Context context, AlertDialogFragment dialogFragment,
            HttpRequest.HttpRequestListener listener, String url) {
        super(context);

        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        mInstance = dialogFragment;
        mListener = listener;
        mUrl = url;

        // The client is set before loadUrl so that callbacks for the first load already go to
        // LoginWebClient.
        setWebViewClient(new LoginWebClient());
        getSettings().setJavaScriptEnabled(true);
        loadUrl(mUrl);
    }

    /**
     * Reporting itself as a text editor lets the soft keyboard open for the sign-in form's input
     * fields.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private class LoginWebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String currentUrl) {
            Log.get().d("onPageFinished url = " + currentUrl);

            final String titleText = view.getTitle();
            if (!mVisible) {
                mInstance.show(mActivity.getFragmentManager(), "dialog");
                mVisible = true;
                mActivity = null;
            }

            // The result page carries the response parameters after the last space of its title
            if ((titleText != null) && (titleText.lastIndexOf(" ") != -1)) {
                // Example: a title "Success code=abc" gives "code=abc", because the substring
                // starts at the space and trim drops it.
                final String codes = titleText.substring(titleText.lastIndexOf(" ")).trim();
                final String[] codeParams = codes.split("&");
                for (String param : codeParams) {
                    final String[] codeKeyValue = param.split("=");
                    // Parameters without exactly one "=" are skipped; "code=" splits to one part
                    // and "a=b=c" to three, so neither is reported.
                    if (codeKeyValue.length == 2) {
                        if ("code".equals(codeKeyValue[0])) {
                            final ClientResult result = new ClientResult(ClientResult.REQUEST.REQUEST_LOGIN_BY_WEB);
                            result.mCode = ClientResult.RESULT.SUCCESS;
                            result.mData = codeKeyValue[1];
                            mListener.onHttpRequestFinished(result);
                            mInstance.dismiss();
                        } else if ("error".equals(codeKeyValue[0])) {
                            Log.get().e("error getting token = " + codeKeyValue[1]);
                            final ClientResult result = new ClientResult(ClientResult.REQUEST.REQUEST_LOGIN_BY_WEB);
                            // access_denied, the OAuth error for a declined consent, is reported
                            // as a cancel with error code NONE rather than as an error.
                            if ("access_denied".equals(codeKeyValue[1])) {
                                result.mCode = ClientResult.RESULT.CANCEL;
                                result.mData = YouTubeError.ERROR_CODE.NONE;
                            } else {
                                result.mCode = ClientResult.RESULT.ERROR;
                                result.mData = YouTubeError.ERROR_CODE.OTHER;
                            }
                            mListener.onHttpRequestFinished(result);
                            mInstance.dismiss();
                        }
                    }
                }
            }
            super.onPageFinished(view, currentUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs containing "google" may load; any other navigation restarts sign-in at
            // mUrl, and returning true stops the WebView from loading that URL itself.
            if ((url != null) && !url.contains("google")) {
                Log.get().d("Invalid url in login : " + url);
                view.loadUrl(mUrl);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.get().e("error loading url = " + failingUrl + " with description " + description);
            // Every load error ends the flow with ERROR and OTHER, whatever errorCode holds.
            final ClientResult error = new ClientResult(ClientResult.REQUEST.REQUEST_LOGIN_BY_WEB);
            error.mCode = ClientResult.RESULT.ERROR;
            error.mData = YouTubeError.ERROR_CODE.OTHER;
            mListener.onHttpRequestFinished(error);
            // The error page is not shown: the dialog closes, or never opens.
            if (mVisible) {
                mInstance.dismiss();
            }
            // Setting the flag even when the dialog never opened keeps a later onPageFinished from
            // showing it.
            mVisible = true;
        }
    }
}
