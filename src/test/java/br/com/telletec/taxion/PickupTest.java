package br.com.telletec.taxion;

import android.graphics.Point;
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

import org.junit.Test;

import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: the pickup point on ActMain's map, from the device, from the map moved by a finger and from a typed address. */
public class PickupTest extends AppTestCase {

    @Test
    public void pickupComesFromTheDeviceTheDraggedMapAndTheTypedAddress() {
        ActMain main = startMain();
        TextView address = main.findViewById(R.id.txtAddress);
        TextView city = main.findViewById(R.id.txtCity);
        waitFor("pickup at the device", () -> address.getText().toString().equals("Av. Paulista, 1578"));
        assertEquals("Bela Vista, São Paulo", city.getText().toString());

        setDevicePosition(-23.554870, -46.656610);
        main.findViewById(R.id.imgLocation).performClick();
        waitFor("pickup at the new device position", () -> address.getText().toString().equals("R. Augusta, 1500"));
        assertEquals("Consolação, São Paulo", city.getText().toString());

        drag(main, new LatLng(-23.566000, -46.669100));
        waitFor("pickup where the map was dragged to", () -> address.getText().toString().equals("R. Oscar Freire, 900"));
        assertEquals("Jardim Paulista, São Paulo", city.getText().toString());

        main.findViewById(R.id.imgEdit).performClick();
        ((EditText) main.findViewById(R.id.txtBoxAddress)).setText("Rua Pamplona");
        ((EditText) main.findViewById(R.id.txtBoxNumberAddress)).setText("1000");
        ((EditText) main.findViewById(R.id.txtBoxCity)).setText("São Paulo");
        main.findViewById(R.id.imgValid).performClick();
        waitFor("pickup at the typed address", () -> address.getText().toString().equals("R. Pamplona, 1000"));
        assertEquals("Jardim Paulista, São Paulo", city.getText().toString());
        assertEquals(-23.5664, App.getAddress().getLat(), 1e-6);
    }

    @Test
    public void withTheMapLinkBitTheMapIsGeocodedByMapLink() {
        TaxionServer.setMask("SL", "F6D7F918");
        ActMain main = startMain();
        assertTrue(App.getAppStatus().getCli().isGeocodeMapLink());
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup at the device", () -> address.getText().toString().equals("Av. Paulista, 1578"));

        drag(main, new LatLng(-23.566000, -46.669100));
        waitFor("pickup where the map was dragged to", () -> address.getText().toString().equals("R. Oscar Freire, 900"));
        assertEquals("Jardim Paulista, São Paulo", ((TextView) main.findViewById(R.id.txtCity)).getText().toString());
    }

    /** A finger drags the map (the touch goes through lytMaps to the map view) until target is under the centre. */
    private static void drag(ActMain main, LatLng target) {
        GoogleMap map = map(main);
        View lytMaps = main.findViewById(R.id.lytMaps);
        float cx = lytMaps.getWidth() / 2f, cy = lytMaps.getHeight() / 2f;
        Point p = map.getProjection().toScreenLocation(target);
        float dx = p.x - map.getProjection().toScreenLocation(map.getCameraPosition().target).x;
        float dy = p.y - map.getProjection().toScreenLocation(map.getCameraPosition().target).y;
        touch(lytMaps, MotionEvent.ACTION_DOWN, cx, cy);
        touch(lytMaps, MotionEvent.ACTION_MOVE, cx - dx / 2, cy - dy / 2);
        touch(lytMaps, MotionEvent.ACTION_MOVE, cx - dx, cy - dy);
        touch(lytMaps, MotionEvent.ACTION_UP, cx - dx, cy - dy);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static GoogleMap map(ActMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) f).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }
}
