/*
 * Drives the settings menu: a fixed list of eight entries, each drawn with a title and a subtitle
 * taken from the broadcast, the stream, the account or the stored reminders, and each tap handed
 * to the home fragment. The row order comes from getSettingsMenuItems, which the constructor
 * passes to the base class before any field is set. getView rebuilds every subtitle on each call,
 * so reminder counts follow the notification model whenever rows are redrawn. Broadcast,
 * resolution, privacy and reminder taps act only while the fragment reports its feature enabled;
 * the fragment is held weakly and taps do nothing once it is gone.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsListAdapter extends MenuListAdapter<SettingsListAdapter.SETTINGS_MENU> {

    /**
     * The declaration order here does not set the row order; getSettingsMenuItems does.
     */
    public enum SETTINGS_MENU {
        BROADCAST,
        RESOLUTION,
        PRIVACY,
        REMINDER,
        TERMS_CONDITIONS,
        LICENSE,
        LOGOUT,
        SWITCH_CHANNEL,
    }

    private final YTBroadcast mBroadcast;
    private final YTLiveStream mStream;
    /**
     * Weak so the adapter does not keep the fragment from being collected; onItemClick checks
     * get() for null.
     */
    private final WeakReference<FragmentHome> mFragment;

    public SettingsListAdapter(final YTBroadcast broadcast, final YTLiveStream stream,
            final FragmentHome fragment) {
        super(ApplicationLive.getContext(), R.layout.menu_list_item_image, getSettingsMenuItems());
        mBroadcast = broadcast;
        mStream = stream;
        mFragment = new WeakReference<FragmentHome>(fragment);
    }

    @Override
    public View getView(final int position, final View itemView, final ViewGroup parent) {
        View view = itemView;
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.menu_list_item_text, null);
        }

        final TextView title = (TextView)view.findViewById(R.id.item_title);
        final TextView subtitle = (TextView)view.findViewById(R.id.item_subtitle);

        final SETTINGS_MENU item = getItem(position);
        switch (item) {
            case BROADCAST:
                title.setText(R.string.BROADCAST_TITLE);
                subtitle.setText(mBroadcast.mTitle);
                break;

            case RESOLUTION:
                title.setText(R.string.RESOLUTION);
                // Example: a format F and a minimum bitrate of 2500500 show as "F 2500Kbps";
                // integer division drops the remainder below 1000.
                subtitle.setText(mStream.getFormat() + " " + (mStream.getMinVideoBitrate() / 1000) + "Kbps");
                break;

            case PRIVACY:
                title.setText(R.string.PRIVACY);

                // Any broadcast that is not public shows the PRIVATE string.
                final int resId = mBroadcast.isPublic() ? R.string.PRIVACY_PUBLIC : R.string.PRIVATE;

                subtitle.setText(resId);
                break;

            case REMINDER:
                // Both reminder lists are fetched from the notification model each time this row
                // is drawn.
                final List<BroadcastReminder> smsList = ApplicationLive.getNotificationModel()
                        .querySMSNotifications();
                final List<BroadcastReminder> emailList = ApplicationLive.getNotificationModel()
                        .queryEmailNotifications();

                // With web login only SMS reminders are counted, matching the add row that offers
                // only SMS in that mode; Locale.US keeps the digits Western whatever the device
                // locale.
                if (ApplicationLive.getAccountModel().isUsingWebLogin()) {
                    if (smsList.size() > 0) {
                        String message = ApplicationLive.getContext().getString(R.string.REMINDER_MESSAGE);
                        final String reminderDesc = String.format(Locale.US, "%d %s",
                                smsList.size(), message);
                        title.setText(R.string.EDIT_REMINDER);
                        subtitle.setText(reminderDesc);
                    } else {
                        title.setText(R.string.SET_REMINDER);
                        subtitle.setText(R.string.SET_REMINDER_DESC);
                    }
                } else {
                    if (smsList.size() > 0 || emailList.size() > 0) {
                        String message = ApplicationLive.getContext().getString(R.string.REMINDER_MESSAGE);
                        String email = ApplicationLive.getContext().getString(R.string.REMINDER_EMAIL);
                        // Example: 2 SMS and 0 email reminders give "2 " plus the message label,
                        // then " / 0 " plus the email label; one nonzero count is enough for this
                        // branch.
                        final String reminderDesc = String.format(Locale.US, "%d %s / %d %s",
                                smsList.size(), message, emailList.size(), email);
                        title.setText(R.string.EDIT_REMINDER);
                        subtitle.setText(reminderDesc);
                    } else {
                        title.setText(R.string.SET_REMINDER);
                        subtitle.setText(R.string.SET_REMINDER_DESC);
                    }
                }
                break;

            case SWITCH_CHANNEL:
                title.setText(R.string.SWITCH_CHANNEL);
                subtitle.setText(R.string.SWITCH_CHANNEL_DESC);
                break;

            case LOGOUT:
                title.setText(R.string.SIGN_OUT);
                subtitle.setText(ApplicationLive.getAccountModel().getUserAccountName());
                break;

            case TERMS_CONDITIONS:
                title.setText(R.string.DIALOG_TITLE_DISCLAIMER_TXT);
                // A null subtitle clears text a recycled row may still hold from another entry.
                subtitle.setText(null);
                break;

            case LICENSE:
                title.setText(R.string.DIALOG_BUTTON_VIEW_LICENSE_TXT);
                subtitle.setText(null);
                break;

            default:
                break;
        }

        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Log.get().method();
        final FragmentHome fragment = mFragment.get();
        if (fragment != null) {
            fragment.dismissMenu();

            final Bundle args = new Bundle();

            switch (getItem(position)) {
                case BROADCAST:
                    // Each of the first four entries does nothing unless isFeatureEnabled returns
                    // true.
                    if (fragment.isFeatureEnabled()) {
                        // The current title is passed as the dialog's first parameter.
                        args.putString("AlertDialogFragment_PARAM1_TAG", mBroadcast.mTitle);
                        fragment.createDialog(6, 12, args);
                    }
                    break;

                case RESOLUTION:
                    if (fragment.isFeatureEnabled()) {
                        fragment.initializeVideoMenu();
                    }
                    break;

                case PRIVACY:
                    if (fragment.isFeatureEnabled()) {
                        // The privacy dialog receives the current public state as its first
                        // parameter.
                        args.putBoolean("AlertDialogFragment_PARAM1_TAG", mBroadcast.isPublic());
                        fragment.createDialog(9, 11, args);
                    }
                    break;

                case REMINDER:
                    if (fragment.isFeatureEnabled()) {
                        fragment.initializeReminderMenu();
                    }
                    break;

                // From here down no entry is gated by isFeatureEnabled; this one only checks that
                // the monkey test tool is not driving the UI.
                case SWITCH_CHANNEL:
                    if (!ActivityManager.isUserAMonkey()) {
                        // This will ensure that we will show the multi account
                        // login.
                        ApplicationLive.getAccountModel().setIsUsingWebLogin(true);
                        ((ActivityMain)fragment.getActivity()).login();
                        // The loading dialog is shown once login() has been started.
                        fragment.showProgressDialog(fragment.getResources().getString(
                                R.string.PROGRESS_DIALOG_LOADING_TXT), true);
                    }
                    break;
                // The hosting activity must be an ActivityMain, or this cast and the one for
                // SWITCH_CHANNEL throw ClassCastException.
                case LOGOUT:
                    ((ActivityMain)fragment.getActivity()).logout();
                    break;

                case TERMS_CONDITIONS:
                    fragment.createDialog(2, 0);
                    break;

                case LICENSE:
                    fragment.createDialog(7, 0);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Static because it runs inside the super(...) call, before the instance fields exist; the
     * order added here is the order the rows appear in.
     */
    private static List<SETTINGS_MENU> getSettingsMenuItems() {
        Log.get().method();
        final List<SETTINGS_MENU> itemList = new ArrayList<SETTINGS_MENU>();
        itemList.add(SETTINGS_MENU.BROADCAST);
        itemList.add(SETTINGS_MENU.RESOLUTION);
        itemList.add(SETTINGS_MENU.PRIVACY);
        itemList.add(SETTINGS_MENU.REMINDER);
        itemList.add(SETTINGS_MENU.TERMS_CONDITIONS);
        itemList.add(SETTINGS_MENU.LICENSE);
        itemList.add(SETTINGS_MENU.LOGOUT);
        itemList.add(SETTINGS_MENU.SWITCH_CHANNEL);
        return itemList;
    }
}
