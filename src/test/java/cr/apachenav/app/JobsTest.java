/*
 * Robolectric tests feed the app inputs that do not come from the screen: notifications posted to
 * NavListener, accelerometer events and simulated GPS fixes. Each test builds a Rig, connected to
 * the test dashboard or not, and checks BikeService's route and log, the text frames the dashboard
 * received, Sim's record of sent SMS and the activity started for the SOS call. Between an input
 * and its check, Rig.idle lets time pass, and the @After method stops the Rig.
 */
package cr.apachenav.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import sim.Sim;

// Trabajos que llegan de fuera de la pantalla: notificaciones, el acelerómetro y el GPS.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "cr.apachenav.app")
public class JobsTest {
    /**
     * Kept in a field so stop() can shut down whatever Rig the test built, even after a failed
     * assertion.
     */
    private Rig r;

    // Con el paquete instrumentado, la hora de la app sigue al reloj de Robolectric: se pone en la de hoy.
    @org.junit.Before public void clock() { android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

    @After public void stop() { if (r != null) r.stop(); }

    /**
     * A StatusBarNotification's key includes the package and id, so posting and removing the same
     * object match, and each id here is a separate notification.
     */
    private static StatusBarNotification sbn(String pkg, int id, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    private Notification.Builder note(String title, String text) {
        return new Notification.Builder(r.app, "x").setContentTitle(title).setContentText(text);
    }

    @Test public void mapsNotificationBecomesRouteAndEnds() {
        r = new Rig().connect();
        NavListener l = Robolectric.buildService(NavListener.class).create().get();
        StatusBarNotification s = sbn("com.google.android.apps.maps", 1, note("150 m", "Gira a la derecha hacia Av. 2").setOngoing(true).build());
        l.onNotificationPosted(sbn("com.google.android.apps.maps", 2, note("150 m", "Gira a la derecha").build()));
        assertNull(BikeService.activeRoute());   // Maps: solo las notificaciones en curso
        l.onNotificationPosted(s);
        assertEquals("Maps", BikeService.activeRoute());
        // The expected frame is built with the same parse and BikeService.navFrame, so the check
        // is that the notification reached the dashboard, not what the frame's bytes are.
        NavParser.Nav n = NavParser.parse("150 m", "Gira a la derecha hacia Av. 2", null, null, null);
        Rig.idle(1000);
        assertTrue(r.wrote(BikeService.navFrame(n.dist, n.km, n.picto, !n.line2.isEmpty(), n.line1)));
        // Removing the ongoing notification must end the route.
        l.onNotificationRemoved(s);
        assertNull(BikeService.activeRoute());
    }

    @Test public void callAndMessageAlerts() {
        r = new Rig().connect();
        NavListener l = Robolectric.buildService(NavListener.class).create().get();
        StatusBarNotification call = sbn("com.android.dialer", 3, note("Mamá", "Llamada entrante").setCategory(Notification.CATEGORY_CALL).build());
        l.onNotificationPosted(call);
        Rig.idle(1000);
        // The caller's name is sent uppercased with its accent dropped: "Mamá" becomes "CMAMA$".
        assertTrue(r.bike.text().contains("CMAMA$"));
        l.onNotificationRemoved(call);
        StatusBarNotification wa = sbn("com.whatsapp", 4, note("Ana", "hola").build());
        l.onNotificationPosted(wa);
        Rig.idle(1000);
        assertTrue(r.bike.text().contains("CWA ANA$"));
        BikeService.alertEnd(wa.getKey());
        // Frame count before the second message, so only frames sent after it are searched.
        int n = r.bike.frames.size();
        l.onNotificationPosted(sbn("com.whatsapp", 5, note("Ana", "otra").build()));   // antirrebote de 15 s
        Rig.idle(1000);
        assertFalse(r.bike.text().subList(n, r.bike.frames.size()).contains("CWA ANA$"));
        // Turns message alerts off through the same cfg key the screen's toggle writes, so the
        // next message must not reach the dashboard.
        r.app.getSharedPreferences("cfg", 0).edit().putBoolean("msgs", false).apply();
        l.onNotificationPosted(sbn("org.telegram.messenger", 6, note("Luis", "hola").build()));
        Rig.idle(1000);
        assertFalse(r.bike.text().contains("CTG LUIS$"));
    }

    @Test public void impactThenStopCountsDownToSos() {
        r = new Rig();
        // Slots 0 and 2 are filled and slot 1 is left empty, so the SMS order checked below shows
        // the slots are sent in order with the gap skipped.
        Sos.set(r.app, 0, "Luis", "88887777");
        Sos.set(r.app, 2, "Ana", "88881111");
        ((android.widget.EditText) r.find("Nombre del piloto")).setText("Carlos");   // Conectar lo guarda
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(9.934739); l.setLongitude(-84.087502); l.setTime(System.currentTimeMillis());
        // The fix is simulated before connecting, so a location is already known when the SOS text
        // is built.
        shadowOf(r.app.getSystemService(LocationManager.class)).simulateLocation(l);
        SensorManager sm = r.app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        r.connect();
        r.bike.speed(40, 5000);
        Rig.idle(600);
        // A single 50 m/s² reading on the X axis, after the bike reported speed 40, is the impact.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{50, 0, 0}).build());
        for (int i = 0; i < 5; i++) { r.bike.speed(0, 900); Rig.idle(1000); }   // detenida 3 s
        assertTrue(Crash.left > 0);
        assertTrue(r.bike.text().stream().anyMatch(f -> f.startsWith("CCAIDA? SOS EN ")));
        // 32 s covers the rest of the countdown; left reads -1 again once the SOS has gone out.
        Rig.idle(32000);
        assertEquals(-1, Crash.left);
        assertTrue(BikeService.LOG.stream().anyMatch(x -> x.endsWith("  Caída: SOS enviado a 2")));
        assertEquals(List.of("88887777", "88881111"), Sim.SENT.stream().map(m -> m.to).collect(Collectors.toList()));
        for (Sim.Sms m : Sim.SENT) {
            assertTrue(m.text().startsWith("SOS: posible caida en moto de Carlos. "));
            assertTrue(m.text().contains("Ubicacion: https://maps.google.com/?q=9.934739,-84.087502"));
        }
        // The call goes to the first filled slot.
        assertEquals("tel:88887777", shadowOf(r.app).getNextStartedActivity().getDataString());
    }

    @Test public void gpsTracksTripAndWarnsOverLimit() {
        r = new Rig();
        r.click("Alerta de velocidad");   // 80 km/h
        r.connect();
        LocationManager lm = r.app.getSystemService(LocationManager.class);
        long t = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(9.9 + i * 0.00025); l.setLongitude(-84.0); l.setAccuracy(5);   // ~27.8 m/s
            l.setSpeed(25); l.setTime(t + i * 1000);
            l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            Rig.idle(1000);
        }
        // Eight fixes make seven gaps of about 27.7 m, close to 194 m in all, with 2 m of
        // tolerance.
        assertEquals(7 * 27.7, TripTracker.distM, 2);
        // setSpeed(25) is 25 m/s, and 25 × 3.6 = 90 km/h, which is over the 80 km/h limit and
        // gives the speed alert frame.
        assertEquals(90, TripTracker.maxSpeed, 0.5);
        assertTrue(r.bike.text().contains("CVELOCIDAD 90$"));
    }
}
