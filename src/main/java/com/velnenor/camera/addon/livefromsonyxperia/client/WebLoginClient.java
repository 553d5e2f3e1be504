/*
 * Implements the browser-based OAuth 2.0 sign-in for a Google account. getLoginUrl() builds the
 * authorization URL with the out-of-band redirect, so the user receives a code to bring back.
 * getTokenFromAuth() exchanges that code at the token endpoint and clears stored stream,
 * broadcast, notification and user data. It then saves the new access and refresh tokens marked as
 * a web login and posts GetTokenFromAuthEvent. refreshToken() later uses the saved refresh token
 * to replace only the access token; both token calls are asynchronous Retrofit posts through
 * LoginAdapter.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTBroadcast;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.POST;
import retrofit.http.QueryMap;

/**
 * Logs in by web browser.
 */
public class WebLoginClient {

    /**
     * Kept in a stored form and passed through ApplicationLive.getPlainData() at every use, both
     * in the login URL and in token requests.
     */
    private static final String CLI_ID =
            "qHxWv//l/dgK+8FMmUR1XBcc2H0eNVSn03R+Rbl6eveYZgL98ptnqk56dy3HNGJuBekXsG1AYeFGvfdX9tjMs6mJwnwVkP9PqY3r5NfbsmQ=";

    /**
     * Passed through getPlainData() the same way, and sent only in the two token requests.
     */
    private static final String CLI_SEC =
            "CY4SY716T+J4/kmZS6Smkut7S3ZN7TRu0dahF9vZnvc=";

    /**
     * Token endpoint base, overridable through the live.api.server system property.
     */
    private static final String GOOGLE_OAUTH_SERVER = System.getProperty("live.api.server", "https://www.googleapis.com") + "/oauth2/v3";

    /**
     * Authorization page base, overridable through the live.accounts.server system property.
     */
    private static final String GOOGLE_LOGIN_SERVER = System.getProperty("live.accounts.server", "https://accounts.google.com") + "/o/oauth2/";

    private static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    private static final String PLUS_LOGIN_SCOPE = "profile";

    /**
     * Out-of-band redirect. It must be identical in getLoginUrl() and in the code exchange,
     * because the token endpoint checks that they match.
     */
    private static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * Constructor.
     */
    public WebLoginClient() {
    }

    /**
     * Refreshes an access token.
     */
    public void refreshToken() {
        RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade param) {
                param.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        };

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setRequestInterceptor(interceptor)
                .setEndpoint(GOOGLE_OAUTH_SERVER)
                .build();

        HashMap<String, String> map = new HashMap<>();

        map.put("client_id", ApplicationLive.getPlainData(CLI_ID));
        map.put("client_secret", ApplicationLive.getPlainData(CLI_SEC));
        map.put("refresh_token", YTUser.load().mRefreshToken);
        // Refresh grant: success overwrites only mToken and keeps the stored refresh token.
        // Failure only logs and posts no event.
        map.put("grant_type", "refresh_token");

        LoginAdapter adapter = restAdapter.create(LoginAdapter.class);

        adapter.refreshToken(map, new Callback<Login>() {
            @Override
            public void success(Login res, Response response) {
                Log.get().method();

                YTUser user = YTUser.load();
                user.mToken = res.mAccessToken;
                user.save();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.get().method();
            }
        });
    }

    /**
     * Fetches user token and refresh token from the web login result.
     *
     * @param authCode Code.
     */
    public void getTokenFromAuth(String authCode) {
        Log.get().method();

        RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade param) {
                param.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        };

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setRequestInterceptor(interceptor)
                .setEndpoint(GOOGLE_OAUTH_SERVER)
                .build();

        HashMap<String, String> map = new HashMap<>();

        map.put("code", authCode);
        map.put("client_id", ApplicationLive.getPlainData(CLI_ID));
        map.put("client_secret", ApplicationLive.getPlainData(CLI_SEC));
        map.put("redirect_uri", OAUTH_REDIRECT_URI);
        // The authorization_code grant uses the same redirect URI that getLoginUrl() sent.
        map.put("grant_type", "authorization_code");

        LoginAdapter adapter = restAdapter.create(LoginAdapter.class);

        adapter.getTokenFromAuth(map, new GetTokenFromAuthCallback());
    }

    /**
     * Portrays a login url for web login.
     *
     * @return Url.
     */
    public static final String getLoginUrl() {
        Log.get().method();

        StringBuilder builder = new StringBuilder();
        // The scope value joins the YouTube scope and "profile" with a space. access_type=offline
        // asks for a refresh token as well, which refreshToken() later depends on.
        builder.append(GOOGLE_LOGIN_SERVER)
                .append("auth?")
                .append("client_id=").append(ApplicationLive.getPlainData(CLI_ID))
                .append("&")
                .append("redirect_uri=").append(OAUTH_REDIRECT_URI)
                .append("&")
                .append("scope=").append(YOUTUBE_SCOPE).append(" ").append(PLUS_LOGIN_SCOPE)
                .append("&")
                .append("response_type=").append("code")
                .append("&")
                .append("access_type=").append("offline");

        return builder.toString();
    }

    @SuppressWarnings("checkstyle:requirethistatic")
    private class GetTokenFromAuthCallback implements Callback<Login> {

        @Override
        public void success(Login res, Response response) {
            Log.get().method();

            // Deletes stream, broadcast, notification and user data from any earlier account
            // before the new tokens are stored.
            YTLiveStream.delete();
            YTBroadcast.delete();
            ApplicationLive.getNotificationModel().deleteAll();
            YTUser.delete();

            YTUser user = YTUser.load();
            user.mToken = res.mAccessToken;
            user.mRefreshToken = res.mRefreshToken;
            // mIsUsingWebLogin makes UserClient.getProfile() use the REST profile path with this
            // access token.
            user.mEnabledFeature = false;
            user.mIsUsingWebLogin = true;

            user.save();

            EventBus.getDefault().post(new GetTokenFromAuthEvent(true));
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();

            EventBus.getDefault().post(new GetTokenFromAuthEvent(false));
        }
    }

    @SuppressWarnings("checkstyle:visibilitymodifier")
    private static class Login {
        @SerializedName("access_token")
        public String mAccessToken;

        @SerializedName("refresh_token")
        public String mRefreshToken;
    }

    private interface LoginAdapter {
        /**
         * Both methods post to the same path; only grant_type in the map tells the two requests
         * apart.
         */
        @POST("/token")
        void refreshToken(@QueryMap Map<String, String> map,
                Callback<Login> cb);

        @POST("/token")
        void getTokenFromAuth(@QueryMap Map<String, String> map,
                Callback<Login> cb);
    }

    /**
     * mSuccess is true after the tokens are saved, and false when the code exchange request fails.
     */
    public static class GetTokenFromAuthEvent {

        public final boolean mSuccess;

        public GetTokenFromAuthEvent(boolean success) {
            mSuccess = success;
        }
    }
}
