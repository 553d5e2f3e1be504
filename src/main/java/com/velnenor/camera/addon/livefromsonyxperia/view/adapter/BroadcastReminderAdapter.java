/*
 * Lists broadcast reminders in the home fragment's menu and turns taps into actions. A reminder
 * with a null type stands for the add row: getView draws it as a title only, a tap starts a new
 * reminder, and a long tap is ignored. Typed rows show an email or SMS title and icon plus their
 * names; a tap opens the matching editor with the reminder id, and a long tap opens a fragment
 * dialog carrying that id. The fragment is held weakly, so the callbacks do nothing, or return
 * false, once it has been collected.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.ShareData;
import com.velnenor.camera.addon.livefromsonyxperia.view.CreateEmailReminderActivity;
import com.velnenor.camera.addon.livefromsonyxperia.view.CreateSmsReminderActivity;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.List;

public class BroadcastReminderAdapter extends MenuListAdapter<BroadcastReminder> implements
        AdapterView.OnItemLongClickListener {

    /**
     * Weak so the adapter does not keep the fragment from being collected; each callback checks
     * get() for null first.
     */
    private final WeakReference<FragmentHome> mFragment;

    public BroadcastReminderAdapter(final List<BroadcastReminder> notifications,
            final FragmentHome fragment) {
        // The base class is given menu_list_item_image, but getView inflates reminder_list_item
        // itself.
        super(ApplicationLive.getContext(), R.layout.menu_list_item_image, notifications);
        mFragment = new WeakReference<FragmentHome>(fragment);
    }

    @Override
    public View getView(final int position, final View itemView, final ViewGroup parent) {
        View view = itemView;
        // Recycled rows are reused as they are, so both branches below set visibility again for
        // rows that last showed the other kind.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.reminder_list_item, parent, false);
        }

        final BroadcastReminder data = getItem(position);

        final ImageView icon = (ImageView)view.findViewById(R.id.item_icon);
        final TextView title = (TextView)view.findViewById(R.id.item_title);
        final TextView subtitle = (TextView)view.findViewById(R.id.item_subtitle);

        if (data.getType() == null) {
            icon.setVisibility(View.INVISIBLE);
            subtitle.setVisibility(View.GONE);
            title.setText(R.string.REMINDER_ADD);
        } else {
            icon.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            // Clears animation and drawing cache left on a recycled icon before the new image is
            // set.
            icon.clearAnimation();
            icon.destroyDrawingCache();

            if ("EMAIL".equals(data.getType())) {
                title.setText(R.string.REMINDER_EMAIL);
                icon.setImageResource(R.drawable.app_icon_email);
            } else if ("SMS".equals(data.getType())) {
                title.setText(R.string.REMINDER_MESSAGE);
                icon.setImageResource(R.drawable.app_icon_messaging);
            }

            // The subtitle is whatever getNames().toString() returns.
            subtitle.setText(data.getNames().toString());
        }

        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Log.get().method();
        final FragmentHome fragment = mFragment.get();
        if (fragment != null) {
            // The menu is closed first, for every kind of row.
            fragment.dismissMenu();

            final BroadcastReminder item = getItem(position);
            if (item.getType() == null) {
                // With web login only SMS is offered: the new SMS screen opens prefilled with the
                // broadcast's public link; otherwise the fragment's dialog 10 is shown.
                if (ApplicationLive.getAccountModel().isUsingWebLogin()) {
                    final ShareData shareData = new ShareData();
                    // ShareData builds message text from the public URL, and getPlainBody returns
                    // it for EXTRA_TEXT.
                    shareData.update(ApplicationLive.getAccountModel().getBroadcast().getPublicURL());
                    final Intent intent = new Intent(fragment.getActivity(), CreateSmsReminderActivity.class);
                    // Add the Link to the Broadcast
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.getPlainBody());
                    fragment.startActivity(intent);
                } else {
                    fragment.createDialog(10, 0);
                }
            } else {
                // Any non-null type other than EMAIL opens the SMS editor.
                Intent intent;
                if ("EMAIL".equals(item.getType())) {
                    intent = new Intent(fragment.getActivity(), CreateEmailReminderActivity.class);
                    // The id is passed as an int, under a key that differs for each editor.
                    intent.putExtra("createEmailReminder_id", (int)item.getId());
                } else {
                    intent = new Intent(fragment.getActivity(), CreateSmsReminderActivity.class);
                    intent.putExtra("createSmsReminder_id", (int)item.getId());
                }
                fragment.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Log.get().method();
        final FragmentHome fragment = mFragment.get();

        // Returning false reports the long press as unhandled when the fragment is gone.
        if (fragment == null) {
            return false;
        } else {
            fragment.dismissMenu();

            final BroadcastReminder item = getItem(position);
            // The add row ignores long presses, but the event still counts as handled.
            if (item.getType() != null) {
                final Bundle args = new Bundle();
                // The reminder id goes under the key the dialog reads as its first parameter.
                args.putLong("AlertDialogFragment_PARAM1_TAG", item.getId());
                fragment.createDialog(14, 7, args);
            }
        }
        return true;
    }

}
