/*
 * Stand-in for Google Play services' GoogleAuthException (com.google.android.gms.auth): what
 * GoogleAuthUtil.getToken throws when it cannot give a token.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
