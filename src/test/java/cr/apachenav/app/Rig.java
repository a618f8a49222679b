/*
 * Puts together MainActivity, BikeService and the simulated dashboard under Robolectric, so tests
 * can drive the app through its own screen. The constructor grants permissions and shows the
 * activity. connect() then attaches the Dashboard, enters the MAC, taps Conectar and starts the
 * service from the intent the screen queued. Tests advance time with idle, check written frames
 * with wrote, and read the screen with find and shown. stop() must run after each test, because
 * Crash, DataRecorder, BikeService and Sim.SENT keep static state between tests.
 */
package cr.apachenav.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import dashboard.Dashboard;
import sim.Sim;

// Arma la app como la une el teléfono: MainActivity, BikeService y el tablero de prueba.
class Rig {
    static final String MAC = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> ui;
    final MainActivity screen;
    Dashboard bike;
    ServiceController<BikeService> service;

    Rig() {
        // Permissions are granted before the activity is built, so they already hold when its
        // lifecycle runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS);
        // SENT is static, so messages from an earlier test would otherwise still be counted.
        Sim.SENT.clear();
        ui = Robolectric.buildActivity(MainActivity.class).setup();
        screen = ui.get();
    }

    /** Escribe la MAC, toca Conectar y arranca el servicio que la pantalla pidió. */
    Rig connect() {
        // Attaching must come before the click, because Dashboard answers the next connectGatt
        // made to this MAC.
        bike = Dashboard.attach(app, MAC);
        ((TextView) find("MAC de la moto")).setText(MAC);
        click("Conectar");
        // Robolectric does not run a started service by itself, so the queued intent is taken and
        // the service is built by hand.
        Intent i = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BikeService.class, i).create().startCommand(0, 1);
        // Three simulated seconds let posted work run, including the dashboard's posted connection
        // notice and the GATT setup that follows it.
        idle(3000);
        return this;
    }

    void stop() {
        // service is null when connect() was never called.
        if (service != null) service.destroy();
        Crash.cancel();
        if (Crash.inst != null) Crash.inst.stop();
        DataRecorder.stop();
        BikeService.onNavEnd("Maps");   // quita el silencio de una ruta cerrada a mano
        BikeService.onChange = null;
        synchronized (BikeService.LOG) { BikeService.LOG.clear(); }
    }

    /** Si el tablero recibió exactamente el frame f. */
    boolean wrote(byte[] f) {
        // Byte arrays are compared by content, and a match anywhere in the history counts. bike is
        // only set by connect().
        for (byte[] x : bike.frames) if (java.util.Arrays.equals(x, f)) return true;
        return false;
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The short idle lets handlers posted by the click run before the test goes on.
     */
    void click(String text) { find(text).performClick(); idle(10); }

    /** La vista cuyo texto o pista empieza con text. */
    View find(String text) {
        // The search runs depth-first from the decor view, and the first match in child order
        // wins.
        View v = find(screen.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no hay \"" + text + "\" en pantalla");
        return v;
    }

    static View find(View v, String text) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Matching on the hint as well finds empty fields such as the MAC input before
            // anything is typed in them.
            if (t.getText().toString().startsWith(text) || (t.getHint() != null && t.getHint().toString().startsWith(text))) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Lo que muestra la pantalla, una vista por línea. */
    String shown() {
        // The screen is refreshed first, so the text reflects the current service state and not
        // the last redraw.
        screen.refresh();
        StringBuilder b = new StringBuilder();
        shown(screen.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void shown(View v, StringBuilder b) {
        // Each TextView gives one line, empty ones included, in depth-first order.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), b);
    }
}
