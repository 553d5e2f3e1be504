/*
 * Shows the login screen (a login button, an offline button and a terms text with links) and
 * reacts to login and thermal events from the EventBus. A login tap is accepted only while the
 * fragment is resumed. It detaches the button's listener, asks ActivityMain to log in and shows a
 * blocking progress dialog. A later GoogleLoginResult event restores the listener, shows an error
 * dialog on failure and closes the progress dialog. The offline button saves the user in demo mode
 * and goes home.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.receiver.ThermalAlertReceiver;

import de.greenrobot.event.EventBus;

public class FragmentLogin extends Fragment implements View.OnClickListener {
    /**
     * Non-null only while a login is pending; set in onClick and cleared by dismissProgressDialog.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * True only between onResume and onPause; onClick ignores taps at other times.
     */
    private boolean mHasFocus = false;

    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Last alert shown by createDialog, kept so that a newer alert or onPause can dismiss it.
     */
    private AlertDialogFragment mDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.get().method();
        // This root only supplies layout params for inflation; attachToRoot is false, so the view
        // is not added to it.
        ViewGroup root = new LinearLayout(ApplicationLive.getContext());
        View view = inflater.inflate(R.layout.fragment_login, root, false);

        view.findViewById(R.id.button_login).setOnClickListener(this);
        view.findViewById(R.id.button_offline).setOnClickListener(this);

        TextView disclaimerText = (TextView) view.findViewById(R.id.login_text_disclaimer);
        disclaimerText.setText(Html.fromHtml(getResources().getString(R.string.LOGIN_TERMS_MESSAGE_TXT)));
        // LinkMovementMethod makes the links in the HTML terms text respond to taps.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onStart() {
        Log.get().method();
        super.onStart();
        GAHelper.trackScreen("LoginMainScreen");
        // Registered from onStart to onStop, so events posted while the fragment is stopped do not
        // reach it.
        mEventBus.register(this);
    }

    @Override
    public void onResume() {
        Log.get().method();
        super.onResume();
        View view = getView();
        // Re-attaches the login listener, which onClick removes while a login is pending, so the
        // button works again after the user leaves and returns.
        view.findViewById(R.id.button_login).setOnClickListener(this);
        ((ActivityMain) getActivity()).setModeButtonVisible(false);
        mHasFocus = true;
    }

    @Override
    public void onPause() {
        Log.get().method();
        mHasFocus = false;
        dismissDialog();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.get().method();
        mEventBus.unregister(this);
        dismissProgressDialog();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        Log.get().method();
        if (mHasFocus) {
            switch (v.getId()) {
            case R.id.button_login:
                GAHelper.trackEvent(GAHelper.EVENT.UI_BUTTON_PRESS, "button_login", 1);

                if(ApplicationLive.isNetworkConnected()) {
                    // Removing the listener blocks a second login tap until the GoogleLoginResult
                    // handler or onResume sets it back.
                    v.setOnClickListener(null);
                    ((ActivityMain) getActivity()).login();
                    // The dialog is indeterminate and not cancelable, so it stays until the login
                    // result or onStop dismisses it.
                    mProgressDialog = ProgressDialog.show(getActivity(), null,
                            getText(R.string.PROGRESS_DIALOG_LOADING_TXT), true, false);
                    mProgressDialog.show();
                } else {
                    createDialog(AlertDialogFragment.ERROR_NO_NETWORK_CONNECTION_DIALOG);
                }
                break;
            case R.id.button_offline:
                // Demo mode is persisted on the user before moving to the home screen.
                YTUser user = YTUser.load();
                user.mIsDemoMode = true;
                user.save();

                ((ActivityMain) getActivity()).gotoHome();
            }
        }
    }

    private void createDialog(int id) {
        Log.get().method();
        // Only one alert is kept: any earlier one is dismissed before the new one is built.
        dismissDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(AlertDialogFragment.ID_TAG, id);
        mDialog = AlertDialogFragment.newInstance(arguments);
        // The dialog is shown only when newInstance returns one for this id.
        if (mDialog != null) {
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        Log.get().method();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Handles the outcome of the login started in onClick. It restores the button listener through
     * the activity's view and, on failure, shows the old Play Services dialog or the server error
     * dialog. It dismisses the progress dialog whether or not the login failed.
     */
    public void onEventMainThread(GoogleLoginResult result) {
        getActivity().findViewById(R.id.button_login).setOnClickListener(this);

        if (result.mFailed) {
            if (result.mIsOldVersion) {
                createDialog(AlertDialogFragment.ERROR_OLD_GOOGLE_PLAY_SERVICES_DIALOG);
                GAHelper.trackEvent(GAHelper.EVENT.UI_LOGIN_FAILED, "Update Google Play Services", 1);
            } else {
                createDialog(AlertDialogFragment.ERROR_SERVER_CONNECTION_DIALOG);
                GAHelper.trackEvent(GAHelper.EVENT.UI_LOGIN_FAILED, "Google+ error", 1);
            }
        }
        dismissProgressDialog();
    }

    /**
     * Thermal warnings are shown as alert dialogs only while the fragment is registered, from
     * onStart to onStop.
     */
    public void onEventMainThread(ThermalAlertReceiver.ThermalCriticalResult result) {
        createDialog(AlertDialogFragment.ERROR_THERMAL_CRITICAL_DIALOG);
    }

    public void onEventMainThread(ThermalAlertReceiver.ThermalCriticalStartResult result) {
        createDialog(AlertDialogFragment.ERROR_THERMAL_CRITICAL_START_DIALOG);
    }

    /**
     * mFailed starts as true, so a result posted without setting it counts as a failed login.
     */
    public static class GoogleLoginResult {
        public boolean mFailed = true;
        public boolean mIsOldVersion = false;
    }
}
