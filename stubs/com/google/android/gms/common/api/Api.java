/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names an API added
 * to a GoogleApiClient (Plus.API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
