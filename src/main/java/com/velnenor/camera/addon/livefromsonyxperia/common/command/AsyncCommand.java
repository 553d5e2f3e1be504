/*
 * Runs a subclass's execute() on the AsyncTask thread pool and reports completion to a weakly held
 * listener, handing it the shared CommandResult that subclasses fill in. start() wraps the command
 * in a CommandTask whose background step calls execute() and whose post step calls onPostExecute,
 * while onUpdate lets subclasses push progress codes through the same listener.
 */
package com.velnenor.camera.addon.livefromsonyxperia.common.command;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncCommand {

    public interface CommandListener {

        void onCommandUpdate(int updateCode, CommandResult result);
        
        void onCommandFinished(CommandResult result);

    }

    protected CommandResult mResult = null;

    protected final Context mContext = ApplicationLive.getContext();

    /**
     * Held weakly so a pending command does not keep its listener alive; once the listener is
     * collected, onPostExecute and onUpdate skip the callback without error.
     */
    private WeakReference<CommandListener> mListener;

    /**
     * A command without id or listener, for subclasses that report through onPostExecute or
     * EventBus themselves.
     */
    public AsyncCommand() {
        this(0, null);
    }

    public AsyncCommand(int commandId, CommandListener listener) {
        this.mListener = new WeakReference<AsyncCommand.CommandListener>(listener);
        // The result starts as ERROR (see CommandResult), so a subclass must set SUCCESS itself
        // for a successful run.
        this.mResult = new CommandResult(commandId);
    }

    private class CommandTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return AsyncCommand.this.execute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AsyncCommand.this.onPostExecute(result);
        }

    }

    public final void start() {
        try {
            // THREAD_POOL_EXECUTOR lets commands run in parallel rather than one at a time on the
            // default serial executor.
            new CommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } catch (RejectedExecutionException e) {
            Log.get().e(
                    "Could not execute task: " + mResult.getCommandId() + " with error "
                            + e.getLocalizedMessage());
            // When the pool refuses the task, completion is reported at once on the calling thread
            // with false, so the listener still hears back.
            this.onPostExecute(false);
        }
    }
    
    /**
     * The boolean is not forwarded; the listener only sees mResult, whose state the subclass must
     * set during execute().
     */
    protected void onPostExecute(boolean result) {
        CommandListener listener = mListener.get();
        if (listener != null) {
            listener.onCommandFinished(this.mResult);
        }
        
    }

    protected void onUpdate(int code) {
        CommandListener listener = mListener.get();
        if (listener != null) {
            listener.onCommandUpdate(code, this.mResult);
        }        
    }

    public void setListener(CommandListener listener) {
        // Clearing the old reference first means the previous listener receives no further
        // callbacks.
        mListener.clear();
        mListener = new WeakReference<AsyncCommand.CommandListener>(listener);
    }

    /**
     * The default does no work and reports true; subclasses override it, and it runs on a
     * background thread, not the main thread.
     */
    protected boolean execute() {
        return true;
    }
}
