/*
 * Holds the four localized share texts for a broadcast link. update fills all of them from the
 * app's string resources through ApplicationLive's context and places the URL on its own line
 * inside the body text. Each getter returns null until update has run, and setPlainBody can
 * replace the plain body afterwards.
 */
package com.velnenor.camera.addon.livefromsonyxperia.model;

import android.content.Context;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;

public class ShareData {

    private String headerText;
    private String subject;
    private String body;
    private String plainBody;

    public void update(String url) {

        Context context = ApplicationLive.getContext();
        this.headerText = context.getResources().getString(R.string.SHARE_BROADCAST_OPTION_ALL);
        this.subject = context.getResources().getString(R.string.SHARE_MESSAGE_SUBJECT_TXT);
        this.body = context.getResources().getString(R.string.SHARE_MESSAGE_BODY_TEXT, "\n" + url);
        this.plainBody = context.getResources().getString(R.string.SHARE_MESSAGE_BODY_PLAIN_TEXT);

    }

    public String getHeaderText() {
        return this.headerText;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getBody() {
        return this.body;
    }

    public String getPlainBody() {
        return this.plainBody;
    }

    public void setPlainBody(String plainBody) {
        this.plainBody = plainBody;
    }

}
