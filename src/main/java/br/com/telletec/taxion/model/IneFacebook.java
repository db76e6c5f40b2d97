/*
 * Callback for Facebook sign-in work: a finished user, an avatar Bitmap, a failure message or no
 * connection. Every method except onAvatar carries the IneUser.TypeAction it answers.
 */
package br.com.telletec.taxion.model;

import android.graphics.Bitmap;

public interface IneFacebook {
    void onComplete(IneUser.TypeAction typeAction, ClsUser user);

    void onAvatar(Bitmap bitmap);

    void onFailure(IneUser.TypeAction typeAction, String errorMesage);

    void onNotInternet(IneUser.TypeAction typeAction);
}
