// Stand-in for com.facebook.FacebookException (Facebook Android SDK), written for this project.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
