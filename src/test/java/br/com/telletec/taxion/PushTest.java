/*
 * Feeds Firebase messages straight into MyFirebaseMessagingService.onMessageReceived and follows
 * the notification it posts: its title and text, the tap intent to ActCallApp, and on to ActMain
 * and the ride screen ActDispatch. The first test also checks that the login run on that launch
 * sends the Firebase device token to the server and stores it in the local user. The second sends
 * a message with no title or body and checks that the posted notification's tap intent still opens
 * ActCallApp with the ride id.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import br.com.telletec.taxion.fcm.MyFirebaseMessagingService;
import br.com.telletec.taxion.ui.ActCallApp;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    @Test
    public void aRidePushIsShownAndOpensTheRideAfterTheLoginWhichRegistersTheDeviceToken() {
        // A stored user and a device fix let the launch that follows log in and place the pickup.
        storeUser("Maria Silva", "maria@example.com", "11987654321", "segredo1");
        setDevicePosition(-23.5614, -46.6559);
        App.setOpenActMain(false); // the app is not running when the push arrives
        Map<String, String> data = new HashMap<>();
        // The data carries a codsmartsis value, action "C" and ride id 42 under "data".
        data.put("codsmartsis", "1");
        data.put("action", "C");
        data.put("data", "42");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("Taxion", "Seu táxi está a caminho", data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the posted notification under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Taxion", shadowOf(notification).getContentTitle().toString());
        assertEquals("Seu táxi está a caminho", shadowOf(notification).getContentText().toString());

        // getSavedIntent gives the intent the notification's PendingIntent would fire on tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity callApp = Robolectric.buildActivity(ActCallApp.class, tap).setup().get();
        // ActCallApp finishes straight away, having started ActMain with the intent used on the
        // next line.
        assertTrue(callApp.isFinishing());
        ActMain main = Robolectric.buildActivity(ActMain.class, shadowOf(callApp).getNextStartedActivity()).setup().get();

        Intent[] ride = new Intent[1];
        waitFor("ride screen", () -> (ride[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ActDispatch.class.getName(), ride[0].getComponent().getClassName());
        // The push's ride id and action reach ActDispatch as the "corridaId" and "typeScreen"
        // extras.
        assertEquals("42", ride[0].getStringExtra("corridaId"));
        assertEquals("C", ride[0].getStringExtra("typeScreen"));

        // The token the Firebase library reports on this device, expected on both sides below.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("device token on the server", () -> token.equals(TaxionServer.deviceToken("maria@example.com")));
        waitFor("device token on the phone", () -> token.equals(App.getAppStatus().getUser().getRegisterGCM()));
    }

    @Test
    public void aDataOnlyRidePushIsShownAndOpensTheApp() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "C");
        data.put("data", "42");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(null, null, data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 again; only its tap intent is checked.
        Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(ActCallApp.class.getName(), tap.getComponent().getClassName());
        // In this tap intent the ride id is under "corridaID", a different key from the one
        // ActDispatch receives.
        assertEquals("42", tap.getStringExtra("corridaID"));
    }
}
