/*
 * Drives ActMain's map under Robolectric with a simulated device location and server: where the
 * pickup address comes from (device fix, dragged camera, typed address), which geocoding path the
 * server's "SL" mask selects, whether taxis are drawn, and how early touches, zero-length drags
 * and repeated restarts are handled. Tests wait on the address text or App.getAddress, which the
 * app updates asynchronously, and compare them with the addresses expected for known coordinates.
 * drag and touch feed raw MotionEvents into lytMaps, and map obtains the GoogleMap through
 * getMapAsync, waiting for its callback.
 */
package br.com.telletec.taxion;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11: the pickup point on ActMain's map, from the device, from the map moved by a finger and from a typed address.
 * J12: the taxis near the pickup on the map.
 */
public class MapTest extends AppTestCase {

    @Test
    public void pickupComesFromTheDeviceTheDraggedMapAndTheTypedAddress() {
        ActMain main = startMain();
        TextView address = main.findViewById(R.id.txtAddress);
        TextView city = main.findViewById(R.id.txtCity);
        // The first pickup comes from the device's starting fix; the city line joins neighbourhood
        // and city with a comma.
        waitFor("pickup at the device", () -> address.getText().toString().equals("Av. Paulista, 1578"));
        assertEquals("Bela Vista, São Paulo", city.getText().toString());

        // After the device moves, imgLocation is tapped to bring the pickup back to the device.
        setDevicePosition(-23.554870, -46.656610);
        main.findViewById(R.id.imgLocation).performClick();
        waitFor("pickup at the new device position", () -> address.getText().toString().equals("R. Augusta, 1500"));
        assertEquals("Consolação, São Paulo", city.getText().toString());

        // Dragging moves the camera, and the pickup follows the new camera centre.
        drag(main, new LatLng(-23.566000, -46.669100));
        waitFor("pickup where the map was dragged to", () -> address.getText().toString().equals("R. Oscar Freire, 900"));
        assertEquals("Jardim Paulista, São Paulo", city.getText().toString());

        // imgEdit opens the editor; imgValid then geocodes the typed street, number and city.
        main.findViewById(R.id.imgEdit).performClick();
        ((EditText) main.findViewById(R.id.txtBoxAddress)).setText("Rua Pamplona");
        ((EditText) main.findViewById(R.id.txtBoxNumberAddress)).setText("1000");
        ((EditText) main.findViewById(R.id.txtBoxCity)).setText("São Paulo");
        main.findViewById(R.id.imgValid).performClick();
        waitFor("pickup at the typed address", () -> address.getText().toString().equals("R. Pamplona, 1000"));
        assertEquals("Jardim Paulista, São Paulo", city.getText().toString());
        // App's stored coordinates now come from the typed address, checked to within 1e-6
        // degrees.
        assertEquals(-23.5664, App.getAddress().getLat(), 1e-6);
    }

    @Test
    public void withTheMapLinkBitTheMapIsGeocodedByMapLink() {
        // The mask is set before launch so the start-up parameters carry it; the next line checks
        // that they turned on the isGeocodeMapLink flag.
        TaxionServer.setMask("SL", "F6D7F918");
        ActMain main = startMain();
        assertTrue(App.getAppStatus().getCli().isGeocodeMapLink());
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup at the device", () -> address.getText().toString().equals("Av. Paulista, 1578"));

        // The same drag as in the first test must give the same address through the other
        // geocoding path.
        drag(main, new LatLng(-23.566000, -46.669100));
        waitFor("pickup where the map was dragged to", () -> address.getText().toString().equals("R. Oscar Freire, 900"));
        assertEquals("Jardim Paulista, São Paulo", text(main, R.id.txtCity));
    }

    @Test
    public void withTheTaxiBitTheFleetNearThePickupIsOnTheMap() {
        ActMain main = startMain();
        GoogleMap map = map(main);
        // Waits for exactly one marker per stand; each must use the free-taxi pin and lie within
        // 0.0011 degrees of some stand, a little over the 0.001 drift, e.g. -23.5595 is 0.0008
        // from -23.5587.
        waitFor("the fleet on the map", () -> map.getMarkers().size() == FLEET.length);
        for (Marker m : map.getMarkers()) {
            assertEquals(R.drawable.taxi_pin_free, m.getIcon().getResourceId());
            boolean atAStand = false;
            for (double[] stand : FLEET) {
                // The |= keeps atAStand true once any stand matches, so later stands cannot clear
                // it.
                atAStand |= Math.abs(m.getPosition().latitude - stand[0]) < 0.0011
                        && Math.abs(m.getPosition().longitude - stand[1]) < 0.0011;
            }
            // The marker's position is the failure message, so a miss shows which marker was off.
            assertTrue(m.getPosition().toString(), atAStand);
        }
    }

