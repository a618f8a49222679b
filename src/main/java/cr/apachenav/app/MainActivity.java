/*
 * The start screen, built in code: one scrolling column of sections, one per job of the app. Each
 * control calls the static entry points of the other classes, and refresh redraws every text from
 * their state; BikeService.onChange and a 1 s timer call it while the screen is visible. Runtime
 * permissions are asked before the link starts or the bike search runs. The "crash" extra asks the
 * rider whether to cancel the SOS countdown, and "crashOk" cancels it at once.
 */
package cr.apachenav.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Pantalla principal: conexión, ajustes, pruebas del tablero, viaje, SOS,
// estacionamiento, aceite, grabador y registro.
public class MainActivity extends Activity {
    /**
     * Request codes handed to ask() and returned to onRequestPermissionsResult, where they pick
     * the next job: REQ_CONNECT starts BikeService and REQ_SEARCH opens the bike search.
     */
    private static final int REQ_CONNECT = 1, REQ_SEARCH = 2;

    /**
     * Bound to the main looper so the timer's refresh runs on the UI thread, where views may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every helper below (text, button, edit, switcher, title) appends to this column, so the
     * order of calls in onCreate is the order on screen.
     */
    private LinearLayout col;
    private EditText rider, mac, odo, every;
    private Button connect, limit, rec;
    private TextView state, route, trip, park, oil, stats, log;
    /**
     * One row per SOS slot, indexed like the Sos slots 0 to Sos.MAX - 1; onCreate creates them and
     * refresh rewrites their text.
     */
    private final TextView[] sos = new TextView[Sos.MAX];
    /**
     * Holds one row per saved trip; refresh empties and rebuilds it on every run.
     */
    private LinearLayout history;

    /**
     * Redraws and then requeues itself 1000 ms later; the loop lives only between handler.post in
     * onResume and removeCallbacks in onPause.
     */
    private final Runnable timer = new Runnable() { @Override public void run() {
        refresh();
        handler.postDelayed(this, 1000);
    } };

