/*
 * Holds the outcome of one command: its id, a SUCCESS, ERROR or UPDATE state that starts as ERROR,
 * and a Bundle carrying an error code plus any extra data.
 */
package com.velnenor.camera.addon.livefromsonyxperia.common.command;

import android.os.Bundle;

public class CommandResult {

    public enum RESULT {
        SUCCESS, ERROR, UPDATE
    }

    private static final String RESULT_CODE_DETAIL = "CommandResult_RESULT_CODE_DETAIL";

    private int mCommandId;
    private RESULT mResult;
    private Bundle mBundle = null;

    public CommandResult(int commandId) {
        this.mCommandId = commandId;
        this.mResult = RESULT.ERROR;
        this.mBundle = new Bundle();
    }

    public int getCommandId() {
        return mCommandId;
    }

    public RESULT getResult() {
        return mResult;
    }

    public void setResult(RESULT result) {
        this.mResult = result;
    }

    public int getErrorCode() {
        // Returns 0 when no error code was set.
        return mBundle.getInt(RESULT_CODE_DETAIL, 0);
    }

    public void setErrorCode(int errorCode) {
        mBundle.putInt(RESULT_CODE_DETAIL, errorCode);
    }

    public Bundle getData() {
        return mBundle;
    }

    public void setData(Bundle data) {
        // Merges into the existing bundle rather than replacing it, so a data bundle holding the
        // error-code key overwrites the stored error code.
        mBundle.putAll(data);
    }
}
