/*
 * Runs the OAuth 2.0 exchange with Google through Retrofit and keeps the resulting tokens in
 * YTUser. getLoginUrl builds the browser URL that yields an authorization code. getTokenFromAuth
 * trades that code for an access and a refresh token, clears the previous account's stored data,
 * saves the new tokens and reports to a FragmentHome. refreshToken later uses the saved refresh
 * token to get a new access token. Both requests are asynchronous, so results arrive only in
 * Retrofit callbacks.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.POST;
import retrofit.http.QueryMap;

public class LoginClient {

    /**
     * Each host can be replaced through a system property and falls back to Google's public host;
     * the path is appended after the property value, so the property should hold only scheme and
     * host.
     */
    private static final String GOOGLE_LOGIN_SERVER = System.getProperty("live.accounts.server", "https://accounts.google.com") + "/o/oauth2/";
    private static final String GOOGLE_OAUTH_SERVER = System.getProperty("live.api.server", "https://www.googleapis.com") + "/oauth2/v3";
    private static final String PLUS_LOGIN_SCOPE = "profile";
    private static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
    /**
     * Out-of-band redirect: the code is shown to the user rather than sent to a URI, and the same
     * value goes out again in getTokenFromAuth so the exchange matches the authorization request.
     */
    private static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    private static final String CLI_ID = "qHxWv//l/dgK+8FMmUR1XBcc2H0eNVSn03R+Rbl6eveYZgL98ptnqk56dy3HNGJuBekXsG1AYeFGvfdX9tjMs6mJwnwVkP9PqY3r5NfbsmQ=";
    private static final String CLI_SEC = "CY4SY716T+J4/kmZS6Smkut7S3ZN7TRu0dahF9vZnvc=";

    /**
     * Weak, so a pending request doesn't keep the fragment alive; each getTokenFromAuth call
     * overwrites it, so only the latest caller is told the result.
     */
    private WeakReference<FragmentHome> mListener;

    /**
     * Gson target for the token response; any field missing from the JSON stays null.
     */
    private static class Login {

        @SerializedName("access_token")
        public String mAccessToken;

        @SerializedName("refresh_token")
        public String mRefreshToken;

    }

    /**
     * Both methods post to the same /token path and differ only in the query map the caller
     * builds; the void return with a Callback makes each call asynchronous.
     */
    private interface LoginAdapter {
        @POST("/token")
        void refreshToken(
                @QueryMap Map<String, String> queryMap, Callback<Login> callback);
        @POST("/token")
        void getTokenFromAuth(
                @QueryMap Map<String, String> queryMap, Callback<Login> callback);
    }


    public void refreshToken() {
        RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
            }
        };

        RestAdapter adapter =
                new RestAdapter.Builder().setRequestInterceptor(interceptor)
                        .setEndpoint(GOOGLE_OAUTH_SERVER)
                        .build();

        HashMap<String, String> map = new HashMap<>();
        map.put("client_id", ApplicationLive.getPlainData(CLI_ID));
        map.put("client_secret", ApplicationLive.getPlainData(CLI_SEC));
        map.put("refresh_token", YTUser.load().mRefreshToken);
        // The refresh grant sends the refresh token saved by an earlier successful
        // getTokenFromAuth.
        map.put("grant_type", "refresh_token");

        LoginAdapter client = adapter.create(LoginAdapter.class);
        client.refreshToken(map, new Callback<Login>() {

            @Override
            public void success(Login login, Response response) {
                Log.get().method();

                // Only mToken is replaced; the user is reloaded and saved, so the stored refresh
                // token and flags are kept.
                YTUser ytUser = YTUser.load();
                ytUser.mToken = login.mAccessToken;
                ytUser.save();
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged; the old token stays in YTUser and no caller is told.
                Log.get().method();
            }

        });

    }

    public void getTokenFromAuth(String authKey, FragmentHome listener) {
        Log.get().method();

        mListener = new WeakReference<>(listener);

        RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                request.addHeader("Content-Type","application/x-www-form-urlencoded");
            }
        };

        RestAdapter adapter =
                new RestAdapter.Builder().setRequestInterceptor(interceptor)
                        .setEndpoint(GOOGLE_OAUTH_SERVER)
                        .build();

        HashMap<String, String> map = new HashMap<>();
        // The authorization-code grant needs the same redirect_uri that getLoginUrl sent.
        map.put("code", authKey);
        map.put("client_id", ApplicationLive.getPlainData(CLI_ID));
        map.put("client_secret", ApplicationLive.getPlainData(CLI_SEC));
        map.put("redirect_uri", OAUTH_REDIRECT_URI);
        map.put("grant_type", "authorization_code");

        LoginAdapter client = adapter.create(LoginAdapter.class);
        client.getTokenFromAuth(map, new GetTokenFromAuthCallback());

    }

    private class GetTokenFromAuthCallback implements Callback<Login> {

        @Override
        public void success(Login login, Response response) {
            Log.get().method();

            // Wipes stream, broadcast, notification and user data before the new tokens are
            // written, so a new login doesn't inherit the previous account's records.
            YTLiveStream.delete();
            YTBroadcast.delete();
            ApplicationLive.getNotificationModel().deleteAll();
            YTUser.delete();

            YTUser ytUser = YTUser.load();
            ytUser.mToken = login.mAccessToken;
            ytUser.mRefreshToken = login.mRefreshToken;
            ytUser.mEnabledFeature = false;
            ytUser.mIsUsingWebLogin = true;
            ytUser.save();

            FragmentHome listener = mListener.get();
            if (listener != null) {
                listener.getTokenFromAuthFinished(ResultError.CODE.NONE);
            }

        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();
            FragmentHome listener = mListener.get();
            if (listener != null) {
                listener.getTokenFromAuthFinished(ResultError.CODE.SERVER_ERROR);
            }
        }

    }

    /**
     * access_type=offline asks Google for a refresh token along with the code, which refreshToken
     * later relies on.
     */
    public static final String getLoginUrl() {
        Log.get().method();

        StringBuilder sb = new StringBuilder();
        sb.append(GOOGLE_LOGIN_SERVER)
                .append("auth?")
                .append("client_id=").append(ApplicationLive.getPlainData(CLI_ID))
                .append("&")
                .append("redirect_uri=").append(OAUTH_REDIRECT_URI)
                .append("&")
                .append("scope=").append(YOUTUBE_SCOPE).append(" ").append(PLUS_LOGIN_SCOPE)
                .append("&")
                .append("response_type=code")
                .append("&")
                .append("access_type=offline");
        return sb.toString();
    }

}
