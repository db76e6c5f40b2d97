/*
 * Receives Firebase Cloud Messaging messages and shows each one as a system notification that
 * opens ActCallApp when tapped. onMessageReceived copies the notification title and body, plus
 * four keys from the data map, into a ClsFCM. sendNotification then builds the tap intent from
 * that object's action and data. It posts the notification with the app icons, the app color, a
 * custom sound and a big-text style.
 */
package br.com.telletec.taxion.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFCM;
import br.com.telletec.taxion.ui.ActCallApp;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //Calling method to generate notification
        ClsFCM fcm = new ClsFCM();
        // A data-only message has no notification part, so title and text are never set here and
        // the notification is built without them.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            fcm.setTitle(remoteMessage.getNotification().getTitle());
            fcm.setText(remoteMessage.getNotification().getBody());
        }
        if (remoteMessage.getData() != null) {
            // A key missing from the data map yields null; all four keys are read whatever the
            // action is.
            fcm.setCodsmartsis(remoteMessage.getData().get("codsmartsis"));
            fcm.setAction(remoteMessage.getData().get("action"));
            fcm.setData(remoteMessage.getData().get("data"));
            fcm.setToken(remoteMessage.getData().get("token"));
        }
        sendNotification(fcm);
    }

    //This method is only generating push notification
    private void sendNotification(ClsFCM fcm) {
        Intent intent = new Intent(this, ActCallApp.class);
        // The action string picks the screen to open; "C".equals(...) tolerates a null action, in
        // which case only a null typeScreen extra is added.
        intent.putExtra("typeScreen", fcm.getAction());

        if ("C".equals(fcm.getAction()))
            intent.putExtra("corridaID", fcm.getData());

        // CLEAR_TOP reuses an ActCallApp already in the task and drops the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notifications);
        // The large icon is decoded through AppSingleton's context, so that context must be
        // available whenever a message arrives.
        Bitmap iconTelletec = BitmapFactory.decodeResource(AppSingleton.getContext().getResources(), R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(iconTelletec);
        notificationBuilder.setContentTitle(fcm.getTitle());
        notificationBuilder.setColor(ContextCompat.getColor(AppSingleton.getContext(), R.color.blue_hover));
        notificationBuilder.setTicker(fcm.getText());
        notificationBuilder.setContentText(fcm.getText());
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(fcm.getText()));
        notificationBuilder.setAutoCancel(true);
        // The custom sound is addressed by resource id inside an android.resource URI built from
        // this package name.
        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.taxion_notifications);
        notificationBuilder.setSound(sound);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses notification id 0, so a new notification replaces the one still
        // showing.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
