// Stand-in for com.facebook.Profile (Facebook Android SDK), written for this project. Only the type is used.
package com.facebook;

public final class Profile {

    private Profile() {
    }
}
