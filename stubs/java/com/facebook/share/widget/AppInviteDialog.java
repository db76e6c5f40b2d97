// Stand-in for com.facebook.share.widget.AppInviteDialog (Facebook Android SDK), written for this project.
// There is no Facebook here, so the invite cannot show: canShow() is false and show() does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent appInviteContent) {
    }
}
