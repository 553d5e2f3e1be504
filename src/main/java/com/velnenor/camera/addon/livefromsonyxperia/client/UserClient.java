/*
 * Manages one shared Google Play services client for Google+ sign-in with profile, YouTube and
 * mail scopes, and fills the stored YTUser with profile data. start() builds and connects the
 * client, and the outcome comes back through the connection callbacks. Those callbacks keep the
 * last failure and report through EventBus events, which login() and processActivityResult() then
 * act on. login() either reconnects or launches the stored failure's resolution activity, whose
 * result must be passed to processActivityResult(). getProfile() reads the profile either through
 * Play services on a background command or through a REST call with the saved bearer token; both
 * paths save YTUser and post ResultGetProfile.
 */
package com.velnenor.camera.addon.livefromsonyxperia.client;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTUser;
import com.velnenor.camera.addon.livefromsonyxperia.view.AlertDialogFragment;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentLogin;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

/**
 * Performs Google log in/out and reads account information.
 */
public class UserClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ServerAuthCodeCallbacks {

    /**
     * Space-separated list that GetProfileCommand prefixes with "oauth2:" to request a token. It
     * names the same five scopes the client is built with in start().
     */
    public static final String SCOPE = "https://www.googleapis.com/auth/plus.login "
            + "https://www.googleapis.com/auth/plus.me " + "profile "
            + "https://www.googleapis.com/auth/youtube " + "https://mail.google.com/";

    private static final String EMAIL_SCOPE = "https://mail.google.com/";

    private static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    /**
     * The base comes from the live.api.server system property, falling back to the public Google
     * API host, and the Plus v1 path is appended for UserAdapter's request.
     */
    private static final String GOOGLE_PLUS_SERVER = System.getProperty("live.api.server", "https://www.googleapis.com") + "/plus/v1/";

    /**
     * Passed to startResolutionForResult() in login(). processActivityResult() acts only when the
     * returned request code equals it.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Created on the first getInstance() call; later calls return the same object.
     */
    private static UserClient sInstance = null;

    /**
     * Set by callers. While it is false, login() does nothing and onConnectionSuspended() does not
     * reconnect.
     */
    public boolean mHasFocus = false;

    /**
     * Built in start() and null before it and after finish(). While it is null, getProfile() takes
     * the web path.
     */
    private GoogleApiClient mClient = null;

    /**
     * Last failure reported to onConnectionFailed(), cleared by start() and onConnected(). login()
     * uses it to choose between a plain connect() and launching that failure's resolution.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Event posted by onConnected(); it carries no data.
     */
    public static class ConnectedResult {
    }

    /**
     * Event posted once profile data has been saved into YTUser, by either profile path.
     */
    public static class ResultGetProfile {
    }

    /**
     * Constructor.
     */
    private UserClient() {
    }

    /**
     * Fetches singleton instance of this class.
     *
     * @return instance
     */
    public static final UserClient getInstance() {
        if (sInstance == null) {
            sInstance = new UserClient();
        }

        return sInstance;
    }

    /**
     * Starts up GooglePlayService connection.
     *
     * @param context Application.
     */
    public void start(Context context) {
        Log.get().method();

        // Each call builds a new client, so an earlier failure no longer applies. Connecting is
        // asynchronous, and the outcome arrives in onConnected() or onConnectionFailed().
        mConnectionResult = null;
        mClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(new Scope("profile"))
                .addScope(new Scope(YOUTUBE_SCOPE))
                .addScope(new Scope(EMAIL_SCOPE))
                .build();

        mClient.connect();
    }

    /**
     * Finishes GooglePlayService connection.
     */
    public void finish() {
        Log.get().method();

        if (mClient != null) {
            mClient.disconnect();
        }
        mClient = null;
    }

    @Override
    public void onConnected(Bundle result) {
        Log.get().d("UserClient:onConnected - result: " + result);
        // Clearing the failure here makes the next login() connect directly instead of starting a
        // resolution.
        mConnectionResult = null;

        EventBus.getDefault().post(new ConnectedResult());
    }

