/*
 * Builds and shows a focusable popup that lists share targets for the current broadcast's public
 * URL, then launches the target the user picks. The constructor inflates the menu, fills its list
 * from getShareMenuItems through ShareListAdapter and places the popup beside the button.
 * onItemClick builds a plain-text send intent for the chosen target, records the share, clears the
 * stored "never shared" flag and then calls dismiss. The fragment is held only weakly, and it also
 * acts as the popup's touch interceptor and dismiss listener, so dismiss must be called to release
 * both the window and that reference.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAnalytics;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareMenu implements AdapterView.OnItemClickListener {

    /**
     * Package prefixes for the fixed list rows. Entries are matched against activity names when
     * the list is built and against package names when a row is clicked.
     */
    private static final String SHARE_COM_FACEBOOK_COMPOSER = "com.facebook.composer";

    private static final String SHARE_COM_FACEBOOK_KATANA = "com.facebook.katana";

    private static final String SHARE_COM_TWITTER = "com.twitter";

    private static final String SHARE_COM_GMAIL = "com.google.android.gm";

    /**
     * Marker stored in the first slot of the last row. It is not a package, so both the adapter
     * and the click handler test for it before any package lookup.
     */
    private static final String SHARE_SEE_ALL = "FragmentHome.SeeAll";

    /**
     * Held weakly so the open menu does not keep the fragment alive. It is cleared in dismiss.
     */
    private WeakReference<FragmentHome> mFragment;

    private PopupWindow mMainWindow;

    public ShareMenu(View button, FragmentHome fragment) {
        mFragment = new WeakReference<FragmentHome>(fragment);

        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();

        // Inflating against a throwaway LinearLayout parent with attachToRoot false lets the
        // root's XML layout parameters apply without attaching the view anywhere.
        View root = inflater.inflate(R.layout.menu, new LinearLayout(
                ApplicationLive.getContext()), false);
        TextView v = (TextView)root.findViewById(R.id.menu_title);
        v.setText(R.string.SHARE_BROADCAST_OPTION_TITLE);

        List<String[]> items = getShareMenuItems();
        ShareListAdapter adapter = new ShareListAdapter(items);

        ListView listView = (ListView)root.findViewById(R.id.menu_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        Resources res = ApplicationLive.getContext().getResources();

        // The popup is focusable so that its content view can receive the key events handled
        // below.
        mMainWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mMainWindow.setBackgroundDrawable(new BitmapDrawable(res, ""));
        int x = button.getMeasuredWidth();
        // The negative offset lifts the popup up from the anchor's bottom edge. With a 100 px tall
        // button and a 20 px margin, y is -120, so the popup's top sits 20 px above the button's
        // top. Meanwhile x places the popup just to the right of the button.
        int y = ((button.getMeasuredHeight() + res.getDimensionPixelSize(R.dimen.left_icon_margin_bt)) * -1);

        mMainWindow.showAsDropDown(button, x, y);

        // FragmentHome must implement both listener interfaces: it sees touches on the popup and
        // learns when the popup closes.
        mMainWindow.setTouchInterceptor(fragment);
        mMainWindow.setOnDismissListener(fragment);

        mMainWindow.getContentView().setFocusableInTouchMode(true);
        mMainWindow.getContentView().setOnKeyListener(
                new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        Log.get().method();
                        // Returning true consumes the camera and volume keys while the menu has
                        // focus. All other keys fall through to default handling.
                        return (keyCode == KeyEvent.KEYCODE_CAMERA) ||
                                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                                (keyCode == KeyEvent.KEYCODE_VOLUME_UP);

                    }
                });
    }

    /**
     * This can be called more than once: after the first call the null check skips the window, and
     * clearing an already empty weak reference has no effect.
     */
    public void dismiss() {
        Log.get().method();
        if (mMainWindow != null) {
            mMainWindow.dismiss();
        }
        mMainWindow = null;
        mFragment.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.get().method();

        // Without a live fragment or a public URL there is nothing to share, so the menu stays
        // open and nothing is tracked.
        FragmentHome fragment = mFragment.get();
        String url = YTBroadcast.load().getPublicURL();
        if (fragment == null || url == null) {
            return;
        }

        Resources res = ApplicationLive.getContext().getResources();

        ShareListAdapter adapter = (ShareListAdapter)parent.getAdapter();
        // Each item is {packageName, activityName}, or {SHARE_SEE_ALL, null} for the chooser row.
        String[] item = adapter.getItem(position);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                res.getString(R.string.SHARE_MESSAGE_BODY_TEXT, "\n" + url));
        // Activities are started from the application context, which needs the new-task flag.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The chooser row wraps the send intent so the user can pick any app that handles plain
        // text. The chooser is started only if at least one activity resolves the send intent.
        if (SHARE_SEE_ALL.equals(item[0])) {
            GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_SHARE, "other options", 1L);
            share.putExtra(Intent.EXTRA_SUBJECT,
                    res.getString(R.string.SHARE_MESSAGE_SUBJECT_TXT));

            Intent intent = Intent.createChooser(share,
                    res.getString(R.string.SHARE_BROADCAST_OPTION_ALL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (share.resolveActivity(ApplicationLive.getContext().getPackageManager()) != null) {
                ApplicationLive.getContext().startActivity(intent);
            }
        } else {
            // Targets are classified by package-name prefix only to choose the analytics label and
            // the extra fields. Any other package still gets the plain send intent.
            if (item[0].startsWith(SHARE_COM_FACEBOOK_COMPOSER)
                    || item[0].startsWith(SHARE_COM_FACEBOOK_KATANA)) {
                GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_SHARE, "facebook", 1L);
                share.putExtra(Intent.EXTRA_SUBJECT,
                        res.getString(R.string.SHARE_MESSAGE_SUBJECT_TXT));
            } else if (item[0].startsWith(SHARE_COM_TWITTER)) {
                GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_SHARE, "twitter", 1L);
            } else if (item[0].startsWith(SHARE_COM_GMAIL)) {
                GAHelper.trackEvent(GAHelper.EVENT.BROADCAST_SHARE, "gmail", 1L);
                // For the mail app the intent becomes SENDTO with a mailto: URI, and the subject
                // and body are set again on it.
                share.setAction(Intent.ACTION_SENDTO);
                share.setData(Uri.parse("mailto:"));
                share.putExtra(Intent.EXTRA_SUBJECT,
                        res.getString(R.string.SHARE_MESSAGE_SUBJECT_TXT));
                share.putExtra(Intent.EXTRA_TEXT,
                        res.getString(R.string.SHARE_MESSAGE_BODY_TEXT, "\n" + url));
            }
            // Pinning the exact component sends the intent straight to the listed activity,
            // without a chooser.
            share.setClassName(item[0], item[1]);
            ApplicationLive.getContext().startActivity(share);
        }

        // The stored flag is written only when it actually changes, so repeat shares cause no
        // extra save.
        YTAnalytics analytics = YTAnalytics.load();
        if (analytics.mNeverShare) {
            analytics.mNeverShare = false;
            analytics.save();
        }

        dismiss();
    }

    /**
     * Creates a list with the applications and actions supported by the share
     * media action.
     */
    private List<String[]> getShareMenuItems() {
        Log.get().method();

        // Keeps at most one row for each of the three known targets, with later matches replacing
        // earlier ones. Rows come out in the fixed order Facebook, Twitter, Gmail, and the chooser
        // row is always added last. The list is therefore never empty, even when no known app is
        // installed.
        List<String[]> itemList = new ArrayList<String[]>();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        PackageManager packageManager = ApplicationLive.getContext().getPackageManager();
        List<ResolveInfo> activityList = packageManager
                .queryIntentActivities(share, 0);

        String[] facebook = null;
        String[] tweeter = null;
        String[] gmail = null;
        String intentName;

        for (ResolveInfo app : activityList) {
            intentName = app.activityInfo.name;
            // Matching uses contains on the activity class name, but the stored first slot is the
            // package name, which is later used for the label, the icon and the launch.
            if (intentName.contains(SHARE_COM_FACEBOOK_KATANA)
                    || intentName.contains(SHARE_COM_FACEBOOK_COMPOSER)) {
                facebook = new String[] {
                        app.activityInfo.packageName, app.activityInfo.name
                };
            } else if (intentName.contains(SHARE_COM_TWITTER)) {
                tweeter = new String[] {
                        app.activityInfo.packageName, app.activityInfo.name
                };
            } else if (intentName.contains(SHARE_COM_GMAIL)) {
                gmail = new String[] {
                        app.activityInfo.packageName, app.activityInfo.name
                };
            }
        }

        if (facebook != null) {
            itemList.add(facebook);
        }
        if (tweeter != null) {
            itemList.add(tweeter);
        }
        if (gmail != null) {
            itemList.add(gmail);
        }
        itemList.add(new String[] {
                SHARE_SEE_ALL, null
        });

        return itemList;
    }

    /**
     * Renders each row's text and icon from the package named in the row's first slot.
     */
    private static class ShareListAdapter extends ArrayAdapter<String[]> {
        public ShareListAdapter(List<String[]> listItem) {
            super(ApplicationLive.getContext(), R.layout.settings_list_item, listItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when the list hands one back, and inflates a new one only
            // when none is available.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.settings_list_item, parent, false);
            }

            TextView textView = (TextView)v.findViewById(R.id.item_title);
            ImageView imageView = (ImageView)v.findViewById(R.id.item_icon);

            String[] item = getItem(position);

            // The chooser row has no package to look up, so it shows a fixed label and hides the
            // icon while keeping its space.
            if (SHARE_SEE_ALL.equals(item[0])) {
                textView.setText(R.string.SHARE_BROADCAST_OPTION_ALL);
                imageView.setVisibility(View.INVISIBLE);
            } else {
                try {
                    PackageManager packageManager = ApplicationLive.getContext()
                            .getPackageManager();

                    ApplicationInfo application = packageManager.getApplicationInfo(
                            item[0],
                            0);

                    textView.setText(packageManager.getApplicationLabel(application).toString());

                    imageView.clearAnimation();
                    imageView.destroyDrawingCache();
                    imageView.setImageDrawable(packageManager.getApplicationIcon(item[0]));
                    imageView.setVisibility(View.VISIBLE);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.get().e(e);
                }
            }

            return v;
        }
    }

}
