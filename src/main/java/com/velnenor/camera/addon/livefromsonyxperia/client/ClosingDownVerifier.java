package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * Posts the current date on EventBus, off the main thread. ActivityMain compares it with the
 * close-down date and shows the matching dialog.
 */
public class ClosingDownVerifier extends AsyncCommand {

    @Override
    protected boolean execute() {
        Log.get().method();
        EventBus.getDefault().post(new Date());
        return true;
    }
}