    /**
     * Builds every view once; the status texts stay blank until onResume posts the timer and its
     * first refresh fills them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The same "cfg" file that save() and toggle() write, so the fields start with the last
        // saved values.
        SharedPreferences cfg = getSharedPreferences("cfg", MODE_PRIVATE);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(32, 32, 32, 32);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);

        ImageView bike = new ImageView(this);
        bike.setImageResource(R.drawable.moto);
        col.addView(bike);
        state = text();
        // State 0 is off (refresh labels 0, 1 and 2 as off, connecting and ready); from off,
        // save() runs first so the typed rider and MAC are in cfg before the permission check and
        // start, and from any other state the press stops the service.
        connect = button("Conectar", R.drawable.ic_bt, v -> {
            if (BikeService.state() == 0) { save(); ask(REQ_CONNECT); }
            else stopService(new Intent(this, BikeService.class));
        });

        title("Moto");
        rider = edit("Nombre del piloto", cfg.getString("rider", ""), InputType.TYPE_CLASS_TEXT);
        mac = edit("MAC de la moto", cfg.getString("mac", ""), InputType.TYPE_CLASS_TEXT);
        button("Buscar moto", R.drawable.ic_search, v -> ask(REQ_SEARCH));
        // save() runs first so cfg holds the currently typed MAC when BikeService.bond is called.
        button("Emparejar con la moto", R.drawable.ic_bt, v -> { save(); BikeService.bond(this); });
        // Each toggle writes its key to cfg on every change, outside save(); the last argument is
        // only the value shown while the key has never been written.
        toggle("Canal alterno 5503", cfg, "ch5503", false);
        toggle("Hora en 24 h", cfg, "h24", false);
        toggle("Avisos de llamadas", cfg, "calls", true);
        toggle("Avisos de mensajes", cfg, "msgs", true);
        // Both buttons only open the system settings screen where the user grants access; nothing
        // here checks whether it was granted.
        button("Acceso a notificaciones (Maps, llamadas)", R.drawable.ic_bell,
                v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        button("Activar \"Ride Apache: leer Waze\"", R.drawable.ic_nav,
                v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));

        title("Navegación");
        route = text();
        button("Cerrar ruta", R.drawable.ic_back, v -> BikeService.closeRoute());

        title("Pruebas del tablero");
        button("Prueba de batería", R.drawable.ic_battery, v -> BikeService.testBattery());
        button("Prueba de señal", R.drawable.ic_tune, v -> BikeService.testSignal());
        button("Prueba de hora", R.drawable.ic_check, v -> BikeService.testClock());
        button("Llamada de prueba", R.drawable.ic_phone, v -> BikeService.testCall());
        button("Flecha de prueba", R.drawable.ic_chevron, v -> BikeService.test());

        title("Viaje");
        trip = text();
        // The label is left empty here and refresh writes it from TripTracker.limit; each press
        // steps the limit with nextLimit and redraws at once instead of waiting for the timer.
        limit = button("", R.drawable.ic_speed, v -> { TripTracker.nextLimit(this); refresh(); });
        button("Viaje nuevo", R.drawable.ic_add, v -> { TripTracker.newTrip(this); refresh(); });
        // Added to the column at this point, so trip rows sit between "Viaje nuevo" and "Borrar
        // historial" even though refresh fills them later.
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        col.addView(history);
        button("Borrar historial", R.drawable.ic_back, v -> { TripTracker.clearHistory(this); refresh(); });

        title("Caídas y SOS");
        // The switch shows Crash.enabled as read once here; later flips go straight to
        // Crash.setEnabled and refresh does not reread it.
        switcher("Detección de caídas", Crash.enabled(this), (c, on) -> Crash.setEnabled(this, on));
        // save() first so a rider name that was typed but not yet saved is in cfg when the test
        // countdown starts.
        button("Probar detección de caída", R.drawable.ic_bell, v -> { save(); Crash.test(this); });
        for (int i = 0; i < Sos.MAX; i++) {
            // A final copy of i for the click lambda, so each row opens the editor for its own
            // slot.
            final int k = i;
            sos[i] = text();
            sos[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
            sos[i].setOnClickListener(v -> editSos(k));
        }
        switcher("Llamar al primer contacto", Sos.call(this), (c, on) -> Sos.setCall(this, on));
        // save() runs before Sos.message builds the text, so the dialog shows the name currently
        // in the field; the toast reports the count Sos.fire returns.
        button("Mandar SOS ahora", R.drawable.ic_chat, v -> { save(); new AlertDialog.Builder(this)
                .setTitle("¿Mandar SOS?").setMessage(Sos.message(this))
                .setPositiveButton("Mandar", (d, w) -> toast("SOS enviado a " + Sos.fire(this) + " contacto(s)"))
                .setNegativeButton("Cancelar", null).show(); });

        title("Estacionamiento");
        park = text();
        button("Guardar dónde estacioné", R.drawable.ic_pin, v -> { Parking.save(this); refresh(); });
        button("Ver en el mapa", R.drawable.ic_pin, v -> {
            if (!Parking.has(this)) { toast("No hay estacionamiento guardado"); return; }
            // Locale.US keeps a dot as decimal separator whatever the phone's locale, so the geo
            // URI parses; e.g. 9.934739 and -84.087502 give
            // geo:9.934739,-84.087502?q=9.934739,-84.087502(Moto), with the label in parentheses.
            String ll = String.format(Locale.US, "%.6f,%.6f", Parking.lat(this), Parking.lon(this));
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + ll + "?q=" + ll + "(Moto)")));
        });

        title("Aceite");
        oil = text();
        // A negative Oil.lastKm means no change has been saved, shown as an empty field instead of
        // the number.
        odo = edit("Odómetro al cambiar (km)", Oil.lastKm(this) < 0 ? "" : String.valueOf(Oil.lastKm(this)),
                InputType.TYPE_CLASS_NUMBER);
        every = edit("Cambiar cada (km)", String.valueOf(Oil.every(this)), InputType.TYPE_CLASS_NUMBER);
        // Both fields must parse: an empty or non-numeric entry throws NumberFormatException
        // before Oil.set runs, so nothing is saved and only the toast appears.
        button("Guardar cambio de aceite", R.drawable.ic_oil, v -> {
            try {
                Oil.set(this, Long.parseLong(odo.getText().toString().trim()),
                        Integer.parseInt(every.getText().toString().trim()));
                refresh();
            } catch (NumberFormatException e) { toast("Escribí el odómetro y el intervalo en km"); }
        });

        title("Grabador de datos");
        rec = button("", R.drawable.ic_tune, v -> {
            // DataRecorder.on picks stop or start; refresh then swaps the label between the two
            // actions.
            if (DataRecorder.on) DataRecorder.stop(); else DataRecorder.start(this);
            refresh();
        });
        button("Marca", R.drawable.ic_add, v -> DataRecorder.mark("marca"));
        button("Compartir grabación", R.drawable.ic_share, v -> {
            // A null file gives the toast; otherwise the share URI is ApkProvider.REC followed by
            // the file's name.
            File f = DataRecorder.file;
            if (f == null) toast("Todavía no hay grabación");
            else share(Uri.parse(ApkProvider.REC + f.getName()), "text/plain");
        });

        title("App");
        button("Compartir la app", R.drawable.ic_share,
                v -> share(ApkProvider.URI, "application/vnd.android.package-archive"));
        stats = text();
        title("Registro");
        log = text();
        // Handles the extras of the intent that created the screen; onNewIntent does the same for
        // an intent delivered to an existing instance.
        crashExtras(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(i);
        crashExtras(i);
    }

    // Desde el aviso de caída: "crash" pregunta, "crashOk" cancela sin preguntar.
    private void crashExtras(Intent i) {
        if (i == null) return;
        // crashOk is checked first, so an intent carrying both extras cancels without asking; the
        // question is shown only while Crash.left is 0 or more, and the tests read -1 there after
        // a cancel.
        if (i.getBooleanExtra("crashOk", false)) Crash.cancel();
        else if (i.getBooleanExtra("crash", false) && Crash.left >= 0)
            new AlertDialog.Builder(this).setTitle("¿Estás bien?")
                    .setMessage("Se detectó una posible caída. Si no cancelás, se manda el SOS.")
                    .setPositiveButton("Estoy bien", (d, w) -> Crash.cancel()).show();
    }

    @Override protected void onResume() {
        super.onResume();
        // runOnUiThread lets the service call onChange from any thread while the redraw still
        // happens on the UI thread.
        BikeService.onChange = () -> runOnUiThread(this::refresh);
        // post rather than postDelayed, so the first refresh runs right away instead of a second
        // later.
        handler.post(timer);
    }

    @Override protected void onPause() {
        super.onPause();
        // Stores what was typed when the screen leaves; the callback and the timer are then
        // dropped so nothing redraws a paused screen.
        save();
        BikeService.onChange = null;
        handler.removeCallbacks(timer);
    }

    private void save() {
        SharedPreferences.Editor e = getSharedPreferences("cfg", MODE_PRIVATE).edit();
        String r = rider.getText().toString().trim();
        // Sin nombre, el tablero muestra el de fábrica ("RIDER").
        if (r.isEmpty()) e.remove("rider"); else e.putString("rider", r);
        // Uppercased with Locale.ROOT because checkBluetoothAddress accepts only uppercase hex in
        // the AA:BB:CC:DD:EE:FF form; e.g. aa:bb:cc:dd:ee:ff is stored as AA:BB:CC:DD:EE:FF.
        String m = mac.getText().toString().trim().toUpperCase(Locale.ROOT);
        // An empty or malformed MAC is not written, so the last valid one stays in cfg.
        if (BluetoothAdapter.checkBluetoothAddress(m)) e.putString("mac", m);
        e.apply();
    }

    // ====== permisos ======
    private void ask(int req) {
        // Only permissions that are not yet granted go into need; the full list is rebuilt on each
        // call.
        List<String> need = new ArrayList<>();
        List<String> all = new ArrayList<>(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE));
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from API 31 and POST_NOTIFICATIONS from 33,
        // so they are checked only on those versions.
        if (Build.VERSION.SDK_INT >= 31) { all.add(Manifest.permission.BLUETOOTH_CONNECT); all.add(Manifest.permission.BLUETOOTH_SCAN); }
        if (Build.VERSION.SDK_INT >= 33) all.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String p : all) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) need.add(p);
        // With nothing missing, the callback is called directly with empty arrays, so both paths
        // reach the same dispatch on req.
        if (need.isEmpty()) onRequestPermissionsResult(req, new String[0], new int[0]);
        else requestPermissions(need.toArray(new String[0]), req);
    }

    /**
     * Reads only the request code and not the grant results; search() catches SecurityException
     * around its Bluetooth calls.
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        if (req == REQ_CONNECT) startForegroundService(new Intent(this, BikeService.class));
        else if (req == REQ_SEARCH) search();
    }

    // Lista las motos emparejadas y las que aparecen por BLE; la elegida queda en "mac".
    private void search() {
        // getAdapter returns null on a phone without Bluetooth; a switched-off adapter gets the
        // same toast.
        BluetoothAdapter ad = getSystemService(BluetoothManager.class).getAdapter();
        if (ad == null || !ad.isEnabled()) { toast("Encendé el Bluetooth del teléfono"); return; }
        // found holds the addresses in the same order as the rows in names, so the tapped index i
        // picks the matching address.
        List<String> found = new ArrayList<>();
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ScanCallback cb = new ScanCallback() {
            // runOnUiThread keeps the changes to found and to the adapter on the UI thread, where
            // the dialog's list reads them.
            @Override public void onScanResult(int type, ScanResult r) { runOnUiThread(() -> add(found, names, r.getDevice())); }
        };
        BluetoothLeScanner sc = ad.getBluetoothLeScanner();
        try {
            // Bonded devices fill the list first and the BLE scan adds more; without the
            // nearby-devices permission the SecurityException gives a toast and the dialog still
            // opens with whatever was added.
            for (BluetoothDevice d : ad.getBondedDevices()) add(found, names, d);
            if (sc != null) sc.startScan(cb);
        } catch (SecurityException e) { toast("Falta el permiso de Dispositivos cercanos"); }
        new AlertDialog.Builder(this).setTitle("Buscar moto")
                .setAdapter(names, (d, i) -> { mac.setText(found.get(i)); save(); refresh(); })
                .setOnDismissListener(d -> { try { if (sc != null) sc.stopScan(cb); } catch (SecurityException ignored) {} })
                .show();
    }

    private void add(List<String> found, ArrayAdapter<String> names, BluetoothDevice d) {
        // The scan reports the same device many times and a bonded bike may also advertise, so an
        // address that is already listed is skipped.
        if (found.contains(d.getAddress())) return;
        String n = null;
        // getName may throw SecurityException without the connect permission; the row then reads
        // "Sin nombre".
        try { n = d.getName(); } catch (SecurityException ignored) {}
        found.add(d.getAddress());
        // The row text is the name, then the address on a second line.
        names.add((n == null ? "Sin nombre" : n) + "\n" + d.getAddress());
    }

    // ====== SOS ======
    private void editSos(int i) {
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        EditText n = new EditText(this), p = new EditText(this);
        // Prefilled with the slot's current name and phone.
        n.setHint("Nombre"); n.setText(Sos.name(this, i));
        p.setHint("Teléfono"); p.setText(Sos.phone(this, i)); p.setInputType(InputType.TYPE_CLASS_PHONE);
        f.addView(n); f.addView(p);
        new AlertDialog.Builder(this).setTitle("Contacto SOS " + (i + 1)).setView(f)
                .setPositiveButton("Guardar", (d, w) -> {
                    String ph = p.getText().toString().trim();
                    // An empty phone clears the slot whatever the name holds, so a saved contact
                    // always has a phone; the name may be empty.
                    if (ph.isEmpty()) Sos.clear(this, i); else Sos.set(this, i, n.getText().toString().trim(), ph);
                    refresh();
                })
                .setNeutralButton("Borrar", (d, w) -> { Sos.clear(this, i); refresh(); })
                .setNegativeButton("Cancelar", null).show();
    }

    // ====== compartir ======
    private void shareCard(JSONObject t, int i) {
        try {
            // The subtitle depends on whether the trip record has an "rpm" key: present means bike
            // data, absent means phone GPS only; the title numbers trips from 1.
            File f = TripCard.make(this, t, t.has("rpm") ? "GPS + datos de la moto" : "GPS del teléfono", "Viaje " + (i + 1));
            share(Uri.parse(ApkProvider.CARD + f.getName()), "image/png");
        } catch (Exception e) { toast("No pude crear la tarjeta: " + e.getMessage()); }
    }

    private void share(Uri u, String type) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the app picked in the chooser read the ApkProvider
        // content URI.
        Intent s = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        open(Intent.createChooser(s, "Compartir"));
    }

    private void open(Intent i) {
        // Covers the case where no app handles the intent, for the shares and for the map view
        // alike.
        try { startActivity(i); } catch (Exception e) { toast("No hay una app para abrirlo"); }
    }

    // ====== pantalla ======
    void refresh() {
        // The state is read once so the status line and the button label agree.
        int st = BikeService.state();
        state.setText((st == 2 ? "Listo" : st == 1 ? "Conectando" : "Apagado") + " · " + BikeService.status
                + "\nEnviados: " + BikeService.sentCount() + " · Red " + BikeService.netName
                + (BikeService.sigLevel < 0 ? "" : ", nivel " + BikeService.sigLevel)
                + (BikeService.sigNow.isEmpty() ? "" : " · " + BikeService.sigNow));
        connect.setText(st == 0 ? "Conectar" : "Detener");
        String r = BikeService.activeRoute();
        route.setText(r == null ? "Sin ruta activa" : "Ruta activa: " + r);

        // Locale.US keeps dots as decimal separators; distM is in meters, so 1500 shows as 1.5 km,
        // and Math.max shows 0 for a negative speedNow.
        trip.setText(String.format(Locale.US, "Velocidad %.0f km/h · %.1f km · promedio %.0f km/h · máxima %.0f km/h"
                        + "\n0-60: %.1f s (mejor %.1f s) · récord %.0f km/h",
                Math.max(0, TripTracker.speedNow), TripTracker.distM / 1000, TripTracker.avgKmh(), TripTracker.maxSpeed,
                TripTracker.last060, TripTracker.best060(this), TripTracker.recordMax(this)));
        int lim = TripTracker.limit(this);
        // A limit of 0 means the alert is off.
        limit.setText(lim == 0 ? "Alerta de velocidad: apagada" : "Alerta de velocidad: " + lim + " km/h");
        // Cleared first because refresh runs every second; without it each tick would append
        // another copy of every row.
        history.removeAllViews();
        JSONArray h = TripTracker.history(this);
        SimpleDateFormat df = new SimpleDateFormat("dd/MM HH:mm", Locale.US);
        for (int i = 0; i < h.length(); i++) {
            JSONObject t = h.optJSONObject(i);
            final int k = i;
            TextView v = new TextView(this);
            // moving is in milliseconds and integer division by 60000 gives whole minutes, e.g.
            // 150000 ms shows as 2 min.
            v.setText(String.format(Locale.US, "%s · %.1f km · máx %.0f km/h · %d min  (tocá para compartir)",
                    df.format(new Date(t.optLong("start"))), t.optDouble("km"), t.optDouble("max"), t.optLong("moving") / 60000));
            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share, 0, 0, 0);
            // t and k are captured per row, so a tap shares that row's trip, titled with k + 1.
            v.setOnClickListener(x -> shareCard(t, k));
            history.addView(v);
        }

        for (int i = 0; i < Sos.MAX; i++) {
            String p = Sos.phone(this, i);
            // A null phone marks an empty slot and shows the prompt to add one.
            sos[i].setText(p == null ? "Contacto " + (i + 1) + ": vacío (tocá para agregar)" : Sos.name(this, i) + " · " + p);
        }
        park.setText(!Parking.has(this) ? "Sin estacionamiento guardado"
                : String.format(Locale.US, "%.6f, %.6f (±%.0f m) · %s", Parking.lat(this), Parking.lon(this),
                        Parking.acc(this), new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date(Parking.at(this)))));
        long left = Oil.left(this);
        oil.setText("Odómetro: " + BikeData.km(BikeData.odo3) + " km · "
                + (left == Long.MIN_VALUE ? "sin dato del cambio" : left <= 0 ? "toca cambiar el aceite" : "faltan " + left + " km"));
        rec.setText(DataRecorder.on ? "Parar grabación" : "Grabar datos de la moto");
        // The counters live in a separate "stats" file, and each reads 0 until it is first
        // written.
        SharedPreferences s = getSharedPreferences("stats", MODE_PRIVATE);
        stats.setText("Rutas: " + s.getInt("rutas", 0) + " · Avisos: " + s.getInt("avisos", 0)
                + " · Conexiones: " + s.getInt("conex", 0));
        StringBuilder sb = new StringBuilder();
        // Read under the list's own lock; walking from the end prints the newest entry first.
        synchronized (BikeService.LOG) {
            for (int i = BikeService.LOG.size() - 1; i >= 0; i--) sb.append(BikeService.LOG.get(i)).append('\n');
        }
        log.setText(sb);
    }

    // ====== piezas de la pantalla ======
    private void title(String t) {
        // Built on text(), so titles are appended to the column too; the larger size and top
        // padding set sections apart.
        TextView v = text();
        v.setText(t);
        v.setTextSize(20);
        v.setPadding(0, 32, 0, 8);
    }

    /**
     * Appends as a side effect, so the call's position in onCreate fixes where the view appears.
     */
    private TextView text() {
        TextView v = new TextView(this);
        col.addView(v);
        return v;
    }

    /**
     * Returns the button so callers can keep it and relabel it in refresh, as connect, limit and
     * rec do.
     */
    private Button button(String t, int icon, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(t);
        b.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        b.setOnClickListener(l);
        col.addView(b);
        return b;
    }

    private EditText edit(String hint, String value, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setInputType(type);
        col.addView(e);
        return e;
    }

    /**
     * setChecked runs before the listener is attached, so showing the stored value does not fire
     * the listener and write it back.
     */
    private void switcher(String t, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this);
        s.setText(t);
        s.setChecked(on);
        s.setOnCheckedChangeListener(l);
        col.addView(s);
    }

    /**
     * Each flip is written to p with apply at once, so these settings do not wait for save().
     */
    private void toggle(String t, SharedPreferences p, String key, boolean def) {
        switcher(t, p.getBoolean(key, def), (c, on) -> p.edit().putBoolean(key, on).apply());
    }

    private void toast(String t) { Toast.makeText(this, t, Toast.LENGTH_LONG).show(); }
}
