// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging), written for
// this project. There is no push server here: a plain Service; a run delivers a message the way the push
// service would, by calling onMessageReceived(new RemoteMessage(title, body, data)) on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
