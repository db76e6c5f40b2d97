// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK), written for this project.
// There is no Facebook sign-in service here; initialising only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
