// Stand-in for com.facebook.AccessTokenTracker (Facebook Android SDK), written for this project.
// The app only builds one (ClsFacebook.loginFacebook, never called); nothing reports token changes here.
package com.facebook;

public abstract class AccessTokenTracker {

    /**
     * Unlike the SDK, this starts no tracking.
     */
    public AccessTokenTracker() {
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
