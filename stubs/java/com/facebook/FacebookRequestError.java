// Stand-in for com.facebook.FacebookRequestError (Facebook Android SDK), written for this project.
// Only the type: the stand-in Graph requests never fail (GraphResponse.getError() is null).
package com.facebook;

public final class FacebookRequestError {

    private FacebookRequestError() {
    }
}
