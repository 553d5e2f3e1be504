/*
 * Texts a broadcast reminder to every contact of every SMS reminder in the notification model,
 * through the default SmsManager. Each reminder's message, which includes the broadcast's public
 * URL, is split into parts once and sent to each of its contacts. A failure for one contact is
 * logged and the loop moves on, and the result is SUCCESS in every case.
 */
package com.velnenor.camera.addon.livefromsonyxperia.command;

import android.telephony.SmsManager;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.CommandResult;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GoogleAnalyticsHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.util.ArrayList;
import java.util.List;

public class SendSmsCommand extends AsyncCommand {

    private final YTBroadcast mBroadcast;

    public SendSmsCommand(YTBroadcast broadcast, CommandListener listener) {
        super(CommandClient.COMMAND_SEND_SMS, listener);
        mBroadcast = broadcast;
    }

    @Override
    protected boolean execute() {

        Log.get().method();

        List<BroadcastReminder> list = ApplicationLive.getNotificationModel().querySMSNotifications();
        // An empty list skips the analytics event and all sending, but still reports SUCCESS.
        if (list.size() > 0) {

            GoogleAnalyticsHelper gaHelper = GoogleAnalyticsHelper.getInstance();
            gaHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.REMINDER,
                    GoogleAnalyticsHelper.EVENT_ACTION.REMINDER_SMS, "REMINDER_SMS", 1L);

            SmsManager sm = SmsManager.getDefault();
            for (BroadcastReminder reminder : list) {
                // divideMessage splits the text into parts that each fit one SMS; the same list is
                // reused for every contact of this reminder.
                ArrayList<String> msg = sm.divideMessage(reminder.getCompleteMessage(mBroadcast.getPublicURL()));

                for (String contact : reminder.getNames()) {
                    try {
                        Log.get().d("SMS Sent to " + contact);
                        // Passing null for the sent and delivery intents means no callback reports
                        // the outcome, so only exceptions thrown here are seen.
                        sm.sendMultipartTextMessage(contact, null, msg, null, null);
                    } catch (Exception e) {
                        Log.get().e(e);
                    }
                }
            }
        }

        mResult.setResult(CommandResult.RESULT.SUCCESS);
        return true;
    }

}