    @Override
    public void onConnectionSuspended(int result) {
        Log.get().d("UserClient:onConnectionSuspended - result: " + result);
        Log.get().method();

        // Reconnects only while focused and while finish() has not released the client; any
        // exception from connect() is logged and not rethrown.
        if (mHasFocus && mClient != null) {
            try {
                mClient.connect();
            } catch (Exception e) {
                Log.get().e(e);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.get().d("UserClient:onConnectionFailed - result: " + result);
        mConnectionResult = result;

        // SIGN_IN_REQUIRED with a saved token posts ExitDemoModeResult. Without a token nothing is
        // posted, and the stored result waits for login() to resolve it. Every other error posts
        // GoogleLoginResult.
        if (mConnectionResult != null && mConnectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
            if (YTUser.load().mToken != null) {
                EventBus.getDefault().post(new AlertDialogFragment.ExitDemoModeResult());
            }
        } else {
            EventBus.getDefault().post(new FragmentLogin.GoogleLoginResult());
        }
    }

    @Override
    public CheckResult onCheckServerAuthorization(String serverClientId, Set<Scope> scopes) {
        Log.get().method();
        return null;
    }

    @Override
    public boolean onUploadServerAuthCode(String idToken, String serverAuthCode) {
        Log.get().method();
        return false;
    }

    /**
     * Logs in to the google account.
     *
     * @param activity Target activity.
     */
    public void login(final Activity activity) {
        Log.get().method();

        // Runs only when focused, started and not yet connected. One result, flagged
        // mIsOldVersion, is posted whenever sign-in can't proceed: Play services unavailable, its
        // package not found, or its versionCode below the google_play_services_version resource.
        if (mHasFocus && mClient != null && !mClient.isConnected()) {
            FragmentLogin.GoogleLoginResult result = new FragmentLogin.GoogleLoginResult();
            result.mIsOldVersion = true;

            int status = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(ApplicationLive.getContext());

            if (status == ConnectionResult.SUCCESS) {
                try {
                    PackageInfo pkInfo = ApplicationLive.getContext().getPackageManager()
                            .getPackageInfo(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE,
                                    PackageManager.GET_META_DATA);

                    if (pkInfo.versionCode < ApplicationLive.getContext().getResources()
                            .getInteger(R.integer.google_play_services_version)) {
                        EventBus.getDefault().post(result);
                    } else {
                        // With no recorded failure, connect() starts a fresh attempt. Otherwise
                        // the failure's resolution activity is launched, and its outcome returns
                        // through processActivityResult().
                        if (mConnectionResult == null) {
                            mClient.connect();
                        } else {
                            mConnectionResult.startResolutionForResult(activity, REQUEST_CODE_SIGN_IN);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.get().e(e);
                    EventBus.getDefault().post(result);
                } catch (IntentSender.SendIntentException e) {
                    mClient.connect();
                }
            } else {
                EventBus.getDefault().post(result);
            }
        }
    }

    /**
     * Process logging result.
     *
     * @param request OAuth request code.
     * @param result Response code.
     */
    public void processActivityResult(int request, int result) {
        Log.get().method();

        // Only REQUEST_CODE_SIGN_IN is handled; any other request code is ignored.
        switch (request) {
            case REQUEST_CODE_SIGN_IN:
                // RESULT_OK reconnects so onConnected() can fire. Any other outcome posts
                // GoogleLoginResult, with mFailed set to false only for RESULT_CANCELED.
                if (result == Activity.RESULT_OK && mClient != null) {
                    mClient.connect();
                } else {
                    FragmentLogin.GoogleLoginResult ret =
                            new FragmentLogin.GoogleLoginResult();

                    if (result == Activity.RESULT_CANCELED) {
                        ret.mFailed = false;
                    }

                    EventBus.getDefault().post(ret);
                }
                break;
        }
    }

    /**
     * Log out from Google account.
     */
    public void logout() {
        Log.get().method();

        if (mClient != null) {
            // A connected client drops its default account and reconnects. A client that isn't
            // connected just starts connecting. Either way, the outcome arrives through the same
            // callbacks.
            if (mClient.isConnected()) {
                mClient.clearDefaultAccountAndReconnect();
            } else {
                mClient.connect();
            }
        }
    }

    /**
     * Sends request for user profile data.
     */
    public void getProfile() {
        Log.get().method();

        // The REST path is used when no client exists or the stored user signed in through the
        // browser flow.
        if (mClient == null || YTUser.load().mIsUsingWebLogin) {
            getProfileFromWeb();
        } else {
            new GetProfileCommand(mClient).start();
        }
    }

    private void getProfileFromWeb() {
        Log.get().method();

        // The token is read from YTUser on each request, so a token that WebLoginClient saved
        // later is still used.
        RequestInterceptor interceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade param) {
                param.addHeader("Authorization", "Bearer " + YTUser.load().mToken);
            }
        };

        RestAdapter restAdapter = new RestAdapter.Builder().setRequestInterceptor(interceptor)
                .setEndpoint(GOOGLE_PLUS_SERVER).build();
        UserAdapter adapter = restAdapter.create(UserAdapter.class);

        // Asynchronous; the response is handled in GetProfileCallback.
        adapter.getProfile(new GetProfileCallback());
    }

    /**
     * Reads the profile through Play services in the background. execute() returns true only when
     * the client is connected and every step, including the token fetch, completes without an
     * exception.
     */
    @SuppressWarnings("checkstyle:requirethistatic")
    private static class GetProfileCommand extends AsyncCommand {

        private GoogleApiClient mClient;

        public GetProfileCommand(GoogleApiClient client) {
            mClient = client;
        }

        @Override
        protected boolean execute() {
            Log.get().method();

            try {
                if (mClient.isConnected()) {
                    YTUser user = YTUser.load();
                    // These calls and the token fetch block, which is why they run in execute().
                    // Any exception they raise, including one from a null person or name, is
                    // caught below and yields false.
                    Person person = Plus.PeopleApi.getCurrentPerson(mClient);
                    user.mAccountName = Plus.AccountApi.getAccountName(mClient);
                    String userName = person.getName().getGivenName() + " " + person.getName().getFamilyName();

                    if (user.mUserName == null || !user.mUserName.equals(userName)) {
                        user.mUserName = userName;
                    }

                    if (person.getImage() != null) {
                        user.mUserPhoto = person.getImage().getUrl();
                    }

                    // The token for SCOPE is stored in YTUser, where getProfileFromWeb() later
                    // sends it as a bearer token.
                    user.mToken = GoogleAuthUtil.getToken(ApplicationLive.getContext(),
                            user.mAccountName, "oauth2:" + UserClient.SCOPE);

                    user.save();

                    return true;
                }
            } catch (Exception e) {
                Log.get().e(e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(boolean result) {
            Log.get().method();

            // Only success posts an event; a false result posts nothing.
            if (result) {
                EventBus.getDefault().post(new ResultGetProfile());
            }
        }
    }

    /**
     * Handles the REST profile response. The first email becomes the account name, falling back to
     * the display name when there is none. For example, no emails and displayName "Sam" give
     * mAccountName "Sam". The photo is replaced only when a URL is present.
     */
    private static class GetProfileCallback implements Callback<Profile> {

        @Override
        public void success(Profile res, Response response) {
            Log.get().method();

            YTUser user = YTUser.load();

            if (user.mUserName == null || !user.mUserName.equals(res.mDisplayName)) {
                user.mUserName = res.mDisplayName;
            }

            if (res.mEmailList != null && res.mEmailList.size() > 0) {
                user.mAccountName = res.mEmailList.get(0).mValue;
            } else if (user.mUserName != null && user.mUserName.length() > 0) {
                user.mAccountName = user.mUserName;
            }

            if (res.mImage != null && res.mImage.mUrl != null) {
                user.mUserPhoto = res.mImage.mUrl;
            }

            user.save();

            EventBus.getDefault().post(new ResultGetProfile());
        }

        @Override
        public void failure(RetrofitError error) {
            Log.get().method();
        }
    }

    @SuppressWarnings("checkstyle:visibilitymodifier")
    private static class Email {
        @SerializedName("value")
        public String mValue;
    }

    @SuppressWarnings("checkstyle:visibilitymodifier")
    private static class Image {
        @SerializedName("url")
        public String mUrl;
    }

    /**
     * Gson mapping of the profile fields used above. Response fields not declared here are
     * ignored.
     */
    @SuppressWarnings("checkstyle:visibilitymodifier")
    private static class Profile {
        @SerializedName("displayName")
        public String mDisplayName;

        @SerializedName("image")
        public Image mImage;

        @SerializedName("emails")
        public List<Email> mEmailList;

    }

    /**
     * Retrofit interface. Because getProfile() takes a callback, the call runs asynchronously and
     * its result goes to that callback.
     */
    private interface UserAdapter {
        @GET("/people/me")
        void getProfile(Callback<Profile> cb);
    }
}
