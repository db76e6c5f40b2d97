// Stand-in for com.facebook.GraphRequest (Facebook Android SDK), written for this project.
// There is no Graph API here: the "me" request answers, on the main Looper, with the account the access token
// was signed in for: {id, name, email, first_name, last_name}, and a GraphResponse without error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse(null));
            }
        });
    }

    private JSONObject me() {
        JSONObject me = new JSONObject();
        try {
            String name = accessToken.name == null ? "" : accessToken.name.trim();
            int space = name.indexOf(' ');
            me.put("id", accessToken.userId);
            me.put("name", name);
            me.put("email", accessToken.email);
            me.put("first_name", space < 0 ? name : name.substring(0, space));
            me.put("last_name", space < 0 ? "" : name.substring(space + 1).trim());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
