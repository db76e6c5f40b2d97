/*
 * Checks that the main screen shows its help overlay, an ActDialogDemo dialog, until the user
 * ticks chkNotShow and closes it, and that the choice outlasts a simulated restart. The restart
 * replaces App's status object and rebuilds the configuration with CtrConfig, which can only get
 * the flag back from storage.
 */
package br.com.telletec.taxion;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.ui.ActDialogDemo;
import br.com.telletec.taxion.ui.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HelpTest extends AppTestCase {

    @Test
    public void theMainHelpOverlayIsShownUntilTheUserAsksNotToSeeItAgain() {
        startMain();
        ActDialogDemo demo = shownDemo();
        assertTrue(demo.isShowing());
        demo.findViewById(R.id.chkNotShow).performClick();
        // Tapping the overlay's main layout closes it, after the tick has been set.
        demo.findViewById(R.id.lytDemoMain).performClick();
        assertFalse(demo.isShowing());

        // the next launch of the app, in a new process
        App.setAppStatus(new ClsAppStatus());
        new CtrConfig(RuntimeEnvironment.getApplication());
        assertEquals("1", App.getAppStatus().getConf().getDemoMain());
        startMain();
        // The latest overlay shown is still the first one, so the second launch showed none.
        assertEquals(demo, shownDemo());
    }

    /** The latest help overlay shown. */
    private static ActDialogDemo shownDemo() {
        // Scans every dialog shown so far and keeps the last ActDialogDemo; stays null if none was
        // shown.
        ActDialogDemo demo = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ActDialogDemo) {
                demo = (ActDialogDemo) d;
            }
        }
        return demo;
    }
}
