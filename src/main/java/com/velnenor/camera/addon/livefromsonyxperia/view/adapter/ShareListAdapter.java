/*
 * Builds the share menu for a broadcast link and starts the chosen sharing app. While the
 * superclass is being constructed, the static scan asks the package manager for activities that
 * accept plain-text sends. It keeps at most one Facebook, one Twitter and one Gmail target, each
 * stored as a pair of package name and activity class name, and always ends the list with a "see
 * all" entry. getView turns each pair into the app's label and icon. onItemClick turns the clicked
 * pair into a send intent carrying text built from the broadcast URL, then sets the account's
 * don't-share flag to false.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GoogleAnalyticsHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.ShareData;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareListAdapter extends MenuListAdapter<String[]> {

    /**
     * Substrings that identify sharing targets: the scan tests them against activity class names,
     * while the click handler tests them against the start of the stored package name.
     */
    private final static String SHARE_COM_GMAIL = "com.google.android.gm";

    private final static String SHARE_COM_FACEBOOK_COMPOSER = "com.facebook.composer";
    private final static String SHARE_COM_FACEBOOK_KATANA = "com.facebook.katana";
    private final static String SHARE_COM_TWITTER = "com.twitter";
    /**
     * Stored in place of a package name for the last row; getView and onItemClick test for it
     * before doing any package lookup.
     */
    private final static String SHARE_SEE_ALL = "FragmentHome.SeeAll";

    /**
     * Held weakly so the adapter does not keep the fragment alive; once the fragment is collected,
     * clicks do nothing.
     */
    private final WeakReference<FragmentHome> mFragment;
    private final String mBroadcastURL;

    /**
     * Constructor. Get the list of applications to be displayed in the share menu.
     *
     * @param broadcastURL     - youtube url of the broadcast.
     * @param fragment - FragmentHome.
     */
    public ShareListAdapter(String broadcastURL, FragmentHome fragment) {
        // getShareMenuItems is static because it has to run inside the super call, before any
        // field is assigned.
        super(ApplicationLive.getContext(), R.layout.menu_list_item_image, getShareMenuItems());
        mBroadcastURL = broadcastURL;
        mFragment = new WeakReference<FragmentHome>(fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as given; only a missing row is inflated.
        if (v == null) {
            LayoutInflater vi
                    = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.menu_list_item_image, null);
        }

        TextView title = (TextView) v.findViewById(R.id.item_title);
        ImageView icon = (ImageView) v.findViewById(R.id.item_icon);

        String[] infoPair = getItem(position);

        if (SHARE_SEE_ALL.equals(infoPair[0])) {
            title.setText(R.string.SHARE_BROADCAST_OPTION_ALL);
            // INVISIBLE hides the icon but keeps its space, so this title lines up with the app
            // rows above it.
            icon.setVisibility(View.INVISIBLE);
        } else {
            try {
                // The label and icon are looked up by package name, which is the first element of
                // the pair.
                PackageManager pm = ApplicationLive.getContext().getPackageManager();
                ApplicationInfo ai
                        = pm.getApplicationInfo(infoPair[0], 0);
                title.setText((pm.getApplicationLabel(ai)).toString());
                icon.clearAnimation();
                icon.destroyDrawingCache();
                icon.setImageDrawable(pm.getApplicationIcon(infoPair[0]));
                icon.setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException e) {
                Log.get().e(e);
            }
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.get().method();

        FragmentHome fragment = mFragment.get();

        // With no URL there is nothing to share, and with no fragment there is no menu to dismiss,
        // so the click is ignored and the account flag stays unchanged.
        if (mBroadcastURL == null || fragment == null) {
            return;
        }

        fragment.dismissMenu();

        // ShareData derives the subject, body and chooser header from the broadcast URL.
        ShareData shareData = new ShareData();
        shareData.update(mBroadcastURL);

        String[] pairValue = getItem(position);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareData.getBody());
        // NEW_TASK is needed because every start below uses the application context, not an
        // activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        GoogleAnalyticsHelper googleAnalyticsHelper = GoogleAnalyticsHelper.getInstance();

        if (SHARE_SEE_ALL.equals(pairValue[0])) {
            googleAnalyticsHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.BROADCAST,
                    GoogleAnalyticsHelper.EVENT_ACTION.SHARE_BROADCAST, "other options", 1L);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());

            Intent chooser = Intent.createChooser(shareIntent, shareData.getHeaderText());
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Checks the inner send intent, not the chooser; if no app accepts plain text, nothing
            // is started.
            if (shareIntent.resolveActivity(ApplicationLive.getContext().getPackageManager())
                    != null) {
                ApplicationLive.getContext().startActivity(chooser);
            }

        } else {
            // Apps matching none of these three prefixes still get the plain send intent with its
            // body, sent straight to their component.
            if (pairValue[0].startsWith(SHARE_COM_FACEBOOK_COMPOSER)
                    || pairValue[0].startsWith(SHARE_COM_FACEBOOK_KATANA)) {

                googleAnalyticsHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.BROADCAST,
                        GoogleAnalyticsHelper.EVENT_ACTION.SHARE_BROADCAST, "facebook", 1L);

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());

            } else if (pairValue[0].startsWith(SHARE_COM_TWITTER)) {

                googleAnalyticsHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.BROADCAST,
                        GoogleAnalyticsHelper.EVENT_ACTION.SHARE_BROADCAST, "twitter", 1L);

            } else if (pairValue[0].startsWith(SHARE_COM_GMAIL)) {

                googleAnalyticsHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.BROADCAST,
                        GoogleAnalyticsHelper.EVENT_ACTION.SHARE_BROADCAST, "gmail", 1L);

                // Setting data clears the text/plain type set earlier, so this intent is matched
                // by the mailto scheme; the subject and body are put on it here.
                shareIntent.setAction(Intent.ACTION_SENDTO);
                shareIntent.setData(Uri.parse("mailto:"));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareData.getBody());
            }

            // Makes the intent explicit: the package and activity class found during the scan.
            shareIntent.setClassName(pairValue[0], pairValue[1]);
            ApplicationLive.getContext().startActivity(shareIntent);
        }

        // Runs after either branch, including when the chooser was not started because nothing
        // resolved.
        ApplicationLive.getAccountModel().setDontShareBroadcast(false);
    }

    /**
     * Get the list of available apps to be share the broadcast view link.
     *
     * @return List<String[]>
     */
    private static List<String[]> getShareMenuItems() {
        Log.get().method();

        List<String[]> itemList = new ArrayList<String[]>();
        String[] facebook = null;
        String[] tweeter = null;
        String[] gMail = null;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        PackageManager pm = ApplicationLive.getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        // Within each category only the last matching activity survives, because a later match
        // overwrites an earlier one.
        for (ResolveInfo app : activityList) {
            // Matching is done on the activity class name, not on the package.
            String activityName = app.activityInfo.name;

            if (activityName.contains(SHARE_COM_FACEBOOK_KATANA)
                    || activityName.contains(SHARE_COM_FACEBOOK_COMPOSER)) {
                facebook = new String[] {app.activityInfo.packageName, app.activityInfo.name};
            } else if (activityName.contains(SHARE_COM_TWITTER)) {
                tweeter = new String[] {app.activityInfo.packageName, app.activityInfo.name};
            } else if (activityName.contains(SHARE_COM_GMAIL)) {
                gMail = new String[] {app.activityInfo.packageName, app.activityInfo.name};
            }
        }

        // The order is fixed: Facebook, then Twitter, then Gmail, each only if the scan found it.
        if (facebook != null) {
            itemList.add(facebook);
        }

        if (tweeter != null) {
            itemList.add(tweeter);
        }

        if (gMail != null) {
            itemList.add(gMail);
        }

        // "See all"
        itemList.add(new String[] {SHARE_SEE_ALL, null});

        // Always one to four items, since the see-all pair is appended even when no matching app
        // is installed.
        return itemList;
    }

}
