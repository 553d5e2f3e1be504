/*
 * Stand-in for Google Play services' Plus (com.google.android.gms.plus), with the members the app
 * calls. Sign-in stand-in, together with auth and common in stubs/.
 *
 * PeopleApi.getCurrentPerson reads the signed-in account's profile from the server stand-in:
 * GET {live.api.server}/plus/v1/people/me (system property "live.api.server", by default
 * https://www.googleapis.com) with "Authorization: Bearer gms-<account name>", the token
 * GoogleAuthUtil gives. It reads displayName, name.givenName, name.familyName and image.url; with
 * no name object the display name is split at its last space. Call it off the main thread.
 */
package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient must be connected.");
            }
            return client.getAccountName();
        }
    }

    public static final class People {
        private People() {
        }

        /** The signed-in account's profile, or null when not connected or not readable. */
        public Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                String token = GoogleAuthUtil.getToken(client.getContext(), client.getAccountName(),
                        client.getTokenScope());
                URL url = new URL(System.getProperty("live.api.server", "https://www.googleapis.com")
                        + "/plus/v1/people/me");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + token);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                return parse(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static Person parse(JSONObject json) {
            String displayName = json.optString("displayName", "");
            JSONObject name = json.optJSONObject("name");
            String given;
            String family;
            if (name != null) {
                given = name.optString("givenName", "");
                family = name.optString("familyName", "");
            } else {
                int space = displayName.lastIndexOf(' ');
                given = space < 0 ? displayName : displayName.substring(0, space);
                family = space < 0 ? "" : displayName.substring(space + 1);
            }
            JSONObject image = json.optJSONObject("image");
            String imageUrl = image != null ? image.optString("url", null) : null;
            return new Person(given, family, imageUrl);
        }
    }
}
