/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), with
 * the members the app calls. Sign-in stand-in, together with auth, common and plus in stubs/.
 *
 * connect() answers on the main thread, as the real client does. It succeeds with the app's
 * Google account: the first Google account ("com.google") in Android's AccountManager, once the
 * sign-in (ConnectionResult.startResolutionForResult, the account chooser) picked it. The picked
 * name is kept in the shared preferences "gms_sign_in", key "default_account", across starts, as
 * Play services keep it; clearDefaultAccountAndReconnect() forgets it. Without such an account
 * connect() reports ConnectionResult.SIGN_IN_REQUIRED to the connection-failed listeners.
 * Tokens: see GoogleAuthUtil ("gms-" + account name).
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    private static final String PREFERENCES = "gms_sign_in";
    private static final String KEY_ACCOUNT = "default_account";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String serverClientId, Set<Scope> scopes);

        boolean onUploadServerAuthCode(String idToken, String serverAuthCode);

        final class CheckResult {
            private CheckResult() {
            }
        }
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners =
                new ArrayList<OnConnectionFailedListener>();
        private final Set<Api> mApis = new LinkedHashSet<Api>();
        private final Set<Scope> mScopes = new LinkedHashSet<Scope>();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Set<Scope> mScopes;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAccountName = null;
    private boolean mConnecting = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
        mScopes = new LinkedHashSet<Scope>(builder.mScopes);
    }

    public void connect() {
        if (mConnecting || isConnected()) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected meanwhile
                }
                mConnecting = false;
                String account = findDefaultAccount(mContext);
                if (account != null) {
                    mAccountName = account;
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mAccountName = null;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    public void clearDefaultAccountAndReconnect() {
        mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_ACCOUNT).apply();
        disconnect();
        connect();
    }

    public Context getContext() {
        return mContext;
    }

    /** Stand-in glue for Plus: the connected account's name, or null. */
    public String getAccountName() {
        return mAccountName;
    }

    /** Stand-in glue for Plus: "oauth2:" and the client's scopes, to ask GoogleAuthUtil for a token. */
    public String getTokenScope() {
        StringBuilder scope = new StringBuilder("oauth2:");
        for (Scope s : mScopes) {
            scope.append(s).append(' ');
        }
        return scope.toString().trim();
    }

    /** Stand-in glue for the account chooser (ConnectionResult): remembers the app's account. */
    public static void setDefaultAccount(Context context, String accountName) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACCOUNT, accountName).apply();
    }

    private static String findDefaultAccount(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_ACCOUNT, null);
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return name;
            }
        }
        return null;
    }
}
