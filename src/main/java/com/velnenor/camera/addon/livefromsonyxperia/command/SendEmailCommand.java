/*
 * Emails a broadcast reminder to every contact of every email reminder held by the notification
 * model. Each message goes through Gmail's SMTP server on port 587, using STARTTLS and an XOAUTH2
 * login built from the stored account name and token. execute calls sendMail once per contact, and
 * each call opens and closes its own SMTP session. A failure for one contact is logged and the
 * loop moves on, so the command reports SUCCESS whatever happened to the individual messages.
 * sendMail is synchronized, so calls on the same instance run one at a time.
 */
package com.velnenor.camera.addon.livefromsonyxperia.command;

import android.util.Base64;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.CommandResult;
import com.velnenor.camera.addon.livefromsonyxperia.helper.GoogleAnalyticsHelper;
import com.velnenor.camera.addon.livefromsonyxperia.model.BroadcastReminder;
import com.velnenor.camera.addon.livefromsonyxperia.model.User;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

public class SendEmailCommand extends AsyncCommand {

    private static final int SMTP_PORT = 587;
    private static final String SMTP_SERVER = "smtp.gmail.com";

    private final YTBroadcast mBroadcast;

    public SendEmailCommand(YTBroadcast broadcast, CommandListener listener) {
        super(CommandClient.COMMAND_SEND_EMAIL, listener);
        mBroadcast = broadcast;
    }

    @Override
    protected boolean execute() {

        Log.get().method();

        List<BroadcastReminder> list = ApplicationLive.getNotificationModel().queryEmailNotifications();
        // With no email reminders, no analytics event is sent and no mail goes out, but the result
        // is still SUCCESS.
        if (list.size() > 0) {

            GoogleAnalyticsHelper gaHelper = GoogleAnalyticsHelper.getInstance();
            gaHelper.trackEvent(GoogleAnalyticsHelper.EVENT_CATEGORY.REMINDER,
                    GoogleAnalyticsHelper.EVENT_ACTION.REMINDER_EMAIL, "REMINDER_EMAIL", 1L);

            for (BroadcastReminder reminder : list) {
                for (String contact : reminder.getNames()) {
                    try {
                        // The contact is trimmed before use as the recipient address, and the
                        // message text includes the broadcast's public URL.
                        sendMail(mBroadcast.mTitle, reminder.getCompleteMessage(mBroadcast.getPublicURL()), contact.trim());
                    } catch (Exception e) {
                        Log.get().e(e);
                    }
                }
            }
        }

        mResult.setResult(CommandResult.RESULT.SUCCESS);
        return true;
    }

    public synchronized void sendMail(String subject, String body, String toEmail) throws Exception {

        Log.get().method();

        // The user must already hold an account name and token; the XOAUTH2 fields are separated
        // by \1 (Ctrl-A), and Base64 flag 2 is NO_WRAP, which keeps the encoded string on one line
        // for the AUTH command.
        User user = ApplicationLive.getAccountModel().getUserAccount();

        // XOAUTH2 initial client response
        String userpassBase64 = Base64.encodeToString(
                ("user=" + user.mAccountName + "\1auth=Bearer " + user.mToken + "\1\1").getBytes("UTF-8"), 2);

        // "TLS" with the default non-implicit mode starts the session in plain text; the
        // encryption is negotiated later through execTLS (STARTTLS).
        final AuthenticatingSMTPClient client = new AuthenticatingSMTPClient("TLS", "UTF-8");
        boolean ret;
        int resp;
        try {
            // The 10000 ms default timeout bounds the socket connect.
            client.setDefaultTimeout(10000);
            client.connect(SMTP_SERVER, SMTP_PORT);
            Log.get().d("Connect");

            resp = client.ehlo("localhost");
            Log.get().d("EHLO: " + resp);

            ret = client.execTLS();
            Log.get().d("TLS: " + ret);
            if (!ret) {
                throw new Exception("STARTTLS failed " + client.getReplyString());
            }

            // EHLO is repeated after STARTTLS because the server announces its capabilities,
            // including AUTH, afresh over the encrypted channel.
            resp = client.ehlo("localhost");
            Log.get().d("EHLO: " + resp);

            resp = client.sendCommand("AUTH XOAUTH2 " + userpassBase64);
            Log.get().d("Auth: " + resp);

            // checkReply reads the code of the last reply, so each check covers the command just
            // before it; the EHLO replies are not checked.
            checkReply(client);

            ret = client.setSender(user.mAccountName);
            Log.get().d("Sender: " + ret);

            checkReply(client);

            ret = client.addRecipient(toEmail);
            Log.get().d("Recipient: " + ret);

            checkReply(client);

            // sendMessageData returns null when the server refuses DATA; that case is turned into
            // an exception below.
            Writer writer = client.sendMessageData();
            if (writer != null) {
                SimpleSMTPHeader header = new SimpleSMTPHeader(user.mAccountName, toEmail, subject);
                // The header text comes first and the body follows it directly.
                writer.write(header.toString());
                writer.write(body);
                writer.close();
                // completePendingCommand reads the server's reply to the end of the message data,
                // which tells whether the mail was accepted.
                if (!client.completePendingCommand()) {
                    throw new Exception("Failure to send the email " + client.getReply() + client.getReplyString());
                } else {
                    Log.get().d("Email sent");
                }
            } else {
                throw new Exception("Failure to send the email " + client.getReply() + client.getReplyString());
            }

        } catch (Exception e) {
            // Rethrown so that execute logs the failure against this contact and continues with
            // the next one.
            throw e;
        } finally {
            // Runs on success and failure alike, so the connection never stays open; a failed
            // logout neither skips the disconnect nor replaces the error that brought us here.
            try {
                client.logout();
            } catch (IOException e) {
                // the connection is already gone
            }
            client.disconnect();
        }
    }

    /**
     * 4xx codes become a transient error and 5xx codes a permanent one; 2xx and 3xx codes pass
     * without an exception.
     */
    private void checkReply(SMTPClient sc) throws Exception {
        if (SMTPReply.isNegativeTransient(sc.getReplyCode())) {
            throw new Exception("Transient SMTP error " + sc.getReply() + sc.getReplyString());
        } else if (SMTPReply.isNegativePermanent(sc.getReplyCode())) {
            throw new Exception("Permanent SMTP error " + sc.getReply() + sc.getReplyString());
        }
    }

}
