/*
 * Lets the user write an SMS reminder for the current broadcast, pick recipients' phone numbers
 * from contacts, and store it through the app's notification model. An Intent extra under ID
 * switches the screen to editing: onCreate prefills both fields from the stored reminder, and
 * saveReminder updates that record instead of inserting a new one. Without the extra, the message
 * starts from the share text built on the broadcast's public URL. Picked contacts come back
 * through onActivityResult, which appends the contact's first phone number to the recipient field.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.ShareData;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is responsible to create a new sms reminder.
 */
public class CreateSmsReminderActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for the contact picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int                CONTACT_PICKER_RESULT = 1001;
    /**
     * Extras key holding the id of a reminder to edit; onCreate and saveReminder both read it, so
     * its presence decides between editing and creating.
     */
    public static final String              ID                    = "createSmsReminder_id";

    /**
     * Comma-separated list of phone numbers, filled by typing, by the picker, and by the stored
     * names when editing.
     */
    private MultiAutoCompleteTextView       mContactsAutoComplete;
    private EditText                        mMessageEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reminder);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final View button = findViewById(R.id.reminder_save_btn);
        button.setOnClickListener(this);

        mContactsAutoComplete =
                (MultiAutoCompleteTextView) findViewById(R.id.reminder_autocomplete_contacts);

        // Recipients are phone numbers, so the field asks for the phone keyboard.
        mContactsAutoComplete.setInputType(InputType.TYPE_CLASS_PHONE);

        mMessageEditText = (EditText) findViewById(R.id.reminder_message);

        final View pickButton = findViewById(R.id.reminder_contacts_picker);
        pickButton.setOnClickListener(this);

        String defaultMessage = null;
        Bundle bundle = getIntent().getExtras();

        // bundle.get(ID) is checked before getInt, since getInt returns 0 for a missing key and 0
        // would look like a real id.
        if (bundle != null && bundle.get(ID) != null) {
            final int id = bundle.getInt(ID);
            final BroadcastReminder br = ApplicationLive.getNotificationModel().selectById(id);

            if (br != null) {
                defaultMessage = br.getMessage();
                // The stored names list is turned back into field text: a single entry "111,222"
                // prints as "[111,222]", the leading bracket is cut and the closing one becomes a
                // comma, giving "111,222," in the same form the picker appends.
                mContactsAutoComplete.getEditableText()
                                     .append(br.getNames().toString()
                                     .substring(1)
                                     .replaceAll("\\[|\\]", ","));
            }

        } else {
            ShareData shareData = new ShareData();
            shareData.update(YTBroadcast.load().getPublicURL());
            defaultMessage = shareData.getPlainBody();
        }

        if (defaultMessage != null) {
            mMessageEditText.getEditableText().append(defaultMessage);
        }

        try {
            PackageManager packageManager = ApplicationLive.getContext().getPackageManager();
            // The action bar shows a messaging app's icon looked up by package name; if that
            // package is missing the failure is only logged and the screen still opens.
            getActionBar().setIcon(packageManager.getApplicationIcon("com.sonyericsson.conversations"));
        } catch (Exception e) {
            Log.get().e(e);
        }

        GAHelper.trackScreen("CreateSMSReminderScreen");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reminder_contacts_picker:
                openContactPicker();
                break;

            case R.id.reminder_save_btn:
                // The activity closes even when saveReminder stores nothing because a field was
                // empty.
                saveReminder();
                finish();
                break;

            default: break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored, and other request codes fall through to the default branch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    Uri contactData = data.getData();
                    // The picker returns a contact URI whose last segment is the contact id, which
                    // selects that contact's phone rows.
                    String id = contactData.getLastPathSegment();

                    Cursor cursor =
                            getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                       null,
                                                       ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                               + "=?",
                                                       new String[] {id},
                                                       null);
                    int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                    // Only the first phone row is used; the trailing comma keeps several picks
                    // separated in the field.
                    if (cursor.moveToFirst()) {
                        String phoneValue = cursor.getString(phoneIndex);
                        mContactsAutoComplete.getEditableText().append(phoneValue).append(",");

                    } else {
                        Toast.makeText(this, R.string.CONTACT_WITHOUT_PHONE_MESSAGE_TXT, Toast.LENGTH_SHORT).show();
                    }

                    cursor.close();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Open the contacts list to pick contacts.
     */
    public void openContactPicker() {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    /**
     * Save the broadcast reminder.
     */
    private void saveReminder() {
        String contacts =
                AlertDialogFragment.formatInputText(mContactsAutoComplete.getText().toString());
        String message = AlertDialogFragment.formatInputText(mMessageEditText.getText().toString());

        // Nothing is saved if either field is empty after formatting.
        if (contacts.length() != 0 && message.length() != 0) {
            BroadcastReminder broadcastReminder = new BroadcastReminder();
            broadcastReminder.setMessage(message);
            List<String> names = new ArrayList<String>();
            // The whole recipient text is stored as one list entry, which onCreate later turns
            // back into field text.
            names.add(contacts);
            broadcastReminder.setNames(names);
            // The type is stored as "SMS", where the email screen stores "EMAIL" for the same kind
            // of record.
            broadcastReminder.setType("SMS");
            Bundle bundle = getIntent().getExtras();

            if (bundle != null && bundle.get(ID) != null) {
                broadcastReminder.setId(bundle.getInt(ID));
                ApplicationLive.getNotificationModel().updateReminder(broadcastReminder);

            } else {
                ApplicationLive.getNotificationModel().insertNotification(broadcastReminder);
            }
        }
    }
}
