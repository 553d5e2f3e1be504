/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth), with the one
 * call the app makes. Sign-in stand-in: part of the set in com.google.android.gms.* in stubs/.
 *
 * Token rule shared with the server stand-in: the token for a Google account ("com.google") held
 * in Android's AccountManager is "gms-" followed by the account name, for instance
 * "gms-someone@gmail.com". The server stand-in accepts every token that starts with "gms-" as
 * that account's. An account name that AccountManager does not hold gets a GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Prefix of every token this stand-in hands out. */
    public static final String TOKEN_PREFIX = "gms-";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + account.name;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
