/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common).
 *
 * GoogleApiClient reports SIGN_IN_REQUIRED while the app has no signed-in Google account. Its
 * resolution stands in for the account chooser: it picks the first Google account ("com.google")
 * in Android's AccountManager, remembers it as the app's account (GoogleApiClient then connects
 * with it) and returns RESULT_OK to the activity's onActivityResult; with no Google account it
 * returns RESULT_FIRST_USER, a failed sign-in.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (mErrorCode != SIGN_IN_REQUIRED) {
            throw new IntentSender.SendIntentException("No resolution for " + this);
        }
        // The chooser answers later, as an activity started for result would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(activity)
                        .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                int resultCode = Activity.RESULT_FIRST_USER;
                if (accounts.length > 0) {
                    GoogleApiClient.setDefaultAccount(activity, accounts[0].name);
                    resultCode = Activity.RESULT_OK;
                }
                deliverResult(activity, requestCode, resultCode);
            }
        });
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
                    Intent.class);
            method.setAccessible(true);
            method.invoke(activity, requestCode, resultCode, null);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}
