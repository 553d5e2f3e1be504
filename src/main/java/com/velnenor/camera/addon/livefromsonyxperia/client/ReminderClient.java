package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GAHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

public class ReminderClient {
    /**
     * Send the reminders.
     */
    public void sendReminders() {
        // send email
        SendEmailCommand command = new SendEmailCommand();
        command.start();

        if (ApplicationLive.getNotificationModel().hasSMSNotifications()) {
            // check if sim card is present
            TelephonyManager telMgr = (TelephonyManager) ApplicationLive.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                // send sms
                SendSmsCommand smsCommand = new SendSmsCommand();
                smsCommand.start();
            } else {
                ResultSendReminder result = new ResultSendReminder();
                EventBus.getDefault().post(result);
            }
        }
    }

    private static class SendEmailCommand extends AsyncCommand {
        private static final String SMTP_SERVER = System.getProperty("live.smtp.host", "smtp.gmail.com");
        private static final int SMTP_PORT = Integer.getInteger("live.smtp.port", 587);

        @Override
        protected boolean execute() {
            Log.get().method();

            List<BroadcastReminder> list =
                    ApplicationLive.getNotificationModel().queryEmailNotifications();

            if (list.size() > 0) {
                GAHelper.trackEvent(GAHelper.EVENT.REMINDER_EMAIL, "REMINDER_EMAIL", 1L);

                YTBroadcast broadcast = YTBroadcast.load();

                for (BroadcastReminder br : list) {
                    for (String email : br.getNames()) {
                        try {
                            sendMail(
                                    broadcast.mTitle, br.getCompleteMessage(broadcast
                                            .getPublicURL()), email.trim()
                            );
                        } catch (Exception e) {
                            Log.get().e(e);
                        }
                    }
                }
            }

            return true;
        }

        public synchronized void sendMail(String title, String body, String recipient)
                throws Exception {
            Log.get().method();

            YTUser user = YTUser.load();

            // Build the proper auth token
            String authToken = "user=" + user.mAccountName + "\u0001auth=Bearer "
                    + user.mToken + "\1\1";

            // Auth token needs to be base64 encoded
            authToken = Base64.encodeToString(
                    authToken.getBytes("UTF-8"), Base64.NO_WRAP
            );

            AuthenticatingSMTPClient client = new AuthenticatingSMTPClient("TLS", "UTF-8");

            try {
                // Timeout
                client.setDefaultTimeout(10 * 1000);

                client.connect(SMTP_SERVER, SMTP_PORT);

                // greet, switch to TLS, then greet again on the secured connection
                client.ehlo("localhost");
                if (!client.execTLS()) {
                    throw new Exception("STARTTLS failed " + client.getReplyString());
                }
                client.ehlo("localhost");

                client.sendCommand("AUTH XOAUTH2 " + authToken);
                checkReply(client);

                client.setSender(user.mAccountName);
                checkReply(client);

                client.addRecipient(recipient);
                checkReply(client);

                // Write body
                final Writer writer = client.sendMessageData();

                if (writer != null) {
                    // Send the subject line
                    SimpleSMTPHeader header =
                            new SimpleSMTPHeader(user.mAccountName, recipient, title);
                    writer.write(header.toString());
                    writer.write(body);

                    // Send the message
                    writer.close();

                    if (!client.completePendingCommand()) {
                        throw new Exception(
                                "Failure to send the email " + client.getReply()
                                        + client.getReplyString()
                        );
                    }

                    Log.get().d("Email sent to: " + recipient);

                } else {
                    throw new Exception(
                            "Failure to send the email " + client.getReply()
                                    + client.getReplyString()
                    );
                }
            } finally {
                // A failed logout neither skips the disconnect nor replaces the error.
                try {
                    client.logout();
                } catch (IOException e) {
                    // the connection is already gone
                }
                client.disconnect();
            }
        }

        private void checkReply(SMTPClient sc) throws Exception {
            if (SMTPReply.isNegativeTransient(sc.getReplyCode())) {
                throw new Exception(
                        "Transient SMTP error " + sc.getReply() + sc.getReplyString()
                );
            } else if (SMTPReply.isNegativePermanent(sc.getReplyCode())) {
                throw new Exception(
                        "Permanent SMTP error " + sc.getReply() + sc.getReplyString()
                );
            }
        }
    }

    public static class SendSmsCommand extends AsyncCommand {
        @Override
        protected boolean execute() {
            Log.get().method();

            List<BroadcastReminder> list =
                    ApplicationLive.getNotificationModel().querySMSNotifications();

            if (list.size() > 0) {
                GAHelper.trackEvent(GAHelper.EVENT.REMINDER_SMS, "REMINDER_SMS", 1L);

                SmsManager sms = SmsManager.getDefault();
                YTBroadcast broadcast = YTBroadcast.load();

                for (BroadcastReminder br : list) {
                    ArrayList<String> message =
                            sms.divideMessage(br.getCompleteMessage(broadcast.getPublicURL()));

                    for (String name : br.getNames()) {
                        try {
                            Log.get().d("SMS Sent to " + name);
                            sms.sendMultipartTextMessage(name, null, message, null, null);
                        } catch (Exception e) {
                            Log.get().e(e);
                        }
                    }
                }
            }

            return true;
        }
    }

    public static class ResultSendReminder {
    }
}
