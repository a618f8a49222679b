/*
 * Robolectric tests that press each control of MainActivity as a rider would: Rig finds views by
 * their text and clicks them. The tests then read cfg and the other preferences, BikeService's
 * state and log, Sim's record of SMS, and the activities, services, dialogs and toasts that
 * Robolectric's shadows capture. Helpers unwrap the chooser intent that MainActivity.share builds
 * and click buttons on the latest AlertDialog.
 */
package cr.apachenav.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import sim.Sim;

// Cada trabajo de la pantalla principal, tocado como lo haría el piloto.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Rig r;

    @After public void stop() { if (r != null) r.stop(); }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next one, and
     * null once none is left.
     */
    private Intent started() { return shadowOf(r.app).getNextStartedActivity(); }

    /**
     * Asserts the chooser and returns the inner ACTION_SEND's stream URI, the two layers
     * MainActivity.share builds.
     */
    private Uri shared() {
        Intent c = started();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        return s.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /**
     * The 10 ms idle lets work posted by the click run before the test goes on.
     */
    private static void press(int which) { dialog().getButton(which).performClick(); Rig.idle(10); }

    @Test public void connectShowsStateAndStops() {
        r = new Rig().connect();
        String s = r.shown();
        assertTrue(s.contains("Listo · ✅ Conectado a la moto"));
        assertTrue(s.contains("Enviados: " + BikeService.sentCount() + " · Red 4G, nivel 3"));
        assertTrue(s.contains("Conexiones: 1"));
        assertTrue(s.contains("Dato 5504 de la moto"));   // registro
        // "Detener" is the connect button's label while connected, and pressing it must stop
        // BikeService.
        r.click("Detener");
        assertEquals(BikeService.class.getName(), shadowOf(r.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void connectWithoutPermissionsAsksFirst() {
        r = new Rig();
        // With BLUETOOTH_CONNECT denied, ask() requests permissions and waits, so no service
        // starts yet; BLUETOOTH_CONNECT is the first requested entry because ask() lists only
        // permissions not yet granted.
        shadowOf(r.app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        r.click("Conectar");
        assertNull(shadowOf(r.app).getNextStartedService());
        assertEquals(android.Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(r.screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void settingsGoToCfg() {
        r = new Rig();
        ((EditText) r.find("Nombre del piloto")).setText("Ana");
        ((EditText) r.find("MAC de la moto")).setText("aa:bb:cc:dd:ee:ff");
        r.click("Canal alterno 5503");
        // calls defaults to true, so one click stores false; ch5503 goes the other way, from false
        // to true.
        r.click("Avisos de llamadas");
        // Pairing calls save(), which is how the typed fields reach cfg here.
        r.click("Emparejar con la moto");
        android.content.SharedPreferences cfg = r.app.getSharedPreferences("cfg", 0);
        assertEquals("Ana", cfg.getString("rider", null));
        assertEquals("AA:BB:CC:DD:EE:FF", cfg.getString("mac", null));
        assertTrue(cfg.getBoolean("ch5503", false));
        assertFalse(cfg.getBoolean("calls", true));
        assertTrue(BikeService.LOG.get(BikeService.LOG.size() - 1).contains("Pidiendo emparejar"));
        r.click("Acceso a notificaciones");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
        r.click("Activar \"Ride Apache: leer Waze\"");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
    }

    @Test public void searchPicksBondedBike() {
        r = new Rig();
        BluetoothAdapter ad = r.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice d = ad.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(ad).setBondedDevices(Set.of(d));
        r.click("Buscar moto");
        // The bonded device is row 0; clicking it stores its address through save().
        shadowOf(dialog().getListView()).performItemClick(0);
        assertEquals("11:22:33:44:55:66", r.app.getSharedPreferences("cfg", 0).getString("mac", null));
    }

    @Test public void routeShowsAndCloses() {
        r = new Rig().connect();
        NavParser.Nav n = NavParser.parse("200 m", "Gira a la derecha", null, null, null);
        n.source = "Maps";
        BikeService.onNav(n);
        assertTrue(r.shown().contains("Ruta activa: Maps"));
        r.click("Cerrar ruta");
        assertTrue(r.shown().contains("Sin ruta activa"));
        BikeService.onNav(n);   // silenciada tras cerrarla a mano
        assertNull(BikeService.activeRoute());
    }

    @Test public void dashboardTests() {
        r = new Rig().connect();
        r.click("Prueba de batería");
        Rig.idle(600);
        assertTrue(r.shown().contains("Paso 1 (4.º=1)"));
        r.click("Prueba de señal");
        Rig.idle(600);
        assertTrue(r.bike.text().contains("X<01><00><00><00><03>"));
        r.click("Prueba de hora");
        Rig.idle(600);
        assertTrue(r.bike.text().contains("H<01><0b><00>"));
        r.click("Llamada de prueba");
        Rig.idle(600);
        assertTrue(r.bike.text().contains("CLLAMADA DE PRUEBA$"));
        BikeService.alertEnd("prueba");
        r.click("Flecha de prueba");
        assertNull(BikeService.activeRoute());   // la ruta de prueba no cuenta como ruta
        Rig.idle(600);
        boolean arrow = false;
        for (String f : r.bike.text()) arrow |= f.startsWith("N<07><d0><00>");
        assertTrue(arrow);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // con los gráficos de siempre la tarjeta sale en blanco
    @Test public void tripLimitHistoryAndCard() throws Exception {
        r = new Rig();
        // From off, the first press sets 80 km/h.
        r.click("Alerta de velocidad");
        assertEquals(80, TripTracker.limit(r.app));
        assertTrue(r.shown().contains("Alerta de velocidad: 80 km/h"));
        // The trip fields are set directly; "Viaje nuevo" archives them as a history row and
        // zeroes distM.
        TripTracker.startAt = System.currentTimeMillis();
        TripTracker.distM = 1500;
        TripTracker.maxSpeed = 61;
        r.click("Viaje nuevo");
        assertEquals(0, TripTracker.distM, 0);
        // 1500 m shows as 1.5 km in the row.
        assertTrue(r.shown().contains("1.5 km · máx 61 km/h"));
        // The row is found by its dd/MM date prefix, built from the saved start time.
        r.click(new java.text.SimpleDateFormat("dd/MM", java.util.Locale.US)
                .format(new java.util.Date(TripTracker.history(r.app).getJSONObject(0).getLong("start"))));
        Uri card = shared();
        assertTrue(card.toString().startsWith(ApkProvider.CARD + "viaje_"));
        // Registers ApkProvider under its authority so the content resolver can open the card URI.
        Robolectric.setupContentProvider(ApkProvider.class, "cr.apachenav.app.apk");
        Bitmap b;
        try (InputStream in = r.app.getContentResolver().openInputStream(card)) { b = BitmapFactory.decodeStream(in); }
        // The card is 1080 px wide, with a red header near the top-left corner and a light
        // background lower down.
        assertEquals(1080, b.getWidth());
        assertTrue(Color.red(b.getPixel(20, 20)) > 100 && Color.green(b.getPixel(20, 20)) < 40);   // encabezado rojo
        assertEquals(Color.rgb(247, 247, 249), b.getPixel(20, 1340));                             // fondo claro
        r.click("Borrar historial");
        assertEquals(0, TripTracker.history(r.app).length());
    }

    @Test public void crashSwitchTestAndExtras() {
        r = new Rig();
        // Detection starts on, so one click turns it off; the test countdown below still runs with
        // detection off.
        r.click("Detección de caídas");
        assertFalse(Crash.enabled(r.app));
        ((EditText) r.find("Nombre del piloto")).setText("Carlos");
        r.click("Probar detección de caída");
        assertTrue(Crash.left > 0);
        assertEquals("Carlos", r.app.getSharedPreferences("cfg", 0).getString("rider", null));   // el SOS lo usa
        // A fresh activity that carries only "crash" shows the question without cancelling; its
        // positive button then cancels.
        Robolectric.buildActivity(MainActivity.class, new Intent(r.app, MainActivity.class).putExtra("crash", true)).setup();
        assertTrue(Crash.left > 0);   // solo pregunta
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, Crash.left);
        r.click("Probar detección de caída");
        // crashOk delivered through onNewIntent cancels with no dialog.
        r.ui.newIntent(new Intent().putExtra("crashOk", true));
        assertEquals(-1, Crash.left);
        r.click("Probar detección de caída");
        r.click("Probar detección de caída");   // otra vez: sigue una sola cuenta
        Rig.idle(1000);
        // Two presses and one second leave Crash.left at COUNT - 2, and notification 77 is shown
        // while the count runs.
        assertEquals(Crash.COUNT - 2, Crash.left);
        NotificationManager nm = r.app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(77));
        Crash.inst.stop();   // detener el detector termina la cuenta y su aviso
        assertEquals(-1, Crash.left);
        assertNull(shadowOf(nm).getNotification(77));
    }

    @Test public void sosContactsAndSend() {
        r = new Rig();
        // Slot 0 is filled directly, and slot 1, shown as "Contacto 2", is filled through its
        // dialog.
        Sos.set(r.app, 0, "Ana", "88881111");
        r.click("Contacto 2");
        // The dialog's view sits inside android.R.id.custom; its first child is the form, with the
        // name field and then the phone field.
        LinearLayout f = (LinearLayout) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) f.getChildAt(0)).setText("Luis");
        ((EditText) f.getChildAt(1)).setText("88887777");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("88887777", Sos.phone(r.app, 1));
        assertTrue(r.shown().contains("Luis · 88887777"));
        ((EditText) r.find("Nombre del piloto")).setText("Carlos");   // sin pausar la pantalla
        // The SOS button calls save() first, so the name typed without pausing is in the message.
        r.click("Mandar SOS ahora");
        String msg = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg.startsWith("SOS: Carlos necesita ayuda"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SOS enviado a 2 contacto(s)", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Two SMS in slot order, each with the exact dialog text, and then a call to the first
        // contact.
        assertEquals(2, Sim.SENT.size());
        assertEquals("88881111", Sim.SENT.get(0).to);
        assertEquals("88887777", Sim.SENT.get(1).to);
        for (Sim.Sms m : Sim.SENT) assertEquals(msg, m.text());
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:88881111", call.getDataString());
        // Turns off the call to the first contact.
        r.click("Llamar al primer contacto");
        assertFalse(Sos.call(r.app));
        // The row for slot 1 now starts with "Luis", and its Borrar button clears the slot.
        r.click("Luis");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(Sos.phone(r.app, 1));
    }

    @Test public void parkingSavesAndOpensMap() {
        r = new Rig();
        // With nothing saved, the button only toasts and starts no activity.
        r.click("Ver en el mapa");
        assertNull(started());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(9.934739); l.setLongitude(-84.087502); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        shadowOf(r.app.getSystemService(LocationManager.class)).simulateLocation(l);
        r.click("Guardar dónde estacioné");
        assertTrue(Parking.has(r.app));
        // Coordinates with six decimals and the accuracy rounded to whole meters.
        assertTrue(r.shown().contains("9.934739, -84.087502 (±8 m)"));
        r.click("Ver en el mapa");
        assertEquals("geo:9.934739,-84.087502?q=9.934739,-84.087502(Moto)", started().getData().toString());
    }

    @Test public void oilIntervalIsSaved() {
        r = new Rig();
        ((EditText) r.find("Odómetro al cambiar")).setText("10000");
        ((EditText) r.find("Cambiar cada")).setText("50");
        r.click("Guardar cambio de aceite");
        assertEquals(10000, Oil.lastKm(r.app));
        assertEquals(100, Oil.every(r.app));   // mínimo 100 km
        // odo3 100400 is 10 040 km; the change is due at 10 000 + 100 = 10 100 km, which leaves 60
        // km.
        BikeData.odo3 = 100400;
        assertTrue(r.shown().contains("faltan 60 km"));
        // BikeData.odo3 is static, so it is put back to -1 for the tests that follow.
        BikeData.odo3 = -1;
    }

    @Test public void recorderRecordsAndShares() throws Exception {
        r = new Rig();
        r.click("Grabar datos de la moto");
        assertTrue(DataRecorder.on);
        r.click("Marca");
        r.click("Parar grabación");
        assertFalse(DataRecorder.on);
        r.click("Compartir grabación");
        Uri u = shared();
        assertEquals(ApkProvider.REC + DataRecorder.file.getName(), u.toString());
        Robolectric.setupContentProvider(ApkProvider.class, "cr.apachenav.app.apk");
        try (InputStream in = r.app.getContentResolver().openInputStream(u)) {
            // The Marca press writes a numbered line with the mark's label.
            assertTrue(new String(in.readAllBytes()).contains("MARCA 1 | marca"));
        }
    }

    @Test public void sharesTheApp() {
        r = new Rig();
        r.click("Compartir la app");
        // The chooser's stream must be the app's own package URI from ApkProvider.
        assertEquals(ApkProvider.URI, shared());
    }
}
