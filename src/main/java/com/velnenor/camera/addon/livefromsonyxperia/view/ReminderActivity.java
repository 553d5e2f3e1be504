/*
 * Screen for creating or editing a reminder, either an email or, for any other type, a phone
 * message, with one message and a comma-separated contact list. Intent extras choose the type and,
 * when an ID is present, load an existing reminder whose message and names fill the fields;
 * otherwise the default share message is used. The picker button opens the system contact picker,
 * and onActivityResult appends the chosen contact's first email or phone number. Saving updates or
 * inserts through the notification model when both fields are non-empty, then closes the screen.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;

import java.util.ArrayList;
import java.util.List;

public class ReminderActivity extends Activity {

    @Bind(R.id.reminder_message)
    public EditText mMessageEditText;

    @Bind(R.id.reminder_autocomplete_contacts)
    public MultiAutoCompleteTextView mContactsAutoComplete;

    /**
     * Intent extra holding the int id of a reminder to edit; when it is absent, a new reminder is
     * created.
     */
    public final static String ID = "REMINDER_ID";
    /**
     * Intent extra choosing the type; "EMAIL" selects email, and any other value selects phone
     * numbers.
     */
    public final static String TYPE = "REMINDER_TYPE";

    private String mType = "EMAIL";

    /**
     * Request code that onActivityResult matches to recognise the contact picker's reply.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reminder);
        ButterKnife.bind(this);

        Bundle bundle = this.getIntent().getExtras();
        // The null check keeps the "EMAIL" default when the extra is absent.
        if (bundle != null && bundle.get(TYPE) != null) {
            mType = bundle.getString(TYPE);
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String defaultMessage = null;
        if (bundle != null && bundle.get(ID) != null) {
            int rId = bundle.getInt(ID);
            BroadcastReminder reminder = ApplicationLive.getNotificationModel().selectById(rId);
            if (reminder != null) {
                defaultMessage = reminder.getMessage();
                String names = reminder.getNames().toString();
                mContactsAutoComplete.getEditableText().append(
                        names.substring(1).replaceAll("\\[|\\]", ","));
            }
        } else {
            // In edit mode with an unknown id, defaultMessage stays null and the message field is
            // left empty.
            defaultMessage = getResources().getString(R.string.SHARE_MESSAGE_BODY_PLAIN_TEXT);
        }
        if (defaultMessage != null) {
            mMessageEditText.getEditableText().append(defaultMessage);
        }

        GAHelper.trackScreen("CreateEmailReminderScreen");
    }

    protected void onResume() {
        Log.get().method();
        super.onResume();

        // getApplicationIcon throws if the package is not installed, and getActionBar may be null.
        // Either failure is logged and skips the rest of the block, including setTitle.
        try {
            PackageManager pm = ApplicationLive.getContext().getPackageManager();

            if (mType.equals("EMAIL")) {
                getActionBar().setIcon(pm.getApplicationIcon("com.android.email"));
                getActionBar().setTitle(R.string.REMINDER_EMAIL);
            } else {
                getActionBar().setIcon(pm.getApplicationIcon("com.sonyericsson.conversations"));
                getActionBar().setTitle(R.string.REMINDER_MESSAGE);
            }
        } catch (Exception e) {
            Log.get().e(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code and is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == CONTACT_PICKER_RESULT) {
                // The picked contact URI ends with the contact id, which filters the data rows by
                // CONTACT_ID.
                String contactId = data.getData().getLastPathSegment();
                Cursor cursor;
                int columnIndex;
                if (mType.equals("EMAIL")) {
                    cursor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                            new String[]{contactId}, null);

                    columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                } else {
                    cursor = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            new String[]{contactId}, null);

                    columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                }

                // Only the first matching row is used, so a contact with several addresses
                // contributes one. Each contact is followed by a comma.
                if (cursor.moveToFirst()) {
                    String contact = cursor.getString(columnIndex);
                    mContactsAutoComplete.getEditableText().append(contact).append(",");
                } else {
                    if (mType.equals("EMAIL")) {
                        Toast.makeText(this, R.string.CONTACT_WITHOUT_EMAIL_MESSAGE_TXT, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, R.string.CONTACT_WITHOUT_PHONE_MESSAGE_TXT, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                cursor.close();
            }
        }
    }

    @OnClick(R.id.reminder_contacts_picker)
    public void openContactPicker(View v) {

        // ACTION_PICK on the contacts URI returns the chosen contact's URI to onActivityResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    @OnClick(R.id.reminder_save_btn)
    public void saveReminder(View v) {

        // The whole contacts field, commas included, becomes one entry in the names list.
        String contact = AlertDialogFragment.formatInputText(mContactsAutoComplete.getText().toString());
        String message = AlertDialogFragment.formatInputText(mMessageEditText.getText().toString());

        // If either field is empty, nothing is stored, but the activity still finishes.
        if (contact.length() != 0 && message.length() != 0) {
            BroadcastReminder reminder = new BroadcastReminder();
            reminder.setMessage(message);

            List<String> names = new ArrayList<>();
            names.add(contact);

            reminder.setNames(names);
            reminder.setType(mType);

            Bundle bundle = this.getIntent().getExtras();
            // An ID extra means edit mode: the reminder keeps that id and replaces the stored one;
            // otherwise it is inserted as new.
            if (bundle != null && bundle.get(ID) != null) {
                reminder.setId(bundle.getInt(ID));
                ApplicationLive.getNotificationModel().updateReminder(reminder);
            } else {
                ApplicationLive.getNotificationModel().insertNotification(reminder);
            }
        }
        finish();
    }
}
