package br.com.telletec.taxion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric and against the replacement server: the launcher activity
 * from the manifest's intent, then each activity it starts, printing what each screen shows.
 * Not part of the test suite: run it with the README's start command.
 */
public class AppLauncher extends AppTestCase {

    @Test
    public void launch() throws Exception {
        // The position must be set before the launcher activity is built, so that any location
        // lookup it makes finds a last known fix.
        setDevicePosition(-23.5614, -46.6559);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The loop ends when a screen starts no other activity within its wait.
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Intent next = null;
            // Each screen gets at most 40 rounds: 250 ms of looper time plus 100 ms of real time
            // per round, so 10 s of looper time and about 4 s of real time.
            for (int i = 0; i < 40 && next == null; i++) {
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
                // Real time lets the http clients' background threads answer before the looper is
                // idled again.
                Thread.sleep(100);
                next = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("=== " + screen.getClass().getSimpleName() + "\n"
                    + visibleTexts(screen.getWindow().getDecorView()));
            intent = next;
        }
    }
}