    @Test
    public void withoutTheTaxiBitNoTaxiIsShown() {
        // A different "SL" mask for a launch in which no taxis should appear.
        TaxionServer.setMask("SL", "F2D7B918");
        // the start-up parameters are taken as loaded once they bring the payment methods, as the taxi bit stays off
        ActMain main = Robolectric.buildActivity(ActMain.class,
                launchToMain(() -> !App.getAppStatus().getCli().getFormaPGTO().isEmpty())).setup().get();
        GoogleMap map = map(main);
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup at the device", () -> address.getText().toString().equals("Av. Paulista, 1578"));
        long end = System.currentTimeMillis() + 3000; // the taxis come 1.5 s after the pickup when the bit is on
        // Only the clock is waited on; the markers are checked once the time has passed.
        waitFor("the time the taxis would take", () -> System.currentTimeMillis() > end);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aTouchBeforeTheMapIsReadyLeavesThePickupToTheDevice() {
        // Only create() has run, so the touches below arrive before the map is ready.
        ActivityController<ActMain> screen = Robolectric.buildActivity(ActMain.class, launchToMain()).create();
        View lytMaps = screen.get().findViewById(R.id.lytMaps);
        touch(lytMaps, MotionEvent.ACTION_DOWN, 10, 10);
        touch(lytMaps, MotionEvent.ACTION_UP, 10, 10);
        // Completes the lifecycle after the early touches; the pickup must still come from the
        // device fix.
        ActMain main = screen.start().postCreate(null).resume().visible().get();
        waitFor("pickup at the device", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
    }

    @Test
    public void aTouchThatLeavesTheMapWhereItWasFindsThePickupAgain() {
        ActMain main = startMain();
        waitFor("pickup at the device", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        // Dragging to the current camera target gives dx = dy = 0, so every event lands on the
        // centre; the pickup is cleared at once and then looked up again.
        drag(main, map(main).getCameraPosition().target);
        assertNull(App.getAddress());
        waitFor("the pickup found again", () -> App.getAddress() != null);
        assertEquals("Av. Paulista, 1578", text(main, R.id.txtAddress));
    }

    @Test
    public void restartsWithoutAFixLeaveOneSearchForTheDevice() {
        ActMain main = startMain();
        waitFor("pickup at the device", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Clears the last known GPS fix so the resumed screen finds none and has to search.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        for (int i = 0; i < 2; i++) { // the screen left and come back to, twice, with no fix
            android.callActivityOnPause(main);
            android.callActivityOnStop(main);
            android.callActivityOnRestart(main);
            android.callActivityOnStart(main);
            android.callActivityOnResume(main);
        }
        long looked = System.currentTimeMillis() + 500; // as on a device, the searches' first looks run before the fix comes
        waitFor("the first looks", () -> System.currentTimeMillis() > looked);
        // The fix arrives only after the searches' first looks.
        setDevicePosition(-23.5614, -46.6559);
        waitFor("pickup at the fix", () -> App.getAddress() != null);
        ClsAddress found = App.getAddress();
        long end = System.currentTimeMillis() + 5000; // a search for the device looks every 4 s until it has a fix
        waitFor("a while", () -> System.currentTimeMillis() > end);
        // The same object after 5 s means no later search replaced the pickup.
        assertSame(found, App.getAddress());
    }

    /** The stands of stubs/server/data/fleet.txt; a free taxi drifts up to 0.001 degrees around its stand. */
    private static final double[][] FLEET = {{-23.5587, -46.6602}, {-23.5641, -46.6521}, {-23.5569, -46.6623},
            {-23.5662, -46.6498}, {-23.5610, -46.6570}, {-23.5535, -46.6548}};

    /** A finger drags the map (the touch goes through lytMaps to the map view) until target is under the centre. */
    private static void drag(ActMain main, LatLng target) {
        GoogleMap map = map(main);
        View lytMaps = main.findViewById(R.id.lytMaps);
        // Centre of lytMaps, where the finger goes down.
        float cx = lytMaps.getWidth() / 2f, cy = lytMaps.getHeight() / 2f;
        Point p = map.getProjection().toScreenLocation(target);
        // dx and dy are the target's screen offset from the current camera target; the finger
        // moves the opposite way, so a target 100 px right of centre means a drag from cx to cx -
        // 100, pulling it under the centre.
        float dx = p.x - map.getProjection().toScreenLocation(map.getCameraPosition().target).x;
        float dy = p.y - map.getProjection().toScreenLocation(map.getCameraPosition().target).y;
        touch(lytMaps, MotionEvent.ACTION_DOWN, cx, cy);
        // A halfway step gives the gesture two move events between down and up.
        touch(lytMaps, MotionEvent.ACTION_MOVE, cx - dx / 2, cy - dy / 2);
        touch(lytMaps, MotionEvent.ACTION_MOVE, cx - dx, cy - dy);
        touch(lytMaps, MotionEvent.ACTION_UP, cx - dx, cy - dy);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, with meta state 0; the event goes to the view
        // synchronously and is then recycled to MotionEvent's pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static GoogleMap map(ActMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the anonymous callback hand the map back to this method.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback can come later than getMapAsync, so the method waits for it before
        // returning.
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }
}
