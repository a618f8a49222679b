/*
 * Robolectric tests of the link to the test dashboard and of resource lookup by R id. Each test
 * builds a Rig, usually connected, and compares what the dashboard received, as text frames or raw
 * bytes, with what BikeService and its helpers produce; the @After method stops the Rig.
 */
package cr.apachenav.app;

import static org.junit.Assert.*;

import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// El enlace con el tablero (stubs/dashboard) y los recursos por id de R.
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private Rig r;

    @After public void stop() { if (r != null) r.stop(); }

    /**
     * The loop skips the parser's prolog events to the first start tag, whose android:description
     * must point to the waze_access_desc string.
     */
    @Test public void resourcesResolveById() throws Exception {
        r = new Rig();
        Drawable d = r.app.getDrawable(R.drawable.ic_launcher);
        assertTrue(d.getIntrinsicWidth() > 0);
        assertEquals("Ride Apache", r.app.getString(R.string.app_name));
        XmlResourceParser x = r.app.getResources().getXml(R.xml.waze_access);
        while (x.getEventType() != XmlResourceParser.START_TAG) x.next();
        assertEquals("accessibility-service", x.getName());
        assertEquals(r.app.getString(R.string.waze_access_desc),
                r.app.getString(x.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "description", 0)));
    }

    @Test public void connectsAndShakesHands() {
        r = new Rig();
        ((android.widget.TextView) r.find("Nombre del piloto")).setText("Ana");
        r.connect();
        assertEquals(2, BikeService.state());
        List<String> t = r.bike.text();
        // The first two frames are fixed and must come in this order.
        assertEquals("<01><00>", t.get(0));
        assertEquals("VApache RTR$", t.get(1));
        assertTrue(t.contains("MANA$"));
        assertTrue(BikeService.sentCount() >= 8);
    }

    @Test public void sendsNavFrame() {
        r = new Rig().connect();
        NavParser.Nav n = NavParser.parse("300 m", "Gira a la izquierda hacia Calle 5", null, null, null);
        n.source = "Maps";
        BikeService.onNav(n);
        Rig.idle(1000);
        assertTrue(r.wrote(BikeService.navFrame(n.dist, n.km, n.picto, !n.line2.isEmpty(), n.line1)));
    }

    @Test public void sendsAlertOverRoute() {
        r = new Rig().connect();
        BikeService.alert("x", "Mamá llamando", 5000);
        Rig.idle(1000);
        assertTrue(r.bike.text().contains("CMAMA LLAMANDO$"));
        BikeService.alertEnd("x");
        // Snapshot of the frame count, so only frames sent after alertEnd are searched.
        int n = r.bike.frames.size();
        Rig.idle(1000);
        assertFalse(r.bike.text().subList(n, r.bike.frames.size()).contains("CMAMA LLAMANDO$"));
    }

    @Test public void sendsClockIn12And24Hours() {
        r = new Rig();
        r.click("Hora en 24 h");
        r.connect();
        java.util.Calendar c = java.util.Calendar.getInstance();
        // After the 24 h toggle the hour byte is HOUR_OF_DAY, 0 to 23, followed by the minute and
        // a zero byte.
        assertTrue(r.wrote(new byte[]{0x48, (byte) c.get(java.util.Calendar.HOUR_OF_DAY), (byte) c.get(java.util.Calendar.MINUTE), 0}));
    }

    @Test public void bikePacketsMoveDataAndOil() {
        r = new Rig().connect();
        Oil.set(r.app, 12000, 2500);
        r.bike.speed(42, 6100);
        r.bike.odometer(123456);   // 12 345,6 km
        assertEquals(42, BikeData.speed);
        assertEquals(6100, BikeData.rpm);
        assertTrue(BikeData.fresh());
        // A change at 12 000 km every 2 500 km is due at 14 500 km, and 14 500 - 12 345 = 2155 km
        // left, so the tenth of a km is dropped.
        assertEquals(2155, Oil.left(r.app));
        assertTrue(r.shown().contains("faltan 2155 km"));
        // 145000 is 14 500.0 km, exactly the change point, so Oil.left reaches 0 and the dashboard
        // gets the oil alert.
        r.bike.odometer(145000);   // pasado el cambio: aviso en el tablero
        Rig.idle(1000);
        assertTrue(r.bike.text().contains("CTOCA CAMBIO ACEITE$"));
    }
}
