// Stand-in for com.facebook.ProfileTracker (Facebook Android SDK), written for this project.
// The app only builds one (ClsFacebook.profileChangeFacebook, never called); nothing reports profile changes here.
package com.facebook;

public abstract class ProfileTracker {

    public ProfileTracker() {
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
