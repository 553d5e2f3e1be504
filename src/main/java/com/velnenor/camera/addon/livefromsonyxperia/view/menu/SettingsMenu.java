/*
 * Drives a cascading popup settings menu pinned beside an anchor view owned by a FragmentHome: a
 * main window whose three tab buttons swap its list between broadcast, configuration and account
 * options, plus second and third windows that open further right for sub-choices. One item enum
 * names every row, and one ArrayAdapter subclass draws each row from saved model objects while
 * onItemClick reacts to it by saving a model, opening a deeper level, starting an activity or
 * posting a small result event on the default EventBus. Rows that stand for records (reminders,
 * history entries, categories, tags) hold no data; their position is mapped back into lists kept
 * in fields, which the option builders fill and the dismiss methods empty, so a level's backing
 * list must be built before its rows are drawn or clicked. Closing a level closes every level
 * below it, and dismiss drops the fragment reference so later clicks do nothing.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.client.BroadcastClient;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTAppData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcastHistory;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCamera;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTCategoryList;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.ActivityMain;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;
import com.velnenor.camera.addon.livefromsonyxperia.view.ReminderActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * View controller of settings menu. The UI elements of the menu (i.e. PopupWindows) are referenced
 * directly in this controller.
 */
public class SettingsMenu implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Package names whose application icons decorate the message and email reminder rows; when the
     * package manager cannot supply an icon, getView falls back to a bundled drawable instead.
     */
    public static final String REMINDER_MSG_PKG = "com.sonyericsson.conversations";
    public static final String REMINDER_EMAIL_PKG = "com.android.email";

    /**
     * Backs the history rows: HISTORY_CREATED at position p shows and acts on entry p, since the
     * history level has no leading row. Replaced on each getHistoryOptions call.
     */
    private List<YTBroadcastHistory> mHistoryList;
    /**
     * Backs the category rows, where CATEGORY_ITEM at position p maps straight to category p;
     * filled by getCategoryOptions and emptied and nulled by dismissSecondLevel.
     */
    private List<YTCategoryList.YTCategory> mCategoryList;
    /**
     * Backs the tag rows, where TAG_ITEM at position p maps to tag p - 1 because TAG_NEW_ITEM
     * takes row 0. Reloaded from the saved broadcast by getTagOptions and nulled by
     * dismissSecondLevel.
     */
    private List<String> mTagsList;
    /**
     * Built once by createResolutionOptions from the camera's supported formats and reused each
     * time the resolution level opens.
     */
    private List<SETTINGS_MENU_ITEM> mResolutionList;
    /**
     * Backs the reminder rows in the same order getReminderOptions lists them (SMS first, then
     * email), so row p maps to element p - 1 behind the REMINDER_NEW row. Stays null when the
     * level shows only create options.
     */
    private List<BroadcastReminder> mReminderList;
    /**
     * Top of the second-level list expressed in the same frame as prevListStartY (the dropdown
     * offset with the anchor offset added back), so createThirdLevel can place its list beside the
     * pressed second-level row.
     */
    private int mSecondLevelPosY;
    /**
     * Row remembered when a record row opens the third level, shared by reminders, history and
     * tags; each stores it with its own offset (reminders keep the raw position, tags subtract
     * one), and the third-level handlers read it back.
     */
    private int mSelectedItemPosition = 0;
    /**
     * Null once dismiss has run; isShowing and openReminder rely on that to know the menu is
     * closed.
     */
    private PopupWindow mMainWindow;
    private PopupWindow mSecondLevelWindow;
    private PopupWindow mThirdLevelWindow;
    /**
     * mMainAdapter feeds the tabbed main list and is refreshed after any change that alters a
     * first-level subtitle; mSecondLevelAdapter is the adapter of the most recent second level and
     * is refilled in place after tag or reminder deletions.
     */
    private SettingsListAdapter mMainAdapter;
    private SettingsListAdapter mSecondLevelAdapter;
    /**
     * Fragment and anchor are held weakly; once either is gone, the level builders do nothing, and
     * once the fragment is gone, onItemClick ignores every click.
     */
    private WeakReference<FragmentHome> mFragment;
    private WeakReference<View> mAnchor;
    private ImageButton mTabBroadcast;
    private ImageButton mTabConfig;
    private ImageButton mTabAccount;

    /**
     * Creates the menu and shows it next to the anchor.
     *
     * @param anchor The view on which to pin the popup window
     * @param parent the View Controller which manages this menu
     */
    public SettingsMenu(View anchor, FragmentHome parent) {
        // Builds the main window around the inflated settings layout and shows it at once. The
        // broadcast tab starts selected with broadcast options in the list. The dropdown offsets
        // put the window to the right of the anchor: x is the anchor width, and y moves up by the
        // anchor height plus the bottom icon margin, so the window's top sits that margin above
        // the anchor's top edge. The popup is focusable and the fragment receives its touches and
        // its dismissal. The resolution list is built after showing, so it exists before any row
        // can be clicked.
        mAnchor = new WeakReference<View>(anchor);
        mFragment = new WeakReference<FragmentHome>(parent);
        LayoutInflater inflater = parent.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.settings,
                new LinearLayout(ApplicationLive.getContext()), false);

        mTabBroadcast = (ImageButton) view.findViewById(R.id.settings_tab1);
        mTabBroadcast.setOnClickListener(this);
        mTabBroadcast.setSelected(true);
        mTabConfig = (ImageButton) view.findViewById(R.id.settings_tab2);
        mTabConfig.setOnClickListener(this);
        mTabAccount = (ImageButton) view.findViewById(R.id.settings_tab3);
        mTabAccount.setOnClickListener(this);

        mMainAdapter = new SettingsListAdapter(getBroadcastOptions());
        ListView listView = (ListView) view.findViewById(R.id.settings_list);
        listView.setAdapter(mMainAdapter);
        listView.setOnItemClickListener(this);
        Resources resources = ApplicationLive.getContext().getResources();

        mMainWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mMainWindow.setBackgroundDrawable(new BitmapDrawable(resources, ""));
        mMainWindow.showAsDropDown(anchor, anchor.getMeasuredWidth(), -(anchor.getMeasuredHeight()
                + resources.getDimensionPixelSize(R.dimen.left_icon_margin_bt)));
        mMainWindow.setTouchInterceptor(parent);
        mMainWindow.setOnDismissListener(parent);
        // The content view must take focus in touch mode, otherwise the key listener set next
        // would not receive key events while the popup is shown.
        mMainWindow.getContentView().setFocusableInTouchMode(true);
        mMainWindow.getContentView().setOnKeyListener(new MyOnKeyListener());
        createResolutionOptions();
    }

    /**
     * Called when a tab of the dropdown menu has been pressed.
     *
     * @param view The view that has been pressed
     */
    @Override
    public void onClick(View view) {
        // Handles the three tab buttons: it deselects all of them, selects the pressed one and
        // refills the main adapter with that tab's options. Clearing first keeps the old tab's
        // rows from staying in the list; a view with none of the three ids leaves the list empty.
        // Open second or third levels are left as they are.
        Log.get().method();
        mTabBroadcast.setSelected(false);
        mTabConfig.setSelected(false);
        mTabAccount.setSelected(false);
        view.setSelected(true);
        mMainAdapter.clear();
        if (view.getId() == R.id.settings_tab1) {
            mMainAdapter.addAll(getBroadcastOptions());
        } else if (view.getId() == R.id.settings_tab2) {
            mMainAdapter.addAll(getConfigOptions());
        } else if (view.getId() == R.id.settings_tab3) {
            mMainAdapter.addAll(getAccountOptions());
        }
    }

    /**
     * Hides the dropdown menu.
     */
    public void dismiss() {
        // Closes every level from the deepest up, then clears the fragment reference so
        // onItemClick and the level builders turn into no-ops for this instance; a new
        // SettingsMenu is needed to show the menu again.
        Log.get().method();
        dismissSecondLevel();
        if (mMainWindow != null) {
            mMainWindow.dismiss();
        }
        mMainWindow = null;
        mFragment.clear();
    }

    /**
     * Hides the second level of the dropdown menu.
     */
    public void dismissSecondLevel() {
        // Closes the third level first, so no deeper window is left floating, then the second
        // window. It empties and nulls the reminder, category and tag lists that backed the second
        // level's rows; the history and resolution lists are kept.
        Log.get().method();
        dismissThirdLevel();
        if (mSecondLevelWindow != null) {
            mSecondLevelWindow.dismiss();
        }
        mSecondLevelWindow = null;

        if (mReminderList != null) {
            mReminderList.clear();
        }
        mReminderList = null;
        if (mCategoryList != null) {
            mCategoryList.clear();
        }
        mCategoryList = null;
        if (mTagsList != null) {
            mTagsList.clear();
        }
        mTagsList = null;
    }

    /**
     * Closes only the third window; the second level and its backing lists stay, so a tag or
     * reminder can still be picked again.
     */
    private void dismissThirdLevel() {
        Log.get().method();
        if (mThirdLevelWindow != null) {

            mThirdLevelWindow.dismiss();
        }
        mThirdLevelWindow = null;
    }

    /**
     * Shows a second level of the dropdown menu.
     *
     * View: The view which has been pressed
     * List:SETTINGS_MENU_ITEM: The secondary options to display to the user
     */
    private void createSecondLevel(View selectedItem, List<SETTINGS_MENU_ITEM> itemList) {
        // Builds a new second-level window for itemList and shows it one app-icon width right of
        // the main window, at the height getListPosY picks from the pressed row's y. The main list
        // starts below the tab row, hence prevListStartY is the tab height plus a 5dp gap. With a
        // null selectedItem the row offset is 0, so the list is aimed at the top of the main list.
        // The placement is stored in mSecondLevelPosY for the third level, and any shown second
        // window is dismissed before being replaced.
        Log.get().method();
        View anchor = mAnchor.get();
        FragmentHome fragment = mFragment.get();
        if (anchor != null && fragment != null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.settings_second_level,
                    new LinearLayout(ApplicationLive.getContext()), false);
            mSecondLevelAdapter = new SettingsListAdapter(itemList);
            ListView listView = (ListView) view.findViewById(R.id.second_level_list);
            listView.setAdapter(mSecondLevelAdapter);
            listView.setOnItemClickListener(this);
            Resources resources = ApplicationLive.getContext().getResources();
            int anchorOffset = anchor.getMeasuredHeight()
                    + resources.getDimensionPixelSize(R.dimen.left_icon_margin_bt);
            int selectedItemPosY = 0;
            if (selectedItem != null) {
                selectedItemPosY = (int) selectedItem.getY();
            }
            int prevListStartY = resources.getDimensionPixelSize(R.dimen.space_5dp)
                    + resources.getDimensionPixelSize(R.dimen.settings_tab_height);
            int posX = anchor.getMeasuredWidth()
                    + resources.getDimensionPixelSize(android.R.dimen.app_icon_size);

            int posY = getListPosY(anchorOffset, prevListStartY, selectedItemPosY, itemList.size());
            mSecondLevelPosY = posY + anchorOffset;
            if (mSecondLevelWindow != null && mSecondLevelWindow.isShowing()) {
                mSecondLevelWindow.dismiss();
            }
            mSecondLevelWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mSecondLevelWindow.setBackgroundDrawable(new BitmapDrawable(resources, ""));
            mSecondLevelWindow.showAsDropDown(anchor, posX, posY);
            mSecondLevelWindow.setTouchInterceptor(fragment);
            mSecondLevelWindow.getContentView().setFocusableInTouchMode(true);
            mSecondLevelWindow.getContentView().setOnKeyListener(new MyOnKeyListener());
        }
    }

    /**
     * Shows a third level of the dropdown menu.
     *
     * View: The view which has been pressed
     * List:SETTINGS_MENU_ITEM: The tertiary options to display to the user
     */
    private void createThirdLevel(View selectedItem, List<SETTINGS_MENU_ITEM> itemList) {
        // Same steps as createSecondLevel but shifted two app-icon widths right and aimed from the
        // second list's stored top, so the third list opens beside the pressed second-level row.
        // Its adapter lives only in the list view, so no field refers to it, and mSecondLevelPosY
        // is left untouched.
        Log.get().method();
        View anchor = mAnchor.get();
        FragmentHome fragment = mFragment.get();
        if (anchor != null && fragment != null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.settings_second_level,
                    new LinearLayout(ApplicationLive.getContext()), false);
            SettingsListAdapter adapter = new SettingsListAdapter(itemList);
            ListView listView = (ListView) view.findViewById(R.id.second_level_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            Resources resources = ApplicationLive.getContext().getResources();
            int selectedItemPosY = 0;
            if (selectedItem != null) {
                selectedItemPosY = (int) selectedItem.getY();
            }

            int anchorOffset = anchor.getMeasuredHeight()
                    + resources.getDimensionPixelSize(R.dimen.left_icon_margin_bt);
            int posX = anchor.getMeasuredWidth()
                    + resources.getDimensionPixelSize(android.R.dimen.app_icon_size) * 2;
            int posY = getListPosY(anchorOffset, mSecondLevelPosY, selectedItemPosY,
                    itemList.size());
            if (mThirdLevelWindow != null && mThirdLevelWindow.isShowing()) {
                mThirdLevelWindow.dismiss();
            }
            mThirdLevelWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mThirdLevelWindow.setBackgroundDrawable(new BitmapDrawable(resources, ""));
            mThirdLevelWindow.showAsDropDown(anchor, posX, posY);
            mThirdLevelWindow.setTouchInterceptor(fragment);
            mThirdLevelWindow.getContentView().setFocusableInTouchMode(true);
            mThirdLevelWindow.getContentView().setOnKeyListener(new MyOnKeyListener());
        }
    }

    /**
     * Calculate optimal location of list with options
     *
     * Integer: anchorOffset The vertical offset of the main anchor button
     * Integer: prevListStartY The start position of the previous list view
     * Integer: selectedItemPosY The position of the item that has been pressed
     * Integer: listSize The size of the list to be added
     */
    private int getListPosY(int anchorOffset, int prevListStartY, int selectedItemPosY,
                            int listSize) {
        // Returns the y offset passed to showAsDropDown, which measures from the anchor's bottom;
        // starting from -anchorOffset puts the list top at the main window's top, and the wanted
        // start is added to that. The wanted start is the previous list's top plus the pressed
        // row's y plus two thirds of a row. Example with 50px rows and 5px gaps: itemHeight 60,
        // three rows give listHeight 190, and prevListStartY 50 with row y 120 gives listPosY 210;
        // on a 1080px screen 210 + 190 fits, so the result is -100 + 210 = 110 for an anchorOffset
        // of 100.
        Log.get().method();
        Resources resources = ApplicationLive.getContext().getResources();
        WindowManager wm = (WindowManager) ApplicationLive.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        int itemHeight = resources.getDimensionPixelSize(R.dimen.list_item_height)
                + resources.getDimensionPixelSize(R.dimen.space_5dp) * 2;
        int listHeight = listSize * itemHeight
                + resources.getDimensionPixelSize(R.dimen.space_5dp) * 2;
        int listPosY = prevListStartY + selectedItemPosY + (itemHeight * 2 / 3);
        int posY = -(anchorOffset);
        // When the list would run past the screen bottom it is pushed up so its bottom meets the
        // screen bottom: on a 300px screen the result above becomes -100 + (300 - 190) = 10. A
        // list taller than the whole screen keeps -anchorOffset and starts level with the main
        // window.
        if (listPosY + listHeight > screenHeight) {
            if (screenHeight > listHeight) {
                posY = posY + (screenHeight - listHeight);
            }
        } else {
            posY = posY + listPosY;
        }
        return posY;
    }

    /**
     * A listener to check when an item in the dropdown menu is pressed.
     *
     * AdapterView<?>: parent The adapter which has calculated this view (i.e the list)
     * View: view The view which has been pressed
     * Interger position: The position of the view in the adapter
     * Long id: The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Single click handler for all three levels, since every list view registers this menu as
        // its listener; the clicked row's enum value, taken from the list's own adapter, picks the
        // action. Nothing happens once the fragment is gone. The user, stream and broadcast are
        // loaded before the switch for the cases that need them, and demo mode turns most
        // broadcast-editing rows into a SettingsDemoResult event instead.
        Log.get().method();
        FragmentHome fragment = mFragment.get();
        if (fragment != null) {
            boolean isDemoMode = YTUser.load().mIsDemoMode;
            YTLiveStream stream = YTLiveStream.load();
            YTBroadcast broadcast = YTBroadcast.load();
            EventBus eventBus = EventBus.getDefault();
            SettingsListAdapter adapter = (SettingsListAdapter) parent.getAdapter();
            switch (adapter.getItem(position)) {
                case BROADCAST_TITLE:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        eventBus.post(new SettingsBroadcastTitleResult());
                    }
                    break;
                case BROADCAST_RESOLUTION:
                    createSecondLevel(view, mResolutionList);
                    break;
                // Each resolution row saves its format on the loaded stream, redraws the main list
                // so the BROADCAST_RESOLUTION subtitle shows the new format, closes the second
                // level and posts a resolution event.
                case RESOLUTION_240P:
                    stream.setFormatId(YTLiveStream.FORMAT_ID.F0240E0300);
                    stream.save();
                    mMainAdapter.notifyDataSetChanged();
                    dismissSecondLevel();
                    eventBus.post(new SettingsBroadcastResolutionResult());
                    break;
                case RESOLUTION_360P:
                    stream.setFormatId(YTLiveStream.FORMAT_ID.F0360E0400);
                    stream.save();
                    mMainAdapter.notifyDataSetChanged();
                    dismissSecondLevel();
                    eventBus.post(new SettingsBroadcastResolutionResult());
                    break;
                case RESOLUTION_480P:
                    stream.setFormatId(YTLiveStream.FORMAT_ID.F0480E0500);
                    stream.save();
                    mMainAdapter.notifyDataSetChanged();
                    dismissSecondLevel();
                    eventBus.post(new SettingsBroadcastResolutionResult());
                    break;
                case RESOLUTION_720P:
                    stream.setFormatId(YTLiveStream.FORMAT_ID.F0720E1500);
                    stream.save();
                    mMainAdapter.notifyDataSetChanged();
                    dismissSecondLevel();
                    eventBus.post(new SettingsBroadcastResolutionResult());
                    break;
                case RESOLUTION_1080P:
                    stream.setFormatId(YTLiveStream.FORMAT_ID.F1080E3000);
                    stream.save();
                    mMainAdapter.notifyDataSetChanged();
                    dismissSecondLevel();
                    eventBus.post(new SettingsBroadcastResolutionResult());
                    break;
                case BROADCAST_PRIVACY:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        eventBus.post(new SettingsBroadcastPrivacyResult());
                    }
                    break;
                case REMINDER:
                    // The permission check runs before the demo test, but demo mode still wins;
                    // denied permissions are passed on in the event so a subscriber can name them.
                    // With web login and no SMS reminders the SMS editor opens directly; otherwise
                    // the second level lists the existing reminders or, when there are none, the
                    // email and message create choices.
                    ArrayList<String> permissionDeniedList = ApplicationLive
                            .checkReminderFeaturePermission();
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else if (permissionDeniedList.size() > 0) {
                        eventBus.post(new SettingsNoPermissionResult(permissionDeniedList));
                    } else {
                        if (YTUser.load().mIsUsingWebLogin) {
                            if (ApplicationLive.getNotificationModel().querySMSNotifications()
                                    .size() == 0) {
                                Intent intent = new Intent(fragment.getActivity(),
                                        ReminderActivity.class);
                                intent.putExtra("REMINDER_TYPE", "SMS");
                                fragment.getActivity().startActivity(intent);
                            } else {
                                createSecondLevel(view, getReminderOptions());
                            }
                        } else {
                            createSecondLevel(view, getReminderOptions());
                        }
                    }
                    break;
                case REMINDER_EMAIL:
                    // Starts ReminderActivity to create a new reminder; the REMINDER_TYPE extra
                    // picks email here and SMS for REMINDER_MESSAGE below.
                    Intent intent = new Intent(fragment.getActivity(), ReminderActivity.class);
                    intent.putExtra("REMINDER_TYPE", "EMAIL");
                    fragment.getActivity().startActivity(intent);
                    break;
                case REMINDER_MESSAGE:
                    intent = new Intent(fragment.getActivity(), ReminderActivity.class);
                    intent.putExtra("REMINDER_TYPE", "SMS");
                    fragment.getActivity().startActivity(intent);
                    break;
                case REMINDER_NEW:
                    // Under web login only SMS reminders exist, so adding one skips the
                    // email-or-message choice and opens the SMS editor directly.
                    if (YTUser.load().mIsUsingWebLogin) {
                        intent = new Intent(fragment.getActivity(),
                                ReminderActivity.class);
                        intent.putExtra("REMINDER_TYPE", "SMS");
                        fragment.getActivity().startActivity(intent);
                    } else {
                        createThirdLevel(view, getReminderCreateOptions());
                    }
                    break;
                case REMINDER_EDIT:
                    // mSelectedItemPosition holds the REMINDER_CREATED row, which sits one below
                    // its list index because REMINDER_NEW takes row 0; row 2 edits
                    // mReminderList[1]. The saved reminder id and its type are passed so
                    // ReminderActivity opens that record in the matching editor.
                    if (mReminderList != null && mReminderList.size() > mSelectedItemPosition - 1) {
                        BroadcastReminder reminder = mReminderList.get(mSelectedItemPosition - 1);
                        intent = new Intent(fragment.getActivity(), ReminderActivity.class);
                        intent.putExtra("REMINDER_ID", (int) reminder.getId());
                        if ("EMAIL".equals(reminder.getType())) {
                            intent.putExtra("REMINDER_TYPE", "EMAIL");
                        } else {
                            intent.putExtra("REMINDER_TYPE", "SMS");
                        }
                        fragment.getActivity().startActivity(intent);
                    }
                    break;
                case REMINDER_DELETE:
                    if (mReminderList != null && mReminderList.size() > mSelectedItemPosition - 1) {
                        BroadcastReminder reminder = mReminderList.get(mSelectedItemPosition - 1);
                        // After deleting, the third level closes and both reminder lists are
                        // queried again: with none left the second level closes, otherwise it is
                        // refilled from getReminderOptions, which also rebuilds mReminderList so
                        // row positions match again. The main list is redrawn for the new REMINDER
                        // counts and the event is posted even when the guard skipped the delete.
                        ApplicationLive.getNotificationModel().deleteReminder(reminder.getId());
                        dismissThirdLevel();
                        List<BroadcastReminder> smsList = ApplicationLive.getNotificationModel()
                                .querySMSNotifications();
                        List<BroadcastReminder> emailList = ApplicationLive.getNotificationModel()
                                .queryEmailNotifications();
                        if (smsList.size() == 0 && emailList.size() == 0) {
                            dismissSecondLevel();
                        } else {
                            mSecondLevelAdapter.clear();
                            mSecondLevelAdapter.addAll(getReminderOptions());
                            mSecondLevelAdapter.notifyDataSetChanged();
                        }
                    }
                    mMainAdapter.notifyDataSetChanged();
                    eventBus.post(new SettingsBroadcastReminderResult());
                    break;
                case REMINDER_CREATED:
                    // Remembers which reminder row was pressed before opening edit and delete,
                    // since the third-level rows carry no link to it.
                    mSelectedItemPosition = position;
                    createThirdLevel(view, getReminderEditOptions());
                    break;
                case BROADCAST_HISTORY:
                    List<SETTINGS_MENU_ITEM> itemList;
                    // The history level only opens when at least one history entry exists;
                    // otherwise the click does nothing.
                    itemList = getHistoryOptions();
                    if (itemList.size() > 0) {
                        createSecondLevel(view, itemList);
                    }
                    break;
                case HISTORY_CREATED:
                    mSelectedItemPosition = position;
                    createThirdLevel(view, getHistoryEditOptions());
                    break;
                case HISTORY_VIEW:
                    // History rows have no header row, so mSelectedItemPosition indexes
                    // mHistoryList directly. The viewer is given a short-link URL built from the
                    // entry id, then the whole menu closes.
                    if (mHistoryList.size() > mSelectedItemPosition) {
                        YTBroadcastHistory item = mHistoryList.get(mSelectedItemPosition);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://youtu.be/" + item.getId()));
                        fragment.getActivity().startActivity(intent);
                        dismiss();
                    }
                    break;
                case HISTORY_SHARE:
                    if (mHistoryList.size() > mSelectedItemPosition) {
                        Resources resources = ApplicationLive.getContext().getResources();
                        YTBroadcastHistory item = mHistoryList.get(mSelectedItemPosition);
                        // Shares plain text whose body is a string resource formatted with a
                        // newline and the entry's public URL; FLAG_ACTIVITY_NEW_TASK starts the
                        // chooser in a task of its own, and the menu closes afterwards.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.SHARE_MESSAGE_BODY_TEXT, "\n" + item.getPublicURL()));
                        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.SHARE_MESSAGE_SUBJECT_TXT));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.getActivity().startActivity(intent);
                        dismiss();
                    }
                    break;
                case INTERNAL_SAVE:
                    // Flips the saved internal-storage flag; redrawing the main list moves the
                    // switch thumb through setCheckbox in getView.
                    YTAppData appData = YTAppData.load();
                    appData.mEnabledInternalStorage = !appData.mEnabledInternalStorage;
                    appData.save();
                    mMainAdapter.notifyDataSetChanged();
                    break;
                case SWITCH_CHANNEL:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        eventBus.post(new SettingsChangeChannelResult());
                    }
                    break;
                case LOGOUT:
                    ((ActivityMain) fragment.getActivity()).logout();
                    dismiss();

                    break;
                case TERMS_CONDITIONS:
                    ((ActivityMain) fragment.getActivity()).openDisclaimer();
                    dismiss();
                    break;
                case LICENSE:
                    eventBus.post(new SettingsLicenseResult());
                    break;
                case BROADCAST_CATEGORY:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        createSecondLevel(view, getCategoryOptions());
                    }
                    break;
                case CATEGORY_ITEM:
                    // The category row's position maps straight into mCategoryList. The choice is
                    // saved on the broadcast, then a new BroadcastClient is asked to updateVideo,
                    // the main list is redrawn for the new category subtitle and the second level
                    // closes.
                    if (mCategoryList != null) {
                        broadcast.mCategory = mCategoryList.get(position);
                        broadcast.save();
                        BroadcastClient client = new BroadcastClient();
                        client.updateVideo();
                        mMainAdapter.notifyDataSetChanged();
                        dismissSecondLevel();
                    }
                    break;
                case BROADCAST_TAG:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        createSecondLevel(view, getTagOptions());
                    }
                    break;
                case TAG_NEW_ITEM:
                    // Posts a tag event with its defaults (position -1, no name), which marks it
                    // as a request for a new tag rather than an edit.
                    eventBus.post(new SettingsBroadcastTagResult());
                    break;
                case TAG_ITEM:
                    // TAG_NEW_ITEM takes row 0, so the tag index is one less than the row: row 3
                    // selects mTagsList[2]. An index outside the list closes the second level
                    // instead of opening edit and delete.
                    mSelectedItemPosition = position - 1;
                    if (mTagsList != null && mSelectedItemPosition < mTagsList.size()) {
                        createThirdLevel(view, getTagEditOptions());
                    } else {
                        dismissSecondLevel();
                    }
                    break;
                case TAG_EDIT:
                    // Fills the event with the chosen tag's index and name so a subscriber edits
                    // that tag; if the index no longer fits, the event goes out with its new-tag
                    // defaults.
                    SettingsBroadcastTagResult event = new SettingsBroadcastTagResult();
                    if (mTagsList != null && mSelectedItemPosition < mTagsList.size()) {
                        event.mPos = mSelectedItemPosition;
                        event.mName = mTagsList.get(mSelectedItemPosition);
                    }
                    dismissThirdLevel();
                    eventBus.post(event);
                    break;
                case TAG_DELETE:
                    if (mTagsList != null && mSelectedItemPosition < mTagsList.size()) {
                        // The shortened list is copied into the broadcast and saved before
                        // getTagOptions runs, because getTagOptions reloads tags from the saved
                        // broadcast and would otherwise bring the deleted tag back. The main
                        // subtitle and the second level are then redrawn, and updateVideo sends
                        // the new tags on.
                        mTagsList.remove(mSelectedItemPosition);
                        broadcast.mTags.clear();
                        broadcast.mTags.addAll(mTagsList);
                        broadcast.save();
                        mMainAdapter.notifyDataSetChanged();
                        mSecondLevelAdapter.clear();
                        mSecondLevelAdapter.addAll(getTagOptions());
                        mSecondLevelAdapter.notifyDataSetChanged();
                        BroadcastClient client = new BroadcastClient();
                        client.updateVideo();
                    }
                    dismissThirdLevel();
                    break;
                case BROADCAST_PROMOTE:
                    if (isDemoMode) {
                        eventBus.post(new SettingsDemoResult());
                    } else {
                        eventBus.post(new SettingsBroadcastPromoteResult());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty event posted on the default EventBus when a broadcast-editing or account row is
     * pressed in demo mode.
     */
    public static class SettingsDemoResult {
        public SettingsDemoResult() {
        }
    }

    /**
     * Empty event posted when the broadcast title row is pressed outside demo mode.
     */
    public static class SettingsBroadcastTitleResult {
        public SettingsBroadcastTitleResult() {
        }
    }

    /**
     * Posted after a resolution row has saved the new stream format and closed the second level.
     */
    public static class SettingsBroadcastResolutionResult {
        public SettingsBroadcastResolutionResult() {
        }
    }

    /**
     * Empty event posted when the privacy row is pressed outside demo mode.
     */
    public static class SettingsBroadcastPrivacyResult {
        public SettingsBroadcastPrivacyResult() {
        }
    }

    /**
     * Posted after the reminder delete row is handled, whether or not a reminder was removed.
     */
    public static class SettingsBroadcastReminderResult {
        public SettingsBroadcastReminderResult() {
        }
    }

    /**
     * Posted instead of opening reminders when ApplicationLive reports denied permissions; the
     * field carries the list exactly as the check returned it.
     */
    public static class SettingsNoPermissionResult {
        public final ArrayList<String> mPermissionDeniedList;
        public SettingsNoPermissionResult(ArrayList<String> list) {
            mPermissionDeniedList = list;
        }
    }
    /**
     * Posted for tag creation and editing; mPos -1 with a null mName asks for a new tag, while an
     * edit sets the tag's index in the broadcast's tag list and its current text.
     */
    public static class SettingsBroadcastTagResult {
        public int mPos = -1;
        public String mName = null;
        public SettingsBroadcastTagResult() {
        }
    }

    /**
     * Empty event posted when the promote row is pressed outside demo mode.
     */
    public static class SettingsBroadcastPromoteResult {
        public SettingsBroadcastPromoteResult() {
        }
    }

    /**
     * Empty event posted when the switch-channel row is pressed outside demo mode.
     */
    public static class SettingsChangeChannelResult {
        public SettingsChangeChannelResult() {
        }
    }

    /**
     * Empty event posted when the license row is pressed; it has no demo-mode check.
     */
    public static class SettingsLicenseResult {
        public SettingsLicenseResult() {
        }
    }

    /**
     * Get all options for the first tab of the dropdown menu.
     *
     * @return List<SETTINGS_MENU_ITEM>> The list of all options
     */
    private static List<SETTINGS_MENU_ITEM> getBroadcastOptions() {
        // Fixed rows of the broadcast tab; returning a new list on each call lets the adapter own
        // and clear it without affecting later calls.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_TITLE);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_RESOLUTION);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_PRIVACY);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_CATEGORY);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_TAG);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_PROMOTE);
        return itemList;
    }

    /**
     * Get all options after creating setting menu
     *
     * @return List The list of all category options
     */
    public List<SETTINGS_MENU_ITEM> getCategoryOptions() {
        // Rebuilds mCategoryList from the saved category list and adds one CATEGORY_ITEM row per
        // category, so row p and category p always match. The old list is emptied before being
        // replaced.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        if (mCategoryList != null) {
            mCategoryList.clear();
        }
        mCategoryList = new ArrayList<>();
        mCategoryList.addAll(YTCategoryList.load().getCategoryList());
        for (int i = 0; i < mCategoryList.size(); i++) {
            itemList.add(SETTINGS_MENU_ITEM.CATEGORY_ITEM);
        }
        return itemList;
    }

    /**
     * Get all options after creating setting menu
     *
     * @return List The list of all tag options.
     */
    public List<SETTINGS_MENU_ITEM> getTagOptions() {
        // TAG_NEW_ITEM always comes first, then one TAG_ITEM per tag of the saved broadcast;
        // mTagsList is reloaded in the same order, so row p maps to tag p - 1. An empty tag list
        // gives only the new-tag row.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        itemList.add(SETTINGS_MENU_ITEM.TAG_NEW_ITEM);
        if (mTagsList != null) {
            mTagsList.clear();
        }
        mTagsList = new ArrayList<>();
        mTagsList.addAll(YTBroadcast.load().mTags);
        for (int i = 0; i < mTagsList.size(); i++) {
            itemList.add(SETTINGS_MENU_ITEM.TAG_ITEM);
        }
        return itemList;
    }

    /**
     * Get all options for the second tab of the dropdown menu.
     *
     * @return List The list of all options
     */
    private List<SETTINGS_MENU_ITEM> getConfigOptions() {
        // Fixed rows of the configuration tab.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        itemList.add(SETTINGS_MENU_ITEM.REMINDER);
        itemList.add(SETTINGS_MENU_ITEM.BROADCAST_HISTORY);
        itemList.add(SETTINGS_MENU_ITEM.INTERNAL_SAVE);
        return itemList;
    }

    /**
     * Get all reminder options after creating setting menu
     *
     * @return List The list of all reminder options.
     */
    private List<SETTINGS_MENU_ITEM> getReminderOptions() {
        // Builds the reminder level and mReminderList together. Under web login it lists
        // REMINDER_NEW plus one row per SMS reminder. Without web login and with no reminders it
        // returns only the email and message create rows and leaves mReminderList as it was.
        // Otherwise REMINDER_NEW is followed by every SMS and then every email reminder; for
        // example two SMS and one email give rows NEW, CREATED, CREATED, CREATED, and row 3 maps
        // to mReminderList[2], the email reminder.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();

        List<BroadcastReminder> smsList = ApplicationLive.getNotificationModel()
                .querySMSNotifications();
        List<BroadcastReminder> emailList = ApplicationLive.getNotificationModel()
                .queryEmailNotifications();
        if (YTUser.load().mIsUsingWebLogin) {
            mReminderList = new ArrayList<>();
            itemList.add(SETTINGS_MENU_ITEM.REMINDER_NEW);
            SETTINGS_MENU_ITEM type = SETTINGS_MENU_ITEM.REMINDER_CREATED;
            for (BroadcastReminder item : smsList) {
                itemList.add(type);
                mReminderList.add(item);
            }
        } else if (smsList.size() == 0 && emailList.size() == 0) {
            itemList.addAll(getReminderCreateOptions());
        } else {
            mReminderList = new ArrayList<>();
            itemList.add(SETTINGS_MENU_ITEM.REMINDER_NEW);
            SETTINGS_MENU_ITEM type = SETTINGS_MENU_ITEM.REMINDER_CREATED;
            for (BroadcastReminder item : smsList) {
                itemList.add(type);
                mReminderList.add(item);
            }
            for (BroadcastReminder item : emailList) {
                itemList.add(type);
                mReminderList.add(item);
            }
        }
        return itemList;
    }


    /**
     * Get all reminder create options
     *
     * @return List The options to create reminder
     */
    private List<SETTINGS_MENU_ITEM> getReminderCreateOptions() {
        // The two ways to create a reminder, shown either directly in the reminder level or as a
        // third level behind REMINDER_NEW.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();

        itemList.add(SETTINGS_MENU_ITEM.REMINDER_EMAIL);
        itemList.add(SETTINGS_MENU_ITEM.REMINDER_MESSAGE);

        return itemList;
    }

    /**
     * Get all reminder edit options
     *
     * @return List The options to edit reminder
     */
    private List<SETTINGS_MENU_ITEM> getReminderEditOptions() {
        // Actions for one existing reminder; they act on the row stored in mSelectedItemPosition.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();

        itemList.add(SETTINGS_MENU_ITEM.REMINDER_EDIT);
        itemList.add(SETTINGS_MENU_ITEM.REMINDER_DELETE);

        return itemList;
    }

    /**
     * Get all options after creating setting menu
     *
     * @return List The list of all history options
     */
    public List<SETTINGS_MENU_ITEM> getHistoryOptions() {
        // Replaces mHistoryList with every stored history entry and adds one HISTORY_CREATED row
        // per entry with no header row, so row p and entry p match. An empty result gives an empty
        // list, which onItemClick treats as nothing to open.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        if (mHistoryList != null) {
            mHistoryList.clear();
        }
        mHistoryList = ApplicationLive.getBroadcastHistoryModel().queryAll();
        for (int i = 0; i < mHistoryList.size(); i++) {
            itemList.add(SETTINGS_MENU_ITEM.HISTORY_CREATED);
        }
        return itemList;
    }

    /**
     * Get all history edit options after creating setting menu
     *
     * @return List The list of all edit history.
     */
    private List<SETTINGS_MENU_ITEM> getHistoryEditOptions() {
        // Actions for one history entry; they act on the entry stored in mSelectedItemPosition.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();

        itemList.add(SETTINGS_MENU_ITEM.HISTORY_VIEW);
        itemList.add(SETTINGS_MENU_ITEM.HISTORY_SHARE);

        return itemList;
    }

    /**
     * Get all options for the third tab of the dropdown menu.
     *
     * @return List The list of all options
     */
    private List<SETTINGS_MENU_ITEM> getAccountOptions() {
        // Fixed rows of the account tab.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();
        itemList.add(SETTINGS_MENU_ITEM.SWITCH_CHANNEL);
        itemList.add(SETTINGS_MENU_ITEM.LOGOUT);
        itemList.add(SETTINGS_MENU_ITEM.TERMS_CONDITIONS);
        itemList.add(SETTINGS_MENU_ITEM.LICENSE);
        return itemList;
    }

    /**
     * Get all tag edit options
     *
     * @return List The options to edit tag
     */
    private List<SETTINGS_MENU_ITEM> getTagEditOptions() {
        // Actions for one tag; they act on the index stored in mSelectedItemPosition.
        Log.get().method();
        List<SETTINGS_MENU_ITEM> itemList = new ArrayList<>();

        itemList.add(SETTINGS_MENU_ITEM.TAG_EDIT);
        itemList.add(SETTINGS_MENU_ITEM.TAG_DELETE);

        return itemList;
    }

    /**
     * Create a list of resolution options to choose from
     */
    private void createResolutionOptions() {
        // Keeps the camera's reported order and turns each known format into its row; formats
        // without a matching row are skipped, so an empty or unknown-only list gives an empty
        // resolution level.
        Log.get().method();
        mResolutionList = new ArrayList<>();
        YTCamera camera = YTCamera.load();
        for (YTLiveStream.FORMAT_ID format : camera.getSupportedResolutionList()) {
            switch (format) {
                case F0240E0300:
                    mResolutionList.add(SETTINGS_MENU_ITEM.RESOLUTION_240P);
                    break;
                case F0360E0400:
                    mResolutionList.add(SETTINGS_MENU_ITEM.RESOLUTION_360P);
                    break;
                case F0480E0500:
                    mResolutionList.add(SETTINGS_MENU_ITEM.RESOLUTION_480P);
                    break;
                case F0720E1500:
                    mResolutionList.add(SETTINGS_MENU_ITEM.RESOLUTION_720P);
                    break;
                case F1080E3000:
                    mResolutionList.add(SETTINGS_MENU_ITEM.RESOLUTION_1080P);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Change the state of the given checkbox
     *
     * @param checkbox ImageView The checkbox
     * @param checkboxSwitch ViewGroup The switch for the checkbox
     * @param isChecked boolean If the checkbox is checked or not
     */
    private void setCheckbox(ImageView checkbox, ViewGroup checkboxSwitch, boolean isChecked) {
        // Draws the switch state: selection changes the checkbox image, and the thumb container is
        // scrolled so its content moves right by half the drawable's width when checked. An
        // 80px-wide drawable gives scrollTo(-40, 0), because a negative scroll shifts the drawn
        // content right; unchecked scrolls back to 0.
        Log.get().method();
        checkbox.setSelected(isChecked);
        if (isChecked) {
            int onPosition = -(checkbox.getDrawable().getIntrinsicWidth() / 2);
            checkboxSwitch.scrollTo(onPosition, 0);
        } else {
            checkboxSwitch.scrollTo(0, 0);
        }
    }

    /**
     * Instructs the first level's Adapter that the data has changed. This will trigger the main
     * list
     * to reload itself (i.e getView() should be called).
     */
    public void notifyFirstLevelDataSetChanged() {
        // Redraws the main list so subtitles that read saved models (title, resolution, category,
        // tags, reminders) show their current values; does nothing before the adapter exists.
        Log.get().method();
        if (mMainAdapter != null) {
            mMainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the menu straight at the reminder level: it switches to the configuration tab through
     * onClick and opens the second level with no pressed row, so the list is aimed at the top of
     * the main list. Nothing happens once the menu has been dismissed.
     */
    public void openReminder() {
        Log.get().method();
        if (mMainWindow != null) {
            onClick(mTabConfig);
            createSecondLevel(null, getReminderOptions());
        }
    }

    /**
     * False after dismiss, because dismiss nulls the main window.
     */
    public boolean isShowing() {
        return mMainWindow == null ? false : mMainWindow.isShowing();
    }

    /**
     * The adapter providing the mapping between the different options and its Views.
     */
    private class SettingsListAdapter extends ArrayAdapter<SETTINGS_MENU_ITEM> {

        /**
         * Every level uses this adapter with the same row layout; the enum value at each position
         * picks what the row shows.
         */
        public SettingsListAdapter(List<SETTINGS_MENU_ITEM> itemList) {
            super(ApplicationLive.getContext(), R.layout.settings_list_item, itemList);
        }

        /**
         * Row views are recycled, so each call first hides the icon, checkbox and subtitle and
         * clears the title, then the case for this row turns on only what it needs; without the
         * reset a recycled row would keep another row's icon or switch. The subtitle text is not
         * reset, only hidden. Most subtitles are read from saved models each time a row is drawn,
         * which is why notifying the adapter is enough to refresh them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // If a view does not exists one needs to be inflated.
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.settings_list_item, parent, false);
            }
            Resources resources = ApplicationLive.getContext().getResources();
            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            icon.clearAnimation();
            icon.destroyDrawingCache();
            icon.setVisibility(View.GONE);
            View checkBoxContainer = view.findViewById(R.id.checkbox_container);
            checkBoxContainer.setVisibility(View.GONE);
            ImageView checkbox = (ImageView) view.findViewById(R.id.item_checkbox);
            ViewGroup checkboxSwitch = (ViewGroup) view.findViewById(R.id.switch_thumb_container);
            TextView title = (TextView) view.findViewById(R.id.item_title);
            title.setText("");
            TextView subtitle = (TextView) view.findViewById(R.id.item_subtitle);
            subtitle.setVisibility(View.GONE);

            // Retrieve the item from this position in the list.
            switch (getItem(position)) {
                case BROADCAST_TITLE:
                    title.setText(R.string.BROADCAST_TITLE);
                    subtitle.setText(YTBroadcast.load().mTitle);
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case BROADCAST_RESOLUTION: {
                    title.setText(R.string.RESOLUTION);

                    // The subtitle joins the stream's format name with its minimum video bitrate
                    // divided by 1000 and labelled Kbps.
                    YTLiveStream stream = YTLiveStream.load();
                    subtitle.setText(stream.getFormatName() + " "
                            + stream.getMinVideoBitrate() / 1000 + "Kbps");
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                }
                // Each resolution row has a fixed label and passes a fixed kbps figure to the
                // subtitle string resource.
                case RESOLUTION_240P:
                    title.setText("240p (4:3)");
                    subtitle.setText(
                            resources.getString(R.string.RESOLUTION_OPTION_SUBTITLE, 300));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case RESOLUTION_360P:
                    title.setText("360p (4:3)");
                    subtitle.setText(
                            resources.getString(R.string.RESOLUTION_OPTION_SUBTITLE, 400));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case RESOLUTION_480P:
                    title.setText("480p (4:3)");
                    subtitle.setText(
                            resources.getString(R.string.RESOLUTION_OPTION_SUBTITLE, 500));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case RESOLUTION_720P:
                    title.setText("720p (16:9)");
                    subtitle.setText(
                            resources.getString(R.string.RESOLUTION_OPTION_SUBTITLE, 1500));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case RESOLUTION_1080P:
                    title.setText("1080p (16:9)");
                    subtitle.setText(
                            resources.getString(R.string.RESOLUTION_OPTION_SUBTITLE, 3000));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case BROADCAST_PRIVACY:
                    title.setText(R.string.PUBLIC_BROADCAST_SETTINGS_TITLE);
                    checkBoxContainer.setVisibility(View.VISIBLE);
                    setCheckbox(checkbox, checkboxSwitch, YTAppData.load().mIsPublic);
                    break;
                case REMINDER: {
                    // Under web login only the SMS count is shown, as the count followed by the
                    // message label. Otherwise no reminders give the set-reminder texts, and any
                    // reminders give both counts; two SMS and one email format as the count 2, the
                    // message label, a slash, the count 1 and the email label. Locale.US keeps the
                    // digits ASCII whatever the device locale.
                    List<BroadcastReminder> smsList = ApplicationLive.getNotificationModel()
                            .querySMSNotifications();
                    List<BroadcastReminder> emailList = ApplicationLive.getNotificationModel()
                            .queryEmailNotifications();
                    if (YTUser.load().mIsUsingWebLogin) {
                        if (smsList.size() > 0) {
                            String message = ApplicationLive.getContext()
                                    .getString(R.string.REMINDER_MESSAGE);
                            String reminderDesc = String.format(Locale.US, "%d %s", smsList.size(),
                                    message);
                            title.setText(R.string.EDIT_REMINDER);
                            subtitle.setText(reminderDesc);
                        } else {
                            title.setText(R.string.SET_REMINDER);
                            subtitle.setText(R.string.SET_REMINDER_DESC);
                        }
                    } else if (smsList.size() <= 0 && emailList.size() <= 0) {
                        title.setText(R.string.SET_REMINDER);
                        subtitle.setText(R.string.SET_REMINDER_DESC);
                    } else {
                        String message = ApplicationLive.getContext()
                                .getString(R.string.REMINDER_MESSAGE);
                        String email = ApplicationLive.getContext()
                                .getString(R.string.REMINDER_EMAIL);
                        String reminderDesc = String.format(Locale.US, "%d %s / %d %s",
                                smsList.size(), message, emailList.size(), email);
                        title.setText(R.string.EDIT_REMINDER);
                        subtitle.setText(reminderDesc);
                    }
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                }
                case REMINDER_EMAIL:
                    title.setText(R.string.REMINDER_EMAIL);
                    // The icon comes from the installed app's package; any exception, such as the
                    // package being absent, falls back to the bundled icon. The same pattern is
                    // used for the message row and the reminder rows below.
                    try {
                        PackageManager pm = ApplicationLive.getContext().getPackageManager();
                        icon.clearAnimation();
                        icon.destroyDrawingCache();
                        icon.setImageDrawable(pm.getApplicationIcon(REMINDER_EMAIL_PKG));
                    } catch (Exception ex) {
                        icon.setImageResource(R.drawable.app_icon_email);
                    }
                    icon.setVisibility(View.VISIBLE);
                    break;
                case REMINDER_MESSAGE:
                    title.setText(R.string.REMINDER_MESSAGE);
                    try {
                        PackageManager pm = ApplicationLive.getContext().getPackageManager();
                        icon.clearAnimation();
                        icon.destroyDrawingCache();
                        icon.setImageDrawable(pm.getApplicationIcon(REMINDER_MSG_PKG));
                    } catch (Exception ex) {
                        icon.setImageResource(R.drawable.app_icon_messaging);
                    }
                    icon.setVisibility(View.VISIBLE);
                    break;
                case REMINDER_NEW:
                    title.setText(R.string.REMINDER_ADD);
                    break;
                case REMINDER_EDIT:
                    title.setText(R.string.ITEM_LIST_EDIT);
                    break;
                case REMINDER_DELETE:
                    title.setText(R.string.ITEM_LIST_DELETE);
                    break;
                case REMINDER_CREATED:
                    // REMINDER_NEW takes row 0, so the reminder is read at position - 1. The
                    // subtitle shows the reminder's recipient names, and its type chooses the
                    // title and icon; a type other than EMAIL or SMS leaves the title empty.
                    if (mReminderList != null && mReminderList.size() > position - 1) {
                        BroadcastReminder reminder = mReminderList.get(position - 1);
                        subtitle.setText(reminder.getNames().toString());
                        subtitle.setVisibility(View.VISIBLE);
                        if ("EMAIL".equals(reminder.getType())) {
                            title.setText(R.string.REMINDER_EMAIL);
                            try {
                                PackageManager pm = ApplicationLive.getContext()
                                        .getPackageManager();
                                icon.clearAnimation();
                                icon.destroyDrawingCache();
                                icon.setImageDrawable(pm.getApplicationIcon(REMINDER_EMAIL_PKG));
                            } catch (Exception ex) {
                                icon.setImageResource(R.drawable.app_icon_email);
                            }
                        } else if ("SMS".equals(reminder.getType())) {
                            title.setText(R.string.REMINDER_MESSAGE);
                            try {
                                PackageManager pm = ApplicationLive.getContext()
                                        .getPackageManager();
                                icon.clearAnimation();
                                icon.destroyDrawingCache();
                                icon.setImageDrawable(pm.getApplicationIcon(REMINDER_MSG_PKG));
                            } catch (Exception ex) {
                                icon.setImageResource(R.drawable.app_icon_messaging);
                            }
                        }
                        icon.setVisibility(View.VISIBLE);
                    }
                    break;
                case BROADCAST_HISTORY:
                    title.setText(R.string.HISTORY);
                    // The count in the subtitle comes from a fresh query of all history entries on
                    // each draw, not from mHistoryList.
                    subtitle.setText(view.getResources().getString(R.string.HISTORY_SUBTITLE,
                            ApplicationLive.getBroadcastHistoryModel().queryAll().size()));
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case HISTORY_CREATED:
                    // History rows map straight to mHistoryList; the subtitle is the entry's end
                    // time in milliseconds, formatted with the default date-time style in the
                    // default time zone.
                    if (mHistoryList.size() > position) {
                        YTBroadcastHistory item = mHistoryList.get(position);
                        title.setText(item.getTitle());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(item.getEndDate());
                        DateFormat formatter = DateFormat.getDateTimeInstance();
                        formatter.setTimeZone(TimeZone.getDefault());
                        subtitle.setText(formatter.format(calendar.getTime()));
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case HISTORY_VIEW:
                    title.setText(R.string.HISTORY_VIEW);
                    break;
                case HISTORY_SHARE:
                    title.setText(R.string.HISTORY_SHARE);
                    break;
                case INTERNAL_SAVE:
                    title.setText(R.string.INTERNAL_STORAGE_SETTINGS_TITLE);
                    checkBoxContainer.setVisibility(View.VISIBLE);
                    setCheckbox(checkbox, checkboxSwitch,
                            YTAppData.load().mEnabledInternalStorage);
                    break;
                case SWITCH_CHANNEL:
                    title.setText(R.string.SWITCH_CHANNEL);
                    subtitle.setText(R.string.SWITCH_CHANNEL_DESC);
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case LOGOUT: {
                    title.setText(R.string.SIGN_OUT);
                    YTUser user = YTUser.load();
                    // Shows the user name when one is stored, otherwise the account name.
                    subtitle.setText(user.mUserName != null ? user.mUserName : user.mAccountName);
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                }
                case TERMS_CONDITIONS:
                    title.setText(R.string.DIALOG_TITLE_DISCLAIMER_TXT);
                    break;
                case LICENSE:
                    title.setText(R.string.DIALOG_BUTTON_VIEW_LICENSE_TXT);
                    break;
                case BROADCAST_CATEGORY:
                    title.setText(R.string.CATEGORY);
                    subtitle.setText(YTBroadcast.load().mCategory.mTitle);
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case CATEGORY_ITEM:
                    // The category row's position indexes mCategoryList directly, matching
                    // onItemClick.
                    if (mCategoryList != null) {
                        title.setText(mCategoryList.get(position).mTitle);
                    }
                    break;
                case BROADCAST_TAG:
                    title.setText(R.string.TAG);
                    subtitle.setText(YTBroadcast.load().getTagsAsString());
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                case TAG_NEW_ITEM:
                    title.setText(R.string.SET_REMINDER_CREATE_TITLE);
                    break;
                case TAG_ITEM:
                    // The tag row's text is read one index lower because the new-tag row takes
                    // position 0.
                    if (mTagsList != null && position - 1 < mTagsList.size()) {
                        title.setText(mTagsList.get(position - 1));
                    }
                    break;
                case TAG_EDIT:
                    title.setText(R.string.ITEM_LIST_EDIT);
                    break;
                case TAG_DELETE:
                    title.setText(R.string.ITEM_LIST_DELETE);
                    break;
                case BROADCAST_PROMOTE:
                    title.setText(R.string.PROMOTE_BROADCAST_SETTINGS_TITLE);
                    subtitle.setText(R.string.PROMOTE_BROADCAST_SUBTITLE);
                    subtitle.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            return view;
        }

    }

    /**
     * Shared by all three windows: camera and volume key events are reported as consumed so the
     * popups swallow them, and every other key, including back, returns false and goes on to
     * normal handling.
     */
    private static class MyOnKeyListener implements View.OnKeyListener {

        /**
         * Handle controls key events for the dropdown menu
         *
         * View: view The view which has received the key event
         * Integer keyCode: The keycode of the key which was pressed
         * KeyEvent event: The event object containing full information about the event
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.get().method();
            return keyCode == KeyEvent.KEYCODE_CAMERA ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        }
    }

    /**
     * Enumeration of all the resources for the dropdown menu.
     */
    public enum SETTINGS_MENU_ITEM {
        /**
         * One value per kind of row in any level; the record rows (REMINDER_CREATED,
         * HISTORY_CREATED, CATEGORY_ITEM, TAG_ITEM) repeat once per record and are told apart only
         * by their position in the list.
         */
        BROADCAST_TITLE,
        BROADCAST_RESOLUTION,
        BROADCAST_PRIVACY,
        BROADCAST_HISTORY,
        BROADCAST_CATEGORY,
        BROADCAST_TAG,
        BROADCAST_PROMOTE,
        REMINDER,
        INTERNAL_SAVE,
        SWITCH_CHANNEL,
        LOGOUT,
        TERMS_CONDITIONS,
        LICENSE,
        RESOLUTION_240P,
        RESOLUTION_360P,
        RESOLUTION_480P,
        RESOLUTION_720P,
        RESOLUTION_1080P,
        REMINDER_EMAIL,
        REMINDER_MESSAGE,
        REMINDER_NEW,
        REMINDER_CREATED,
        HISTORY_CREATED,
        CATEGORY_ITEM,
        TAG_NEW_ITEM,
        TAG_ITEM,
        REMINDER_EDIT,
        REMINDER_DELETE,
        HISTORY_EDIT,
        HISTORY_VIEW,
        HISTORY_SHARE,
        TAG_EDIT,
        TAG_DELETE
    }
}
