// Stand-in for com.facebook.login.LoginManager (Facebook Android SDK), written for this project.
// There is no Facebook sign-in service here: logInWithReadPermissions starts the stand-in FacebookActivity for
// result (REQUEST_CODE); the CallbackManager the app hands that result to reports onSuccess with a new
// AccessToken (RESULT_OK, an account signed in with signInForTest), onCancel (RESULT_CANCELED) or onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    /** Request code of the sign-in screen; none of the app's own request codes. */
    public static final int REQUEST_CODE = 0xFB01;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * Test only: signs the account in at the stand-in Facebook, so that the next logins succeed with it
     * (id, name and email come back from GraphRequest.newMeRequest). A null id signs it out again.
     */
    public static void signInForTest(String id, String name, String email) {
        FacebookActivity.signInForTest(id, name, email);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null
                        && data.getStringExtra(FacebookActivity.EXTRA_ID) != null) {
                    AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(),
                            data.getStringExtra(FacebookActivity.EXTRA_ID),
                            data.getStringExtra(FacebookActivity.EXTRA_NAME),
                            data.getStringExtra(FacebookActivity.EXTRA_EMAIL));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onError(new FacebookException("Facebook login failed"));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
