/*
 * Builds a family of alert dialogs from one DialogFragment. The caller puts a dialog ID under
 * ID_TAG, plus optional PARAM1_TAG and PARAM2_TAG values, into a Bundle. newInstance copies that
 * Bundle into the arguments, and onCreateDialog switches on the ID to one of the create builders.
 * Button handlers either act directly (finish the activity, open system settings or a store page,
 * load and save YTAppData or YTBroadcast, start a BroadcastClient call) or post one of the nested
 * result classes on the default EventBus for the host to handle. Two dialogs embed a WebView whose
 * client watches page loads, and onCancel posts results for those same two IDs. formatInputText
 * cleans the text from the three edit dialogs before it is stored.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient;
import com.velnenor.camera.addon.livefromsonyxperia.client.WebLoginClient;
import com.velnenor.camera.addon.livefromsonyxperia.common.log.Logger;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Alert dialog fragment to empower alert dialogs with events
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Bundle key for the int dialog ID. Both onCreateDialog and onCancel read it, and a missing
     * key reads as 0, which matches no dialog.
     */
    public static final String ID_TAG = "AlertDialogFragment_ID_TAG";

    /**
     * Bundle key whose value depends on the dialog. The permission dialogs read a string list of
     * permission names from it, and the tag dialog reads an int tag position from it, defaulting
     * to -1.
     */
    public static final String PARAM1_TAG = "AlertDialogFragment_PARAM1_TAG";

    /**
     * Bundle key for the tag dialog's initial text, read with an empty-string default.
     */
    public static final String PARAM2_TAG = "AlertDialogFragment_PARAM2_TAG";

    /**
     * Dialog IDs stored under ID_TAG. The names group them as error, information and settings
     * dialogs, and onCreateDialog has one case for each.
     */
    public static final int ERROR_CAMERA_NOT_AVAILABLE_DIALOG = 100;

    public static final int ERROR_THERMAL_CRITICAL_START_DIALOG = 101;

    public static final int ERROR_THERMAL_CRITICAL_DIALOG = 102;

    public static final int ERROR_DEMO_MODE_DIALOG = 103;

    public static final int ERROR_NO_NETWORK_CONNECTION_DIALOG = 104;

    public static final int ERROR_OLD_GOOGLE_PLAY_SERVICES_DIALOG = 105;

    public static final int ERROR_LIVE_FEATURE_DISABLED_DIALOG = 106;

    public static final int ERROR_CREATE_BROADCAST_DIALOG = 107;

    public static final int ERROR_RTMP_CONNECTION_DIALOG = 108;

    public static final int ERROR_POOR_CONNECTION_DIALOG = 109;

    public static final int ERROR_SERVER_CONNECTION_DIALOG = 110;

    /**
     * Built with isInitial true. Its only button is OK, which posts ShowEssentialPermissionEvent,
     * and the fragment is not cancelable, so that button is the single way out.
     */
    public static final int ERROR_PERMISSION_BROADCAST_INITIAL_DIALOG = 111;

    /**
     * Same message as the initial variant, but its Continue and Cancel buttons both end by
     * finishing the host activity.
     */
    public static final int ERROR_PERMISSION_BROADCAST_DIALOG = 112;

    /**
     * Reminder variant that stays cancelable and never finishes the activity.
     */
    public static final int ERROR_PERMISSION_REMINDER_DIALOG = 113;

    /**
     * The only ID whose window onStart stretches to fill the parent. Cancelling it makes onCancel
     * post EnableLiveFeatureResult.
     */
    public static final int INFO_ENABLE_LIVE_FEATURE_DIALOG = 200;

    public static final int INFO_APP_RATE_DIALOG = 202;

    public static final int INFO_TEMPERATURE_NOTE_DIALOG = 203;

    public static final int INFO_CLOSING_DOWN_DIALOG = 204;

    public static final int INFO_CLOSED_DOWN_DIALOG = 205;

    public static final int SETTINGS_BROADCAST_TITLE_DIALOG = 300;

    public static final int SETTINGS_BROADCAST_PRIVACY_DIALOG = 301;

    public static final int SETTINGS_BROADCAST_PROMOTIONAL_DIALOG = 302;

    /**
     * This makes new tags to be added if the position of existing tags is negative
     */
    public static final int SETTINGS_BROADCAST_TAG_DIALOG = 303;

    /**
     * Web login dialog. Cancelling it posts a DialogWebLoginResult marked cancelled, while the web
     * client dismisses it on a code or error.
     */
    public static final int SETTINGS_CHANGE_CHANNEL_DIALOG = 304;

    public static final int SETTINGS_LICENSE_DIALOG = 305;

    /**
     * OK handler for the temperature note. It reads the checkbox at click time, so the state the
     * user leaves it in is what counts.
     */
    private static class TemperatureDialogClickListener implements DialogInterface.OnClickListener {
        private final CheckBox mCheckBox;

        public TemperatureDialogClickListener(CheckBox checkBox) {
            mCheckBox = checkBox;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            Log.get().method();
            // Only a checked box loads, edits and saves the app data. An unchecked box leaves the
            // stored flag as it was, so the note can appear again.
            if (mCheckBox.isChecked()) {
                YTAppData appData = YTAppData.load();
                appData.mShowTemperatureNote = false;
                appData.save();
            }

            // Cancelling runs onCancel, which posts nothing for this dialog ID.
            dialog.cancel();
        }
    }

    /**
     * Client for the enable-live web dialog. Its constructor starts loading the signup page, and
     * onPageStarted sends the view back to that page whenever the site starts loading the reload
     * URL.
     */
    private static class EnableLiveFeatureWebClient extends WebViewClient {
        private static final String ENABLE_FEATURE_URL
                = "https://www.youtube.com/live_streaming_signup";

        /**
         * Held weakly so the client does not keep the WebView reachable. Once it is collected,
         * onPageStarted does nothing at all, not even the default handling.
         */
        private final WeakReference<WebView> mWebView;

        public EnableLiveFeatureWebClient(WebView webView) {
            Log.get().method();
            mWebView = new WeakReference<>(webView);
            webView.loadUrl(ENABLE_FEATURE_URL);
        }

        /**
         * Reloads the signup page when the page redirects to the reload URL
         *
         * @param view WebView object
         * @param url  String object
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.get().d("EnableLiveFeatureWebClient:onPageStarted URL:" + url);

            WebView webView = mWebView.get();
            if (webView != null) {
                // A URL with the reload prefix triggers a fresh load of the signup page, and the
                // default handling is skipped for it. A null URL, or any other URL, takes the
                // default path.
                if (url != null && url.startsWith("https://m.youtube.com/?reload=")) {
                    //Load live feature page in case the verification is completed
                    webView.loadUrl(ENABLE_FEATURE_URL);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        }

    }

    /**
     * Client for the change-channel dialog. It opens the login URL from WebLoginClient and, after
     * each finished page, looks in the page title for a code or error pair that ends the dialog.
     */
    private static class WebLoginWebClient extends WebViewClient {
        private final String mLoginURL;

        private final WeakReference<WebView> mWebView;

        /**
         * Weak so the client does not keep a closed fragment reachable. When either reference is
         * gone, finished pages are ignored.
         */
        private final WeakReference<AlertDialogFragment> mFragment;

        public WebLoginWebClient(WebView webView, AlertDialogFragment fragment) {
            Log.get().method();
            mLoginURL = WebLoginClient.getLoginUrl();
            mWebView = new WeakReference<>(webView);
            mFragment = new WeakReference<>(fragment);
            webView.loadUrl(mLoginURL);
        }

        /**
         * When page has loaded, check the page title. The token will be part of the title
         * parameters. If there is one, extract the token, otherwise extract/interpret the error
         * message.
         * @param view WebView object
         * @param url String object
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.get().method();
            Log.get().d("URL:" + url);

            WebView webView = mWebView.get();
            AlertDialogFragment fragment = mFragment.get();
            if (webView == null || fragment == null) {
                return;
            }

            // The host activity must be an ActivityMain, since the cast throws ClassCastException
            // otherwise. A detached fragment returns null, and the page is then left without any
            // handling.
            ActivityMain activity = (ActivityMain)fragment.getActivity();

            if (activity != null) {
                String title = view.getTitle();
                // Takes the text after the title's last space as an ampersand list. Example: title
                // "Success code=abc&state=x" gives " code=abc&state=x", which is trimmed and split
                // into "code=abc" and "state=x", and the first pair yields auth code "abc". A
                // title with no space is not parsed.
                if (title != null && title.lastIndexOf(" ") != -1) {
                    title = title.substring(title.lastIndexOf(" "));
                    title = title.trim();
                    String[] parameterList = title.split("&");
                    for (String parameter : parameterList) {
                        // A pair whose value itself contains '=' splits into more than two parts
                        // and is skipped. Pairs with keys other than code and error are skipped as
                        // well.
                        String[] values = parameter.split("=");
                        if (values.length == 2) {
                            if ("code".equals(values[0])) {
                                if (Logger.ENABLED) {
                                    Log.get().d("token received");
                                }
                                DialogWebLoginResult result = new DialogWebLoginResult();
                                result.mAuthCode = values[1];
                                // Dismissing rather than cancelling keeps onCancel from posting a
                                // second, cancelled result for this ID. The first matching pair
                                // ends the loop, so a later pair in the same title is never read.
                                fragment.dismiss();
                                EventBus.getDefault().post(result);
                                return;

                            } else if ("error".equals(values[0])) {
                                Log.get().e("error getting token = " + values[1]);

                                DialogWebLoginResult result = new DialogWebLoginResult();
                                // Only "access_denied" counts as a user cancel. Any other error
                                // posts a result with mIsCancelled false and mAuthCode null.
                                if ("access_denied".equals(values[1])) {
                                    result.mIsCancelled = true;
                                }
                                fragment.dismiss();
                                EventBus.getDefault().post(result);
                                return;
                            }
                        }
                    }

                }

                // Reached when no code or error pair was found, so the dialog stays open for the
                // next page load.
                super.onPageFinished(view, url);
            }
        }

    }

    /**
     * Hides the soft keyboard through the window token of the given view. A null view or a
     * detached fragment makes it a no-op, which lets dialogs without an edit field share
     * mCancelListener.
     */
    private void closeKeyboard(final View view) {
        Activity activity = getActivity();
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shared handler for dismissive buttons. It looks up the edit field by ID, which is null in
     * dialogs that have none, hides the keyboard, then cancels so onCancel runs.
     */
    private final DialogInterface.OnClickListener mCancelListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            EditText editText = (EditText) ((AlertDialog) dialog)
                    .findViewById(R.id.dialog_edit_text);

            closeKeyboard(editText);

            dialog.cancel();

        }
    };

    /**
     * Creates a new instance of the class
     *
     * @param bundle Parameters for the dialog
     * @return AlertDialogFragment object
     */
    public static AlertDialogFragment newInstance(Bundle bundle) {
        AlertDialogFragment frag = new AlertDialogFragment();

        Bundle args = new Bundle();
        // Copies the caller's entries into a fresh Bundle, so keys the caller adds to its own
        // bundle afterwards do not reach the fragment.
        args.putAll(bundle);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Handles the moment when the fragment start.
     */
    @Override
    public void onStart() {
        Log.get().method();

        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // getDialog is null when onCreateDialog returned null for an unknown ID, and both steps
        // are then skipped.
        if (dialog != null) {
            if (getArguments() != null) {
                // Only the enable-live web dialog is stretched to the full parent size. Other
                // dialogs keep the default AlertDialog width.
                if (getArguments().getInt(ID_TAG) == INFO_ENABLE_LIVE_FEATURE_DIALOG) {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }

        //make dialog message clickable
        if (dialog != null) {
            TextView message = (TextView) getDialog().findViewById(android.R.id.message);
            //make the links clickable
            if (message != null) {
                // Lets links in a message respond to taps, such as those from the HTML
                // closing-down text. Dialogs built only from a custom view have no message view
                // and are skipped.
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Handles the moment when the fragment is canceled
     *
     * @param dialog AlertDialog object
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.get().method();

        super.onCancel(dialog);

        //store the event if live feature
        Bundle args = getArguments();
        // onCancel runs on every cancel path: the back key or an outside touch on cancelable
        // dialogs, and each handler in this class that calls dialog.cancel(). Only two IDs post
        // anything here.
        if (args != null) {
            int reqId = args.getInt(AlertDialogFragment.ID_TAG, 0);
            if (reqId == AlertDialogFragment.INFO_ENABLE_LIVE_FEATURE_DIALOG) {
                // Posts a result with mIsUpdate false. This tells it apart from the OK button of
                // the live-feature-disabled dialog, which sets the flag to true.
                EventBus.getDefault().post(new EnableLiveFeatureResult());

                dialog.cancel();

            } else if (reqId == AlertDialogFragment.SETTINGS_CHANGE_CHANNEL_DIALOG) {
                // inform the host activity
                DialogWebLoginResult result = new DialogWebLoginResult();
                // The host gets a cancelled login result with no auth code. A login that found a
                // code or error dismissed the fragment instead, so it never reaches this branch.
                result.mIsCancelled = true;
                EventBus.getDefault().post(result);

                dialog.cancel();
            }
        }
    }

    /**
     * Creates a new dialog according to the parameters. Called from the OS.
     *
     * @param savedInstanceState State of the last created dialog
     * @return Dialog object
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.get().method();
        Dialog dialog = null;

        // A missing ID reads as 0 and falls to the default case.
        int id = getArguments().getInt(AlertDialogFragment.ID_TAG);
        Log.get().value("Dialog ID", id);

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // This one builder is passed to every create method, so the key listener set below applies
        // to all dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Consume camera and volume keys while the dialog is displayed
        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            // Returning true swallows only these three keys. Back and other keys still reach the
            // dialog, so back cancels any dialog that was left cancelable.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Note: disable all camera keys
                return (keyCode == KeyEvent.KEYCODE_CAMERA
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            }
        };
        builder.setOnKeyListener(keylistener);

        // Each case logs a screen name through GAHelper (the two closing-down cases log none) and
        // delegates to a builder. The camera and both thermal cases share the finish-app builder
        // with different messages.
        switch (id) {
            case ERROR_CAMERA_NOT_AVAILABLE_DIALOG:
                GAHelper.trackScreen("DIALOG_CAMERA_NOT_AVAILABLE");
                dialog = createDefaultFinishAppDialog(R.string.DIALOG_MSG_CAMERA_NOT_AVAILABLE_TXT,
                        builder);
                break;

            case ERROR_DEMO_MODE_DIALOG:
                GAHelper.trackScreen("DIALOG_DEMO_MODE");
                dialog = createDemoModeDialog(builder);
                break;

            case ERROR_OLD_GOOGLE_PLAY_SERVICES_DIALOG:
                GAHelper.trackScreen("DIALOG_UPDATE_GOOGLE_PLAY_SERVICES");
                dialog = createGooglePlayServicesDialog(builder);
                break;

            case ERROR_NO_NETWORK_CONNECTION_DIALOG:
                GAHelper.trackScreen("DIALOG_NETWORK_SETTINGS");
                dialog = createNoNetworkConnectionDialog(builder);
                break;

            case ERROR_THERMAL_CRITICAL_START_DIALOG:
                GAHelper.trackScreen("DIALOG_CANNOT_START_DUE_TO_THERMAL");
                dialog = createDefaultFinishAppDialog(R.string.THERMAL_MITIGATION_ON_START, builder);
                break;

            case ERROR_THERMAL_CRITICAL_DIALOG:
                GAHelper.trackScreen("DIALOG_SHUTDOWN_DUE_TO_THERMAL");
                dialog = createDefaultFinishAppDialog(R.string.THERMAL_MITIGATION_SHUTTING_DOWN,
                        builder);
                break;

            case ERROR_LIVE_FEATURE_DISABLED_DIALOG:
                GAHelper.trackScreen("DIALOG_INSUFFICIENT_LIVE_PERMISSIONS");
                dialog = createLiveFeatureDisabledDialog(builder);
                break;

            case ERROR_CREATE_BROADCAST_DIALOG:
                GAHelper.trackScreen("DIALOG_COULD_NOT_CREATE_LIVE_EVENT");
                dialog = createDefaultNotificationDialog(R.string.
                        DIALOG_MSG_COULD_NOT_CREATE_LIVE_EVENT_TXT, builder);
                break;

            case ERROR_RTMP_CONNECTION_DIALOG:
                GAHelper.trackScreen("DIALOG_RTMP_CONNECTION_FAILED");
                dialog = createDefaultNotificationDialog(R.string.
                        DIALOG_MSG_RTMP_CONNECTION_FAILED_TXT, builder);
                break;

            case ERROR_POOR_CONNECTION_DIALOG:
                GAHelper.trackScreen("DIALOG_INSUFFICIENT_NETWORK_SPEED");
                dialog = createDefaultNotificationDialog(R.string.DIALOG_MSG_INSUFFICIENT_NETWORK_SPEED_TXT,
                        builder);
                break;

            case ERROR_SERVER_CONNECTION_DIALOG:
                GAHelper.trackScreen("DIALOG_SERVER_ERROR");
                dialog = createDefaultNotificationDialog(R.string.DIALOG_MSG_YOUTUBE_SERVER_ERROR_TXT,
                        builder);
                break;

            case ERROR_PERMISSION_BROADCAST_INITIAL_DIALOG:
                GAHelper.trackScreen("DIALOG_PERMISSION_BROADCAST_ERROR");
                // Both permission-broadcast IDs share one builder and one screen name. The boolean
                // picks the title and the button set.
                dialog = createPermissionEssentialErrorDialog(builder, true);
                break;

            case ERROR_PERMISSION_BROADCAST_DIALOG:
                GAHelper.trackScreen("DIALOG_PERMISSION_BROADCAST_ERROR");
                dialog = createPermissionEssentialErrorDialog(builder, false);
                break;

            case ERROR_PERMISSION_REMINDER_DIALOG:
                GAHelper.trackScreen("DIALOG_PERMISSION_REMINDER_ERROR");
                dialog = createPermissionErrorDialog(builder);
                break;

            case INFO_CLOSING_DOWN_DIALOG:
                // The boolean picks the OK behaviour: false only dismisses the dialog, true ends
                // the whole process.
                dialog = createClosingDownDialog(builder,false);
                break;

            case INFO_CLOSED_DOWN_DIALOG:
                dialog = createClosingDownDialog(builder,true);
                break;

            case INFO_ENABLE_LIVE_FEATURE_DIALOG:
                GAHelper.trackScreen("DIALOG_ENABLE_YOUTUBE_FEATURE");
                dialog = createEnableLiveFeatureDialog(builder, inflater);
                break;

            case INFO_APP_RATE_DIALOG:
                GAHelper.trackScreen("DIALOG_APP_RATE");
                dialog = createAppRateDialog(builder);
                break;

            case INFO_TEMPERATURE_NOTE_DIALOG:
                GAHelper.trackScreen("DIALOG_TEMPERATURE_NOTE");
                dialog = createTemperatureNoteDialog(builder, inflater);
                break;

            case SETTINGS_BROADCAST_TITLE_DIALOG:
                GAHelper.trackScreen("DIALOG_EDIT_BROADCAST_TITLE");
                dialog = createBroadcastTitleDialog(builder, inflater);
                break;

            case SETTINGS_BROADCAST_PRIVACY_DIALOG:
                GAHelper.trackScreen("DIALOG_PUBLIC_BROADCAST");
                dialog = createBroadcastPrivacyDialog(builder);
                break;

            case SETTINGS_BROADCAST_PROMOTIONAL_DIALOG:
                GAHelper.trackScreen("PROMOTE_TO_SUBSCRIBERS_DIALOG");
                dialog = createBroadcastPromotionalDialog(builder, inflater);
                break;

            case SETTINGS_BROADCAST_TAG_DIALOG:
                GAHelper.trackScreen("DIALOG_SET_TAG");
                dialog = createBroadcastTagDialog(builder, inflater);
                break;

            case SETTINGS_CHANGE_CHANNEL_DIALOG:
                GAHelper.trackScreen("DIALOG_WEB_LOGIN_DIALOG");
                dialog = createChangeChannelDialog(builder, inflater);
                break;

            case SETTINGS_LICENSE_DIALOG:
                GAHelper.trackScreen("DIALOG_VIEW_LICENSE");
                dialog = createLicenseDialog(builder, inflater);
                break;

            // An unknown ID leaves dialog null. It is returned as is, and the fullscreen step
            // below is skipped.
            default:
                break;
        }

        // Show the dialog window in fullscreen
        if (dialog != null) {
            // FLAG_FULLSCREEN on the dialog window hides the status bar while the dialog is shown.
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    /**
     * Handles a dialog that finishes the activity when confirmed.
     *  @param msgResId Message ID
     * @param builder Builder object to store the settings of the dialog
     */
    private Dialog createDefaultFinishAppDialog(final int msgResId, AlertDialog.Builder builder) {
        builder.setMessage(msgResId);
        // OK finishes the host activity. If the fragment is detached there is no activity, and the
        // click only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Activity activity = AlertDialogFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        // setCancelable(false) on the fragment stops the back key and outside touches from closing
        // the dialog, so a button is the only exit. Later builders use the same call for the same
        // effect.
        setCancelable(false);
        return builder.create();
    }

    /**
     * Handle Default notification dialog only ok button.
     *
     * @param msgResId Message ID
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createDefaultNotificationDialog(int msgResId, AlertDialog.Builder builder) {
        builder.setMessage(msgResId);
        // The neutral OK goes through mCancelListener, so it cancels rather than dismisses, and
        // onCancel runs.
        builder.setNeutralButton(android.R.string.ok, mCancelListener);
        return builder.create();
    }

    /**
     * Handles demo notification dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createDemoModeDialog(AlertDialog.Builder builder) {
        builder.setMessage(R.string.DIALOG_MSG_DEMO_LOGIN_TXT);
        builder.setNeutralButton(R.string.DIALOG_BUTTON_LOGIN_TXT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Posts ExitDemoModeResult for the host before cancelling. The No button only
                // cancels, so the host hears nothing in that case.
                EventBus.getDefault().post(new ExitDemoModeResult());
                dialog.cancel();
            }
        });
        //No button (same as cancel)
        builder.setNegativeButton(R.string.DIALOG_BUTTON_NO_TXT, mCancelListener);
        return builder.create();
    }

    /**
     * Handles No network connection dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createNoNetworkConnectionDialog(AlertDialog.Builder builder) {
        builder.setMessage(R.string.DIALOG_NETWORK_SETTINGS_MESSAGE);

        //OK
        builder.setNeutralButton(R.string.DIALOG_BUTTON_YES_TXT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens the system Settings screen. The dialog then cancels, and no event is
                // posted for this choice.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
                dialog.cancel();
            }
        });
        //cancel
        builder.setNegativeButton(R.string.DIALOG_BUTTON_NO_TXT,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The host learns of the refusal only through this event, because the
                        // dialog cannot be closed any other way.
                        EventBus.getDefault().post(new NoNetworkConnectionNegativeResult());
                        dialog.cancel();
                    }
                });

        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles dialog of the Google play
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createGooglePlayServicesDialog(AlertDialog.Builder builder) {
        Resources res = getResources();
        // The message resource is a format string filled with the application name.
        builder.setMessage(res.getString(R.string.DIALOG_UPDATE_GOOGLE_PLAY_SERVICES_TXT,
                res.getString(R.string.APPLICATION_NAME_TXT)));
        builder.setPositiveButton(R.string.DIALOG_UPDATE_GOOGLE_PLAY_SERVICES_BUTTON,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Opens the store listing for the com.google.android.gms package only
                            // when some activity resolves the market URI, so a missing store never
                            // raises ActivityNotFoundException. Any exception on this path is
                            // logged, and the dialog still cancels.
                            Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            Log.get().e(e);
                        }

                        dialog.cancel();

                    }
                });
        // Not cancelable: the update button is the only way to close it, and it closes whether or
        // not the store opened.
        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles closing down dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createClosingDownDialog(AlertDialog.Builder builder,final boolean shouldExit) {
        Resources res = getResources();

        // Joins three string resources with HTML line breaks, leaving a blank line between them.
        // Html.fromHtml turns the markup into styled spans, and onStart later makes any links
        // clickable.
        String html = new StringBuilder(res.getString(R.string.DIALOG_MSG_APP_CLOSING_DOWN)).
                append("<br><br>").
                append(res.getString(R.string.DIALOG_MSG_APP_YOUTUBE_SUPPORT)).
                append("<br><br>").
                append(res.getString(R.string.DIALOG_MSG_APP_CLOSING_DOWN_FOOTER)).
                toString();

        Spanned text = Html.fromHtml(html);

        builder.setMessage(text);
        builder.setTitle(R.string.DIALOG_TITLE_INFORMATION);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With shouldExit true, the process ends with exit status 1 instead of just
                // closing the activity. Otherwise dismissAllowingStateLoss closes the dialog even
                // if the activity state has already been saved.
                if(shouldExit) {
                    System.exit(1);
                } else {
                    dismissAllowingStateLoss();
                }
            }
        });
        setCancelable(false);
        return builder.create();
    }

    /**
     * Create a message string listing the the permissions to be granted
     * @return message string
     */
    private String getPermissionDescription() {
        Resources res = getResources();
        StringBuilder msgBuilder = new StringBuilder();
        PackageManager pkgManager = ApplicationLive.getContext().getPackageManager();

        msgBuilder.append("\n");
        // Requires a PARAM1_TAG string list, because a missing one makes the loop throw
        // NullPointerException. Permission names other than the five handled below add nothing.
        ArrayList<String> permissionList = getArguments().getStringArrayList(PARAM1_TAG);

        for(String permission: permissionList){
            try {
                // Each recognised permission appends a newline, its system permission-group label,
                // a newline plus four spaces, and an explanation resource. Example: [CAMERA,
                // RECORD_AUDIO] gives a leading newline, then the camera group label with its
                // indented text, then the microphone group label with its indented text.
                if (Manifest.permission.CAMERA.equals(permission)) {
                    msgBuilder.append("\n");
                    PermissionGroupInfo groupInfo = pkgManager.getPermissionGroupInfo(
                            Manifest.permission_group.CAMERA, PackageManager.GET_META_DATA);
                    msgBuilder.append(groupInfo.loadLabel(pkgManager));
                    msgBuilder.append("\n    ");
                    msgBuilder.append(res.getString(R.string.DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_CAMERA_TXT));
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    msgBuilder.append("\n");
                    PermissionGroupInfo groupInfo = pkgManager.getPermissionGroupInfo(
                            Manifest.permission_group.MICROPHONE, PackageManager.GET_META_DATA);
                    msgBuilder.append(groupInfo.loadLabel(pkgManager));
                    msgBuilder.append("\n    ");
                    msgBuilder.append(res.getString(R.string.DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_MICROPHONE_TXT));
                } else if (Manifest.permission.SEND_SMS.equals(permission)) {
                    msgBuilder.append("\n");
                    PermissionGroupInfo groupInfo = pkgManager.getPermissionGroupInfo(
                            Manifest.permission_group.SMS, PackageManager.GET_META_DATA);
                    msgBuilder.append(groupInfo.loadLabel(pkgManager));
                    msgBuilder.append("\n    ");
                    msgBuilder.append(res.getString(R.string.DIALOG_MSG_APP_REMINDER_MISSING_PERMISSION_SMS_TXT));
                } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                    msgBuilder.append("\n");
                    PermissionGroupInfo groupInfo = pkgManager.getPermissionGroupInfo(
                            Manifest.permission_group.CONTACTS, PackageManager.GET_META_DATA);
                    msgBuilder.append(groupInfo.loadLabel(pkgManager));
                    msgBuilder.append("\n    ");
                    msgBuilder.append(res.getString(R.string.DIALOG_MSG_APP_REMINDER_MISSING_PERMISSION_CONTACT_TXT));
                } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                    msgBuilder.append("\n");
                    PermissionGroupInfo groupInfo = pkgManager.getPermissionGroupInfo(
                            Manifest.permission_group.STORAGE, PackageManager.GET_META_DATA);
                    msgBuilder.append(groupInfo.loadLabel(pkgManager));
                    msgBuilder.append("\n    ");
                    msgBuilder.append(res.getString(R.string.DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_STORAGE_TXT));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.get().e(e);
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Handles the permission error dialog.
     * @param builder Builder for the dialog
     * @return Dialog object
     */
    private Dialog createPermissionEssentialErrorDialog(AlertDialog.Builder builder, boolean isInitial) {
        Resources res = getResources();
        int title;
        if(isInitial) {
            title = R.string.DIALOG_TITLE_APP_FIRST_PERMISSION_TXT;
        }
        else {
            title = R.string.DIALOG_FEATURE_PERMISSION_TITLE_TXT;
        }

        // The title resource takes the application name. The message takes the name and the
        // permission list built by getPermissionDescription.
        builder.setTitle(res.getString(title,
                res.getString(R.string.APPLICATION_NAME_TXT)));

        // Message 1 - main
        builder.setMessage(res.getString(R.string.DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_CREATE_BROADCAST_TXT,
                res.getString(R.string.APPLICATION_NAME_TXT),getPermissionDescription()));

        // The initial variant has a single OK button that posts ShowEssentialPermissionEvent.
        // Because the fragment is not cancelable, the user cannot leave without producing that
        // event.
        if(isInitial) {
            //ok
            builder.setPositiveButton(R.string.DIALOG_BUTTON_OK_TXT, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EventBus.getDefault().post(new ShowEssentialPermissionEvent());
                }
            });

        } else {
            //Continue
            builder.setPositiveButton(R.string.DIALOG_BUTTON_CONTINUE_TXT, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens this app's details page in system settings, cancels the dialog and
                    // then finishes the host activity.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + ApplicationLive.getContext().getPackageName());
                    intent.setData(uri);

                    startActivity(intent);
                    dialog.cancel();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            //cancel
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining also finishes the host activity, so both buttons of this variant
                    // end it.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }

        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles the permission error dialog.
     * @param builder Builder for the dialog
     * @return Dialog object
     */
    private Dialog createPermissionErrorDialog(AlertDialog.Builder builder) {
        Resources res = getResources();
        builder.setTitle(res.getString(R.string.DIALOG_FEATURE_PERMISSION_TITLE_TXT,
                res.getString(R.string.APPLICATION_NAME_TXT)));

        // Message 1 - main
        builder.setMessage(res.getString(R.string.DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_CREATE_BROADCAST_TXT,
                res.getString(R.string.APPLICATION_NAME_TXT),getPermissionDescription()));

        //Continue
        builder.setPositiveButton(R.string.DIALOG_BUTTON_CONTINUE_TXT, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:"+ApplicationLive.getContext().getPackageName());
                intent.setData(uri);

                startActivity(intent);

                dialog.cancel();

            }
        });

        //cancel
        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        return builder.create();
    }

    /**
     * Handles live feature disabled dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createLiveFeatureDisabledDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.DIALOG_YOUTUBE_PERMISSION_TITLE);
        builder.setMessage(R.string.YOUTUBE_INSUFFICIENT_LIVE_PERMISSION_MESSAGE);

        //agree
        builder.setPositiveButton(R.string.DIALOG_BUTTON_OK_TXT,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Posts EnableLiveFeatureResult with mIsUpdate true, whereas cancelling
                        // the enable-live dialog posts the same class with false.
                        EnableLiveFeatureResult result = new EnableLiveFeatureResult();
                        result.mIsUpdate = true;
                        EventBus.getDefault().post(result);
                        dialog.cancel();

                    }
                });

        //cancel
        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        return builder.create();

    }

    /**
     * Handles enable live feature dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflater object
     * @return Dialog object
     */
    private Dialog createEnableLiveFeatureDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        // Inflates the web layout that the change-channel dialog also uses.
        View view = inflater.inflate(R.layout.dialog_web,
                (ViewGroup) getActivity().findViewById(R.id.dialogWebContainer));

        WebView webView = (WebView) view.findViewById(R.id.dialogWebView);
        // The client's constructor starts loading the signup page at once, and the client then
        // watches for the reload redirect.
        webView.setWebViewClient(new EnableLiveFeatureWebClient(webView));

        webView.getSettings().setJavaScriptEnabled(true);

        // setInitialScale takes a percentage, so the page opens at 150 percent zoom.
        webView.setInitialScale(150);
        webView.setScrollContainer(true);
        webView.bringToFront();
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setLongClickable(true);
        // Consumes every long press, so the WebView's default long-press handling, such as text
        // selection, never starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        builder.setView(view);

        return builder.create();
    }

    /**
     * Handles app rate dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createAppRateDialog(AlertDialog.Builder builder) {
        builder.setMessage(R.string.DIALOG_APP_RATE_MESSAGE);
        builder.setPositiveButton(R.string.DIALOG_APP_RATE_BUTTON_RATE,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            Context context = ApplicationLive.getContext();
                            // Builds a store URI from this app's own package name.
                            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            // Only when some activity resolves the URI does it track the event,
                            // store -1 in mAppRateCounter and open the store. Otherwise the click
                            // just cancels.
                            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {

                                GAHelper.trackEvent(
                                        GAHelper.EVENT.UI_RATED_BY_APP,
                                        "rated on Youtube Live app", 1L);

                                YTAppData appData = YTAppData.load();
                                // The Never button writes the same -1, so rating and refusing
                                // leave the counter in the same state.
                                appData.mAppRateCounter = -1;
                                appData.save();

                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            Log.get().e(e);
                        }

                        dialog.cancel();

                    }
                });

        //cancel
        builder.setNegativeButton(R.string.DIALOG_APP_RATE_BUTTON_NOTNOW,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Not now only tracks the choice and leaves the counter as it is.
                        GAHelper.trackEvent(
                                GAHelper.EVENT.UI_RATE_REMIND_LATER,
                                "app rate, remind later", 1L);

                        dialog.cancel();

                    }
                });

        //cancel and never again
        builder.setNeutralButton(R.string.DIALOG_APP_RATE_BUTTON_NEVER,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GAHelper.trackEvent(
                                GAHelper.EVENT.UI_NEVER_RATE_BY_APP,
                                "never rated on Youtube Live app", 1L);

                        YTAppData appData = YTAppData.load();
                        appData.mAppRateCounter = -1;
                        appData.save();

                        dialog.cancel();

                    }
                });

        return builder.create();
    }

    /**
     * Handles temperature note dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflater object
     * @return Dialog object
     */
    private Dialog createTemperatureNoteDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_temperature,
                (ViewGroup) getActivity().findViewById(R.id.dialog_temperature_element));

        // The checkbox goes to the listener, which reads it when OK is clicked.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_temperature_checkbox);
        builder.setView(view);

        //OK
        builder.setPositiveButton(android.R.string.ok, new TemperatureDialogClickListener(checkBox));

        return builder.create();
    }

    /**
     * Broadcast title dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflater object
     * @return Dialog object
     */
    private Dialog createBroadcastTitleDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        // The limit comes from resources. The stored title is cut to it so the initial text obeys
        // the LengthFilter below; with a limit of 5, for example, "Morning" would start as
        // "Morni".
        final int maxLen = getResources().getInteger(R.integer.title_max_len);

        String broadcastTitle = YTBroadcast.load().mTitle;
        if (broadcastTitle.length() > maxLen) {
            broadcastTitle = broadcastTitle.substring(0, maxLen);
        }

        View view = inflater.inflate(R.layout.dialog_edit_text,
                (ViewGroup) getActivity().findViewById(R.id.dialog_edit_text_element));

        EditText editText = (EditText) view.findViewById(R.id.dialog_edit_text);

        editText.setText(broadcastTitle);
        editText.setSelection(broadcastTitle.length());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // LengthFilter stops input beyond maxLen characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});

        builder.setTitle(R.string.DIALOG_TITLE_BROADCAST_TXT);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText editText = (EditText) ((AlertDialog) dialog)
                        .findViewById(R.id.dialog_edit_text);

                closeKeyboard(editText);

                Editable editable = editText.getText();
                // formatInputText trims the text and drops bracket characters, so "  (Live) "
                // becomes "Live".
                String text = AlertDialogFragment.formatInputText(editable.toString());
                if (text.length() > 0) {
                    YTBroadcast broadcast = YTBroadcast.load();
                    // An unchanged title saves nothing and starts no BroadcastClient call, yet the
                    // dialog still cancels.
                    if (!broadcast.mTitle.equals(text)) {
                        broadcast.mTitle = text;
                        // mIsTitleChanged is set with the new title before saving. A
                        // BroadcastClient update then starts, and UpdateSettingResult tells the
                        // host a setting changed.
                        broadcast.mIsTitleChanged = true;
                        broadcast.save();

                        new BroadcastClient().update();

                        EventBus.getDefault().post(new UpdateSettingResult());
                    }

                    dialog.cancel();

                } else {
                    // Empty text only posts EmptyBroadcastTitleResult. The dialog is not cancelled
                    // here, so onCancel does not run for this click.
                    EventBus.getDefault().post(new EmptyBroadcastTitleResult());
                }
            }

        });

        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles broadcast privacy dialog
     *
     * @param builder Builder object of the dialog
     * @return Dialog object
     */
    private Dialog createBroadcastPrivacyDialog(AlertDialog.Builder builder) {
        builder.setMessage(R.string.DIALOG_PUBLIC_PRIVACY_TXT);

        //Agree
        builder.setNeutralButton(R.string.DIALOG_BUTTON_YES_TXT,
                new DialogInterface.OnClickListener() {
                    // User has permitted to broadcast
                    public void onClick(DialogInterface dialog, int whichButton) {
                        YTAppData appData = YTAppData.load();
                        // The consent is saved as mIsPublic true before the BroadcastClient update
                        // starts and UpdateSettingResult is posted.
                        appData.mIsPublic = true;
                        appData.save();

                        new BroadcastClient().update();

                        EventBus.getDefault().post(new UpdateSettingResult());
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(R.string.DIALOG_BUTTON_NO_TXT, mCancelListener);

        return builder.create();
    }

    /**
     * Handles promotional dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflater object
     * @return Dialog object
     */
    private Dialog createBroadcastPromotionalDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_edit_text,
                (ViewGroup) getActivity().findViewById(R.id.dialog_edit_text_element));

        String promoteMessage = YTBroadcast.load().mPromoteText;

        EditText editText = (EditText) view.findViewById(R.id.dialog_edit_text);
        // Multi-line and without a length filter, unlike the title field.
        editText.setSingleLine(false);
        editText.setText(promoteMessage);
        editText.setSelection(promoteMessage.length());

        builder.setTitle(R.string.PROMOTE_BROADCAST_TITLE);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText editText = (EditText) ((AlertDialog) dialog)
                        .findViewById(R.id.dialog_edit_text);

                closeKeyboard(editText);

                Editable editable = editText.getText();
                String text = AlertDialogFragment.formatInputText(editable.toString());
                // Empty text keeps the stored message. A non-empty message is saved even if
                // unchanged, and no BroadcastClient call follows.
                if (text.length() > 0) {
                    YTBroadcast broadcast = YTBroadcast.load();
                    broadcast.mPromoteText = text;
                    broadcast.save();

                    EventBus.getDefault().post(new UpdateSettingResult());
                }

                dialog.cancel();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles Broadcast tag dialog
     *  @param builder Builder object of the dialog
     * @param inflater Layout inflater object
     * @return Dialog object
     */
    private Dialog createBroadcastTagDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        // -1, or a missing key, means add a new tag. A value of 0 or more names the tag to
        // replace.
        final int tagPos = getArguments().getInt(PARAM1_TAG, -1);

        final int maxLen = getResources().getInteger(R.integer.title_max_len);

        // The initial text is cut to the title length limit, but no LengthFilter is set on this
        // field.
        String tempValue = getArguments().getString(PARAM2_TAG, "");
        if(tempValue.length() > maxLen) {
            tempValue = tempValue.substring(0, maxLen);

        }
        final String tagValue = tempValue;

        View view = inflater.inflate(R.layout.dialog_edit_text,
                (ViewGroup) getActivity().findViewById(R.id.dialog_edit_text_element));

        EditText editText = (EditText) view.findViewById(R.id.dialog_edit_text);
        editText.setText(tagValue);
        editText.setSelection(tagValue.length());

        builder.setTitle(R.string.TAG);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EditText editText = (EditText) ((AlertDialog) dialog)
                        .findViewById(R.id.dialog_edit_text);

                closeKeyboard(editText);

                Editable editable = editText.getText();
                String text = AlertDialogFragment.formatInputText(editable.toString());

                if (text.length() > 0) {
                    YTBroadcast broadcast = YTBroadcast.load();

                    // Example with tags [a, b]: position -1 appends, giving [a, b, text], and
                    // position 1 gives [a, text]. Position 5 changes nothing, but
                    // UpdateSettingResult is still posted below.
                    if (tagPos < 0) {
                        broadcast.mTags.add(text);
                        broadcast.save();

                        // Tag changes go through updateVideo, whereas the title and privacy
                        // dialogs call update.
                        new BroadcastClient().updateVideo();
                    } else if (tagPos < broadcast.mTags.size()) {
                        broadcast.mTags.set(tagPos, text);
                        broadcast.save();

                        new BroadcastClient().updateVideo();
                    }

                    EventBus.getDefault().post(new UpdateSettingResult());
                }

                dialog.cancel();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, mCancelListener);

        setCancelable(false);
        return builder.create();
    }

    /**
     * Handles Change channel dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflaterobject
     * @return Dialog object
     */
    private Dialog createChangeChannelDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_web,
                (ViewGroup) getActivity().findViewById(R.id.dialogWebContainer));

        WebView webView = (WebView) view.findViewById(R.id.dialogWebView);
        // Passing this lets the client dismiss the fragment once a code or error shows up in a
        // page title.
        webView.setWebViewClient(new WebLoginWebClient(webView,this));

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setInitialScale(150);
        webView.setScrollContainer(true);
        webView.bringToFront();
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        builder.setView(view);

        return builder.create();
    }

    /**
     * Licence dialog
     *
     * @param builder Builder object of the dialog
     * @param inflater Layout inflaterobject
     * @return Dialog object
     */
    private Dialog createLicenseDialog(AlertDialog.Builder builder,
            LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_license,
                (ViewGroup) getActivity().findViewById(R.id.dialog_license_element));

        TextView txtMsg = (TextView) view.findViewById(R.id.dialog_license_content);
        // The license string is parsed as HTML, and its links become clickable through
        // LinkMovementMethod.
        txtMsg.setText(Html.fromHtml(getResources().getString(R.string.license_text)));
        txtMsg.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setTitle(R.string.DIALOG_BUTTON_VIEW_LICENSE_TXT);
        builder.setView(view);

        builder.setNeutralButton(android.R.string.ok, mCancelListener);

        return builder.create();
    }

    /**
     * Helper method for trimming the text fields in the dialogs
     * @param text - input text
     * @return formatted text
     */
    public static String formatInputText(String text) {
        String result = "";
        // A null input yields the empty string.
        if (text != null) {
            String s = text.trim();

            int nCount = s.length();
            while (nCount > 0) {
                char item = s.charAt(nCount - 1);
                if (item == ' ' || item == '\n'){
                    nCount--;
                } else {
                    break;
                }
            }

            // Whitespace-only input leaves nCount at 0, so result stays empty.
            if (nCount > 0) {
                result = s.substring(0, nCount);
            }

            //Prepare a string builder to contain the formatted input
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < result.length(); i++) {
                char item = result.charAt(i);
                // Removes all eight bracket characters wherever they appear and keeps everything
                // else, including inner spaces. Example: " [Live] (test) " trims to "[Live]
                // (test)" and becomes "Live test".
                if (item != '<' && item != '{' && item != '[' && item != '(' &&
                        item != '>' && item != '}' && item != ']' && item != ')') {
                    builder.append(item);
                }
            }
            // Only brackets and blanks were left: nothing remains once they are dropped.
            result = builder.toString().trim().isEmpty() ? "" : builder.toString();
        }

        return result;
    }

    /**
     * Posted when the user declines to open network settings.
     */
    public static class NoNetworkConnectionNegativeResult {
    }

    /**
     * Posted when the enable-live dialog is cancelled and by the OK button of the
     * live-feature-disabled dialog.
     */
    public static class EnableLiveFeatureResult {
        /**
         * True only when posted by the live-feature-disabled OK button.
         */
        public boolean mIsUpdate = false;

    }

    /**
     * Posted when the title dialog's OK is pressed with text that formats to empty.
     */
    public static class EmptyBroadcastTitleResult {
    }

    /**
     * Posted after the title, privacy, promotional or tag dialog saved a value. The tag dialog
     * also posts it when the position is out of range.
     */
    public static class UpdateSettingResult {
    }

    /**
     * Posted by the OK button of the initial essential-permission dialog.
     */
    public static class ShowEssentialPermissionEvent {
    }

    /**
     * mAuthCode is set only on success. mIsCancelled is true for "access_denied" or a cancelled
     * dialog. Other login errors leave both at their defaults.
     */
    public static class DialogWebLoginResult {
        public boolean mIsCancelled = false;
        public String mAuthCode = null;

    }

    /**
     * Posted by the demo dialog's login button before the dialog cancels.
     */
    public static class ExitDemoModeResult {
    }

}
