/*
 * Fills the account model's User from a connected PlusClient: the account name, the given and
 * family name, and the photo URL. It then obtains an OAuth2 token for all the scopes in SCOPE and
 * saves the User back. The DOWNLOAD_IMAGE flag in the result bundle tells the listener whether a
 * photo URL was found. The flag is written false before anything can throw, so it is present even
 * when the command fails. Any exception is logged and leaves the result unset, while execute still
 * returns true.
 */
package com.velnenor.camera.addon.livefromsonyxperia.command;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.AsyncCommand;
import com.velnenor.camera.addon.livefromsonyxperia.common.command.CommandResult;
import com.velnenor.camera.addon.livefromsonyxperia.model.User;

public class GetUserDataCommand extends AsyncCommand {

    private PlusClient mClient;

    public static final String DOWNLOAD_IMAGE = "GetUserDataCommand_DOWNLOAD_IMAGE";
    /*
     * Youtube scope
     */
    public static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
    public static final String EMAIL_SCOPE = "https://mail.google.com/";

    public static final String SCOPE =
        "https://www.googleapis.com/auth/plus.login " +
        "https://www.googleapis.com/auth/plus.me " +
        "profile " + YOUTUBE_SCOPE + " " + EMAIL_SCOPE;

    public GetUserDataCommand(PlusClient client, CommandListener listener) {
        super(CommandClient.COMMAND_GET_USER_DATA, listener);
        mClient = client;
    }

    @Override
    protected boolean execute() {

        Log.get().method();

        mResult.getData().putBoolean(DOWNLOAD_IMAGE, false);

        try {
            User user = ApplicationLive.getAccountModel().getUserAccount();
            user.mAccountName = mClient.getAccountName();
            Person toShow = mClient.getCurrentPerson();
            String name = toShow.getName().getGivenName() + " " + toShow.getName().getFamilyName();

            if (user.mUserName == null || !user.mUserName.equals(name)) {
                user.mUserName = name;
            }

            if (toShow.getImage() != null) {
                String photo = toShow.getImage().getUrl();
                user.mUserPhoto = photo;
                mResult.getData().putBoolean(DOWNLOAD_IMAGE, true);
            }

            // GoogleAuthUtil.getToken blocks on network I/O, so this command must run off the main
            // thread.
            user.mToken = GoogleAuthUtil.getToken(ApplicationLive.getContext(), user.mAccountName, "oauth2:" + SCOPE);

            ApplicationLive.getAccountModel().setAccount(user);

            mResult.setResult(CommandResult.RESULT.SUCCESS);

        } catch (Exception e) {
            Log.get().e(e);
        }

        return true;
    }

}
