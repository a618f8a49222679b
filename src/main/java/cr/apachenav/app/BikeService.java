/*
 * Runs as a foreground service that keeps a BLE link to the motorcycle dashboard and sends it
 * frames: route arrows, alerts, network and signal status, the clock and test sequences. Static
 * entry points such as onNav, alert, closeRoute and the test methods reach the running instance
 * through inst and store state that a 400 ms tick loop reads. Each tick picks at most one main
 * frame and hands it to a single write queue, and pump writes one frame at a time. The GATT
 * callback drives connect, service discovery, one-by-one subscriptions and the handshake, and it
 * retries after a disconnect.
 */
package cr.apachenav.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Servicio permanente: conecta por BLE con la moto y envía al tablero
 * la navegación, el estado de señal y red, la hora y los avisos.
 */
public class BikeService extends Service {

    // ====== BLE ======
    static final UUID SVC = UUID.fromString("00005500-d102-11e1-9b23-000240198212");
    /**
     * onServicesDiscovered picks one of these two characteristics as the write target, depending
     * on the "ch5503" preference.
     */
    static final UUID WR  = UUID.fromString("00005502-d102-11e1-9b23-000240198212");
    static final UUID WR_ALT = UUID.fromString("00005503-d102-11e1-9b23-000240198212");
    /**
     * Discovered service UUID strings are matched against this prefix. A match only changes the
     * status message shown when the write characteristic is missing, and adds that service's
     * notify/indicate characteristics to the subscription list.
     */
    static final String NEW_PROTO = "00005351"; // SmartXonnect nuevo: aún no soportado

    // Estado global observable por la UI
    static volatile String status = "Desconectado";
    /**
     * Set in onCreate and again on the first onStartCommand. While it is null, stat silently does
     * nothing.
     */
    static volatile Context appCtx;
    /**
     * Non-null from the first onStartCommand until onDestroy. Each static entry point copies it
     * once into a local, so a concurrent onDestroy cannot null it partway through a method.
     */
    static volatile BikeService inst;

    /** Suma uno al contador de uso k. */
    static void stat(String k) {
        // Counts live in the "stats" preferences file under key k. The first call stores 1 because
        // the default read is 0.
        Context c = appCtx; if (c == null) return;
        SharedPreferences p = c.getSharedPreferences("stats", Context.MODE_PRIVATE);
        p.edit().putInt(k, p.getInt(k, 0) + 1).apply();
    }
    /**
     * log adds and trims lines only while holding this list's own monitor.
     */
    static final List<String> LOG = new ArrayList<>();
    static volatile Runnable onChange; // refresca la UI

    /**
     * Time is formatted with Locale.US so it always uses ASCII digits. onChange runs on whichever
     * thread called log, and that includes the GATT binder thread in onCharacteristicChanged.
     */
    static void log(String msg) {
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + msg;
        synchronized (LOG) {
            LOG.add(line);
            while (LOG.size() > 150) LOG.remove(0);
        }
        Runnable r = onChange;
        if (r != null) r.run();
    }
    // Estado real para la UI (0=apagado, 1=conectando, 2=listo)
    static int state() {
        // Returns 0 when there is no instance or it has stopped, and 1 while it is connecting or
        // subscribing. It returns 2 only after subscribeNext has set ready.
        BikeService s = inst;
        if (s == null || !s.running) return 0;
        return s.ready ? 2 : 1;
    }
    /**
     * writes counts every onCharacteristicWrite callback, including ones with an error status, and
     * resets at each service discovery.
     */
    static int sentCount() { BikeService s = inst; return s == null ? 0 : s.writes; }

    /**
     * Every status change also goes into the log with a bullet prefix, so the UI list shows the
     * whole history.
     */
    static void setStatus(String s) {
        status = s;
        log("● " + s);
    }

    // Byte de red del frame de estado
    static final int NET_E = 0;
    static final int NET_H = 1;
    static final int NET_4G = 2;
    static final int NET_HP = 3;
    static final int NET_3G = 4;

    /**
     * Label for the log, set by netByte. "4G" is both the default and the value netByte falls back
     * to.
     */
    static volatile String netName = "4G";
    /**
     * Stays -1 until statusFrame first runs. After that it is always 0..3.
     */
    static volatile int sigLevel = -1;    // nivel 0..3 mandado al tablero
    /**
     * Last test step already logged. -1 means no step is pending, and tick relies on lastSigStep
     * >= 0 to notice that a signal test has just ended.
     */
    private int lastSigStep = -1, lastClkStep = -1;

    // ====== PROBADOR DE TAPAS ======
    // Pasos de prueba del frame de estado (0x58) y de la hora. Después de
    // correr la prueba, volvemos a mandar el status normal.
    static final byte[][] SIG_NET = {
        {(byte)0x58,1,0,0,0,3}, {(byte)0x58,1,1,0,0,3}, {(byte)0x58,1,2,0,0,3},
        {(byte)0x58,1,3,0,0,3}, {(byte)0x58,1,4,0,0,3}, {(byte)0x58,1,5,0,0,3}
    };
    /**
     * Log labels for the rows of SIG_NET. Each row varies only byte index 2 (0..5) and keeps the
     * last byte at 3.
     */
    static final String[] SIG_NET_NAME = {"1 red=0","2 red=1","3 red=2","4 red=3","5 red=4","6 red=5"};
    // Batería: se varían el 4.º y el 5.º byte.
    static final byte[][] SIG_BAT = {
        {(byte)0x58,1,2,1,0,3}, {(byte)0x58,1,2,3,0,3}, {(byte)0x58,1,2,5,0,3}, {(byte)0x58,1,2,100,0,3},
        {(byte)0x58,1,2,0,1,3}, {(byte)0x58,1,2,0,3,3}, {(byte)0x58,1,2,0,5,3}, {(byte)0x58,1,2,0,100,3}
    };
    /**
     * Labels indexed in step with SIG_BAT. The first four rows vary byte index 3 and the last four
     * vary byte index 4.
     */
    static final String[] SIG_BAT_NAME = {
        "1 (4.º=1)","2 (4.º=3)","3 (4.º=5)","4 (4.º=100)",
        "5 (5.º=1)","6 (5.º=3)","7 (5.º=5)","8 (5.º=100)"
    };
    /**
     * The active table and its names are swapped together by testBattery and testSignal. Both must
     * have the same length, because tick indexes SIG_NAME with a step bounded by SIG.length.
     */
    static volatile byte[][] SIG = SIG_NET;      // lista de pasos activa
    static volatile String[] SIG_NAME = SIG_NET_NAME;
    /**
     * 0 means no test is running. Otherwise each holds the start time in ms, and the current step
     * is the elapsed time divided by 5000.
     */
    static volatile long sigTestStart, clockTestStart;
    /**
     * Label of the current signal-test step, and empty when no test is running.
     */
    static volatile String sigNow = "";
    /**
     * tick sends these rows byte for byte during the clock test, one row per 5 s window. The rows
     * differ in length and leading byte.
     */
    static final byte[][] CLK = {      // pasos del probador de hora
        {0x48,1,11,0}, {0x48,2,22,0,0}, {0x54,3,33,0,0}, {0x54,48,52,52,52,36}, {0x48,48,53,53,53,36}
    };

    // ====== MENSAJES (alertas) ======
    // Se quitan los acentos y se deja solo ASCII imprimible, hasta 18 caracteres.
    static String clean(String s) {
        // A null input gives an empty string. Example: "Café  $5" becomes "Cafe $5" after NFD
        // splits é into e plus a combining mark that \p{M} drops. Removing "$" and collapsing
        // spaces then gives "Cafe 5".
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Solo caracteres imprimibles ASCII.
        n = n.replaceAll("[^\\x20-\\x7E]", "");
        // El "$" cierra los frames del protocolo: se saca del texto.
        n = n.replace("$", "").trim().replaceAll("\\s+", " ");
        // The cut is applied after trimming and collapsing, so a 20-character cleaned text keeps
        // its first 18 characters.
        return n.length() > 18 ? n.substring(0, 18) : n;
    }

    /**
     * An alert shows while now < alertUntil. alertKey lets alertEnd cut only the alert that the
     * same key started.
     */
    private static volatile String alertText, alertKey;
    /**
     * mutedLast moves forward every time the muted source sends data, so the 60 s silence window
     * is a sliding one.
     */
    private static volatile long alertUntil, mutedLast;
    private static volatile String mutedSrc;

    /**
     * Returns null when the service is off, when there is no route, or while the route is the
     * "prueba" test route.
     */
    static String activeRoute() {
        BikeService s = inst;
        NavParser.Nav v = s == null ? null : s.nav;
        return v == null || "prueba".equals(v.source) ? null : v.source;
    }

    /** Cierra la ruta a mano; ese origen queda silenciado mientras siga
     *  mandando datos sin pausas de 60 s. */
    static void closeRoute() {
        // The source is muted before the route is cleared. Otherwise its next update would revive
        // the route at once through onNav.
        BikeService s = inst;
        if (s == null || s.nav == null) return;
        mutedSrc = s.nav.source;
        mutedLast = System.currentTimeMillis();
        s.nav = null;
        log("Ruta cerrada a mano (" + mutedSrc + ")");
        Runnable r = onChange; if (r != null) r.run();
    }

    /** Recibe una indicación de navegación (de Maps, Waze o la prueba). */
    static void onNav(NavParser.Nav n) {
        // Example: a source is muted at t and sends at t+30 s, so it is ignored and mutedLast
        // becomes t+30 s. If it next sends at t+95 s, the 65 s gap lifts the mute and the route is
        // accepted.
        BikeService s = inst;
        if (s == null) { log("Flecha recibida pero el servicio está apagado: " + n); return; }
        long now = System.currentTimeMillis();

        // Ruta cerrada a mano: se ignora su origen mientras siga mandando
        // datos con menos de 60 s entre uno y otro.
        if (n.source.equals(mutedSrc)) {
            if (now - mutedLast < 60000) { mutedLast = now; return; }
            mutedSrc = null;
        }

        // No cambiar de origen si la ruta actual se actualizó hace menos de 15 s.
        if (s.nav != null && !s.nav.source.equals(n.source) && !"prueba".equals(s.nav.source)
                && now - s.navAt < 15000) return;
        // Counted only when a route starts, not on every update, and the test route is never
        // counted.
        if (s.nav == null && !"prueba".equals(n.source)) stat("rutas");
        // The strings are compared only to decide whether to log, so repeated identical updates
        // still refresh navAt.
        boolean nuevo = s.nav == null || !s.nav.toString().equals(n.toString());
        if (nuevo) log("Ruta: " + n + " [" + n.source + "]");
        s.nav = n;
        s.navAt = System.currentTimeMillis();
        // Snapshots the trip distance at this instruction, so leftM and sendNav can subtract the
        // progress made since then.
        s.navGps = TripTracker.distM;
    }

    /**
     * src must be non-null because equals is called on it. Clearing the mute lets the next route
     * from the same source through at once.
     */
    static void onNavEnd(String src) {
        BikeService s = inst;
        if (src.equals(mutedSrc)) mutedSrc = null; // ruta muerta; reanimable en el próximo ruteo
        if (s != null && s.nav != null && s.nav.source.equals(src)) {
            s.nav = null; log("Navegación terminada (" + src + ")");
        }
    }

    /** Muestra un aviso en el tablero por unos milisegundos (sobre el status normal). */
    static void alert(String key, String text, long ms) {
        // Upper-casing happens after clean, so the frame text is printable ASCII of at most 18
        // characters.
        String t = clean(text).toUpperCase(Locale.ROOT);
        if (t.isEmpty()) return;   // mensaje vacío: no mostrar nada
        // Repeating the same text only extends the deadline, without logging it again or counting
        // it again.
        if (!t.equals(alertText)) {
            log("Aviso: " + t);
            if (!"prueba".equals(key)) stat("avisos");
        }
        alertKey = key;
        alertText = t;
        // Example: alert("x","hola",5000) at time t shows "HOLA" until t+5000 unless alertEnd("x")
        // comes first.
        alertUntil = System.currentTimeMillis() + ms;
        // The alert is still stored, so it shows if the service starts before alertUntil.
        if (inst == null) log("(el servicio está apagado; tocá Conectar)");
    }
    static void alertEnd(String key) {
        // A null key or a different key does nothing. A newer alert from another key survives an
        // older key's end.
        if (key != null && key.equals(alertKey)) { alertUntil = 0; log("Fin del aviso"); }
    }
    /**
     * Calling this restarts from step 0 even if a signal test is running, because only
     * sigTestStart is reset.
     */
    static void testBattery() {
        BikeService s = inst;
        String m;
        if (s == null) m = "Primero tocá Conectar";
        else {
            SIG = SIG_BAT; SIG_NAME = SIG_BAT_NAME;
            sigTestStart = System.currentTimeMillis();
            m = "Prueba de batería: " + SIG.length + " pasos de 5 s. Mirá en qué paso se llena el ícono.";
        }
        log(m);
    }
    static void testSignal() {
        BikeService s = inst;
        String m;
        if (s == null) m = "Primero tocá Conectar";
        else { SIG = SIG_NET; SIG_NAME = SIG_NET_NAME; sigTestStart = System.currentTimeMillis();
               m = "Prueba de estado: " + SIG.length + " pasos de 5 s"; }
        log(m);
    }
    static void testClock() {
        BikeService s = inst;
        String m;
        if (s == null) m = "Primero tocá Conectar";
        else { clockTestStart = System.currentTimeMillis(); m = "Prueba de hora: 5 pasos de 5 s (1:11, 2:22, 3:33, 4:44, 5:55)"; }
        log(m);
    }
    // Prueba de mensaje entrante (aviso temporal).
    static void testCall() { alert("prueba", "Llamada de prueba", 10000); }
    /**
     * The "prueba" source exempts this route from the source-switch block and from the route
     * count. tick removes it once testUntil passes.
     */
    static void test() {
        // Manda una flecha de prueba al tablero.
        BikeService s = inst;
        if (s == null) { log("Primero tocá Conectar"); return; }
        // The same parser as real instructions turns this sample text into a Nav.
        NavParser.Nav n = NavParser.parse("200 m", "Gira a la derecha hacia Av 2", null, "12 km · 18 min", null);
        n.source = "prueba";
        // La prueba dura 15 s.
        s.testUntil = System.currentTimeMillis() + 15000;
        onNav(n);
    }

    // ===================================================================
    private String mac;
    /**
     * True from the first onStartCommand until onDestroy. tick, gpsWatch and retry stop
     * rescheduling once it is false.
     */
    private volatile boolean running;
    private PowerManager.WakeLock wakeLock;

    private Handler handler;
    /**
     * Replaced and closed only on the main handler thread. closeGatt nulls it before each new
     * connection.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Read once per connection at the end of subscribeNext, then nulled.
     */
    private BluetoothGattCharacteristic info;            // 5504 (solo lectura)
    /**
     * Guarded by its own monitor, together with busy and pauseAfter.
     */
    private final ArrayDeque<WriteRequest> queue = new ArrayDeque<>();
    /**
     * busy is true while a write is in flight. alt records the channel chosen at discovery.
     * bondTried lets maybeBond call createBond at most once per service lifetime.
     */
    private boolean busy, alt, bondTried;
    /**
     * Set only at the end of subscribeNext and cleared on disconnect and in closeGatt. pump
     * refuses to write while it is false.
     */
    private volatile boolean ready;
    /**
     * pauseAfter is the pause of the frame in flight, applied by next. fails counts consecutive
     * connection failures and resets when ready. wErr caps error logging at 20. testUntil ends the
     * test route.
     */
    private long pauseAfter; private int fails, wErr; private long testUntil;
    private int writes;                        // escrituras confirmadas por la moto
    private TripTracker trip;

    // Ruta activa y momento en que llegó.
    private volatile NavParser.Nav nav;
    // GPS de respaldo: con Waze en segundo plano se descuenta de la distancia
    // lo avanzado por GPS desde la última indicación recibida (navGps es la
    // distancia del GPS en ese momento).
    private volatile double navGps;
    private volatile long navAt;
    /**
     * Reset whenever the route is fresh, so the log line appears once per stale period.
     */
    private boolean gpsMode;              // anunciado una sola vez

    // watchdog: rehabilita GPS, listener y wakelock si el SO los suelta
    private final Runnable gpsWatch = new Runnable() { public void run() {
        try {
            if (trip != null && System.currentTimeMillis() - trip.lastFixAt() > 45000) {
                keepAlive();  // el GPS no da fixes: lo reiniciamos
            }
        } catch (Exception e) { }
        if (running) handler.postDelayed(this, 60000);
    } };

    // ====== alertas de salud ======
    private int rx;                            // notificaciones recibidas de la moto
    private Crash crash;

    // último envío del estado (señal y red)
    private long lastStatus;

    // ====== keepalive ======
    private int counter;               // ciclo 1..40 para alternar distancia restante y llegada
    /**
     * With lastMinute, this decides when tick sends the real clock.
     */
    private long lastClock;
    private byte[] lastSent;                   // último frame escrito (para el registro)
    /**
     * Runs every 400 ms on the main thread. Priority is alert, then route, then signal test, then
     * heartbeat plus status, and the clock test or real clock is added on top. Nothing is queued
     * while 4 or more frames are waiting. An exception is logged and the loop still reschedules.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (!running) return;
        try {
            long now = System.currentTimeMillis();

            DataRecorder.beat(now);
            // Cada 30 s se revisa que siga activo el servicio de accesibilidad de Waze.
            if (now - lastWazeCheck > 30000) { lastWazeCheck = now; checkWaze(); }
            if (ready) {
                // La ruta de prueba termina a los 15 s.
                NavParser.Nav n = nav;
                // The test route ends even if onNav kept it fresh, because only testUntil decides.
                if (n != null && n.source.equals("prueba") && now > testUntil) {
                    nav = null; log("Fin de la prueba");
                    n = null;
                }
                // Pasados 2 min sin indicación nueva: solo seguir con Maps
                // (hasta 1 h) o con Waze mientras el GPS emita y descuente
                // distancia (hasta 45 min y quedando más de 30 m).
                if (n != null && now - navAt > 120000) {
                    boolean keep =
                        ("Maps".equals(n.source)
                            && now - navAt < 3600000) ||
                        ("Waze".equals(n.source)
                            && TripTracker.gpsOn && now - navAt < 2700000
                            && leftM(n) > 30);
                    if (!keep) { nav = null; log("Sin datos de ruta hace 2 min; pauso las flechas"); n = null; }
                    else if (!gpsMode) { gpsMode = true; log("Waze en segundo plano: descuento la distancia con el GPS"); }
                } else gpsMode = false;

                // No inundar la cola si la moto no consume.
                int q; synchronized (queue) { q = queue.size(); }
                if (q < 4) {
                    if (alertText != null && now < alertUntil) {
                        // Aviso activo: tiene prioridad sobre la ruta.
                        enqueue(ascii("C" + alertText + "$"), false, 0);
                    } else if (n != null) {
                        sendNav(n);
                    } else if (sigTestStart > 0 && now - sigTestStart < (long)SIG.length * 5000) {
                        // Example: 12.3 s into the test gives step 2. The remainder of 2300 ms is
                        // past 1300, so a heartbeat is sent. In the first 1.3 s of each window the
                        // test frame goes out on about 3 ticks.
                        int step = (int)((now - sigTestStart) / 5000);
                        if (step != lastSigStep) { lastSigStep = step; sigNow = "Paso "+SIG_NAME[step]; log("Señal paso "+SIG_NAME[step]); }
                        if ((now - sigTestStart) % 5000 < 1300)
                            enqueue(SIG[step], false, 0);   // señal
                        else
                            enqueue(hex("4c5b"), false, 0); // latido
                    } else {
                        // Runs once, on the first tick after the test window, and resends the real
                        // status to restore the dashboard.
                        if (lastSigStep >= 0) { lastSigStep = -1; sigTestStart = 0; sigNow = ""; log("Fin prueba de estado"); sendStatus(); }
                        enqueue(hex("4c5b"), false, 0);  // keepalive del protocolo ~400ms/ciclo
                        // Estado (señal + red) se reenvía cada ~10 s.
                        if (now - lastStatus > 10000) sendStatus();
                    }
                    // (probador de hora)
                    if (clockTestStart > 0) {
                        long e = now - clockTestStart;
                        if (e < (long)CLK.length * 5000) {
                            int step = (int)(e / 5000);
                            if (step != lastClkStep) { lastClkStep = step; log("Hora paso "+(step+1)+": "+(step+1)+":"+(step+1)+""+(step+1)); }
                            // Only the first 1.2 s of each 5 s window sends the step, which is
                            // about 3 ticks.
                            if (e % 5000 < 1200) enqueue(CLK[step], false, 0);
                        } else { clockTestStart = 0; lastClkStep = -1; log("Fin prueba de hora"); sendClock(); }
                    } else {
                        // Hora real: al cambiar el minuto o cada 60 s.
                        Calendar cal = Calendar.getInstance();
                        // Example: at 10:59:50 with lastMinute 59, the clock goes out at 11:00:00
                        // because the minute changed, not 60 s later.
                        if (now - lastClock > 60000 || cal.get(Calendar.MINUTE) != lastMinute) {
                            sendClock();
                        }
                    }
                }
            }
        } catch (Exception e) { log("Error: " + e.getMessage()); }
        // Rescheduled after any exception. It stops only through the running check or onDestroy
        // removing callbacks.
        handler.postDelayed(this, 400);
    }};
    /**
     * If no write callback arrives within 300 ms after pump, the queue moves on anyway.
     */
    private final Runnable writeTimeout = () -> next(0);

    /**
     * Used so that statusFrame logs only when the network or level changes.
     */
    private int lastNet = -1, lastLv = -1;
    private int lastMinute = -1;
    /**
     * Posted 15 s after connectGatt and removed on any connected or disconnected state change. It
     * counts a failure, may bond, and reconnects after 2 s.
     */
    private final Runnable connectTimeout = () -> {
        if (!ready && running) {
            log("La moto no respondió en 15 s. ¿Está encendida y con la app TVS Connect cerrada?");
            fails++;
            maybeBond();
            retry(2000);
        }
    };
    /**
     * retry removes this before posting it, so at most one reconnect is ever pending.
     */
    private final Runnable reconnect = this::connect;

    // ===================================================================
    // BLE
    // ===================================================================
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Callbacks arrive on a binder thread. The work is posted to the main handler so that
        // connection state changes on one thread only.
        @Override public void onConnectionStateChange(BluetoothGatt g, int st, int ns) {
            handler.post(() -> {
                if (ns == BluetoothProfile.STATE_CONNECTED) {
                    handler.removeCallbacks(connectTimeout);
                    log("Conectado por Bluetooth (estado " + st + "). Buscando servicios…");
                    // Pide MTU grande y luego busca los servicios.
                    try { g.requestMtu(185); } catch (Exception ignored) {}
                    handler.postDelayed(() -> { try { g.discoverServices(); } catch (Exception ignored) {} }, 800);
                } else if (ns == BluetoothProfile.STATE_DISCONNECTED) {
                    handler.removeCallbacks(connectTimeout);
                    // ready is captured before clearing it, so the parking save and the status
                    // text reflect a link that had been fully set up.
                    boolean eraListo = ready;
                    ready = false;
                    if (eraListo) Parking.save(BikeService.this);
                    log("Se cortó la conexión (código " + st + ")" +
                        (st == 133 ? " — error típico: la moto está ocupada con otro teléfono o con TVS Connect" : ""));
                    // Errores de autenticación o de conexión: contar el fallo y quizá emparejar
                    if (st == 5 || st == 8 || st == 15 || st == 133 || st == 137) {
                        fails++; maybeBond();
                    }
                    // Only the current handle is closed. A late callback from an older connection
                    // leaves the newer one alone.
                    if (g == gatt) {
                        try { g.close(); } catch (Exception ignored) {}
                        gatt = null;
                    }
                    setStatus(eraListo ? "Reconectando…" : "Sin conexión, reintentando…");
                    // Reconnects after 3 s as long as the service is running.
                    retry(3000);
                }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            log("MTU " + mtu);
        }

        // Posted to the main thread. It logs all services, picks the write characteristic and the
        // 5504 read characteristic, and queues the notify/indicate characteristics of matching
        // services. It then starts the subscription chain.
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                // El TVS SmartXonnect nuevo usa 00005351 con protocolo propio.
                StringBuilder sv = new StringBuilder();
                boolean nuevo = false;
                for (BluetoothGattService s : g.getServices()) {
                    String u = s.getUuid().toString();
                    sv.append("\n   ").append(u);
                    if (u.startsWith(NEW_PROTO)) nuevo = true;
                }
                log("Servicios de la moto:" + sv);

                BluetoothGattService svc = g.getService(SVC);
                // Read at every discovery, so changing the preference takes effect on the next
                // connection.
                alt = getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("ch5503", false);
                if (svc != null) {
                    writeCharacteristic = svc.getCharacteristic(alt ? WR_ALT : WR);
                    info = svc.getCharacteristic(UUID.fromString("00005504-d102-11e1-9b23-000240198212"));
                }
                if (alt && writeCharacteristic != null) log("Usando canal alterno 5503");
                if (writeCharacteristic == null) {
                    if (nuevo) {
                        setStatus("Esta moto usa el protocolo SmartXonnect nuevo (5351). Mandame captura de este registro para adaptarlo.");
                    } else {
                        setStatus("La moto no tiene el servicio esperado. Mandame captura de este registro.");
                    }
                    // No retry is scheduled here. The link stays open with ready false, so no
                    // frames are written.
                    return;
                }

                // Diagnóstico: estado de emparejamiento y características.
                try {
                    int bs = g.getDevice().getBondState();
                    log("Vínculo con la moto: " + bondName(bs));
                } catch (SecurityException ignored) {}
                // Cleared first, so a repeated discovery does not subscribe twice.
                pendingSubs.clear();
                for (BluetoothGattService s : g.getServices()) {
                    String u = s.getUuid().toString();
                    if (!u.startsWith("00005500") && !u.startsWith(NEW_PROTO)) continue;
                    StringBuilder sb = new StringBuilder();
                    for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                        // Characters 4 to 7 of the UUID string are the short id. For example
                        // "00005502-…" gives "5502".
                        sb.append("\n   ").append(ch.getUuid().toString().substring(4, 8))
                          .append(" ").append(props(ch.getProperties()));
                        if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY |
                                BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                            pendingSubs.add(ch);
                        }
                    }
                    log("Características " + u.substring(4, 8) + ":" + sb);
                }
                // Per-connection counters reset here, so the log caps apply again after each
                // reconnect.
                writes = 0; wErr = 0; rx = 0;
                subscribeNext(g);
            });
        }

        // The chain continues whatever the status, so one failed subscription does not stall the
        // connection.
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
            handler.post(() -> {
                log("Suscrito a " + d.getCharacteristic().getUuid().toString().substring(4, 8)
                        + (st == BluetoothGatt.GATT_SUCCESS ? " (ok)" : " (error " + st + ")"));
                subscribeNext(g);
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
            // The value is taken on the callback thread, before posting, so the logged bytes
            // belong to this callback.
            byte[] v = c.getValue();
            handler.post(() -> { log("Dato 5504 de la moto: " + (st == BluetoothGatt.GATT_SUCCESS ? show(v) : "error " + st)); subscribeNext(g); });
        }

        // Not posted: this runs on the binder thread and passes each notification straight to the
        // recorder and BikeData, keeping the short id as the source label.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            String src = c.getUuid().toString().substring(4, 8);
            DataRecorder.rx(src, v);  // tablero → teléfono (binario)
            BikeData.rx(src, v);
            // Solo los primeros, para no llenar el registro.
            if (rx++ < 60) log("Moto → " + src + ": " + show(v));
        }

        // Each write callback counts, logs the first 14 successes and the first 20 errors (sharing
        // wErr with pump), then calls next to free the queue.
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                writes++;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (wErr++ < 20) {
                        log("La moto rechazó un envío (error " + status + ")" +
                            (status == 5 || status == 15 || status == 8 ? ": pide emparejar. Tocá Emparejar con la moto." : ""));
                    }
                } else if (writes <= 14) {
                    log("Enviado ok: " + show(lastSent));
                }
                next(0);
            });
        }
    };

    /**
     * Filled at discovery and drained one item at a time by subscribeNext.
     */
    private final List<BluetoothGattCharacteristic> pendingSubs = new ArrayList<>();

    /** Suscribe la siguiente notify/indicate; cuando termina, deja listo para enviar. */
    private void subscribeNext(BluetoothGatt g) {
        while (!pendingSubs.isEmpty()) {
            BluetoothGattCharacteristic ch = pendingSubs.remove(0);
            try {
                g.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor desc = ch.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (desc == null) continue;
                boolean notify = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                desc.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                     : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // If the write is refused, the loop tries the next characteristic instead of
                // waiting for a callback that will not come.
                if (g.writeDescriptor(desc)) return; // seguimos en onDescriptorWrite
            } catch (Exception e) { log("No pude suscribirme: " + e.getMessage()); }
        }
        if (info != null) {
            // info is nulled before reading, so the re-entry from onCharacteristicRead falls
            // through to the ready step.
            BluetoothGattCharacteristic ci = info; info = null;
            try { if (g.readCharacteristic(ci)) return; } catch (Exception ignored) {}
        }
        // Suscripciones y lectura terminadas: la moto queda lista para recibir.
        fails = 0;
        ready = true;
        stat("conex");
        setStatus("✅ Conectado a la moto");
        handshake();
    }

    /**
     * Example: READ | WRITE | NOTIFY (0x02 | 0x08 | 0x10) gives "leer escribir notifica".
     */
    static String props(int p) {
        StringBuilder s = new StringBuilder();
        if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) s.append("leer ");
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) s.append("escribir ");
        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) s.append("escribir-sin-resp ");
        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) s.append("notifica ");
        if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) s.append("indica ");
        return s.toString().trim();
    }

    /**
     * Example: {0x41, 0x0a} gives "410a  \"A.\"". Bytes from 0x80 upward are negative in Java and
     * print as "." with an unsigned hex pair.
     */
    static String show(byte[] v) {
        if (v == null) return "-";
        StringBuilder h = new StringBuilder(), s = new StringBuilder();
        for (byte b : v) {
            h.append(String.format("%02x", b));
            s.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return h + "  \"" + s + "\"";
    }

    /**
     * Uses the saved "mac" preference and needs no running service. createBond is requested only
     * when the device is unbonded.
     */
    static void bond(Context c) {
        try {
            String m = c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("mac", null);
            if (m == null) { log("Primero elegí la moto"); return; }
            BluetoothDevice d = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getRemoteDevice(m);
            log("Estado: " + bondName(d.getBondState()) + ". Pidiendo emparejar… si el teléfono o el tablero piden un código, aceptalo o escribilo.");
            if (d.getBondState() == BluetoothDevice.BOND_NONE) d.createBond();
        } catch (Exception e) { log("No se pudo emparejar: " + e.getMessage()); }
    }
    static String bondName(int b) {
        return b == BluetoothDevice.BOND_BONDED ? "emparejada" : b == BluetoothDevice.BOND_BONDING ? "emparejando" : "sin emparejar";
    }

    // Secuencia inicial al quedar conectado.
    private void handshake() {
        String rider = getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("rider", "RIDER");
        enqueue(hex("0100"), true, 1000);                    // primer envío, con respuesta
        enqueue(ascii("VApache RTR$"), false, 50);           // versión
        enqueue(statusFrame(), false, 100);                  // estado (señal y red)
        enqueue(hex("5711"), false, 50);
        sendClock();
        enqueue(ascii("M" + NavParser.dash(rider, 15) + "$"), false, 100); // nombre del piloto
        sendClock();
        enqueue(ascii("M" + NavParser.dash(rider, 15) + "$"), false, 100);
    }

    // ===================================================================
    // Conexión
    // ===================================================================
    @Override public void onCreate() { super.onCreate(); appCtx = getApplicationContext(); handler = new Handler(Looper.getMainLooper()); }

    /**
     * startForeground runs on every start command, while setup runs only once, guarded by running.
     * If the foreground start fails, or no bike has been chosen, the service stops and returns
     * START_NOT_STICKY so it is not restarted in a loop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("bike", "Conexión con la moto", NotificationManager.IMPORTANCE_LOW));
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "bike")
                .setContentTitle("Ride Apache activa")
                .setContentText("Mandando la ruta al tablero de la moto")
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentIntent(pi).setOngoing(true).build();
        try {
            // On API 29+ it first tries the connected-device plus location types. If that throws,
            // it falls back to the connected-device type alone.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                            | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } catch (Exception e) {
                    startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                }
            } else {
                startForeground(1, n);
            }
        } catch (Exception e) {
            // Si no hay permiso (BLUETOOTH_CONNECT) o falla, no reiniciar en bucle.
            log("No pude iniciar el servicio: " + e.getMessage() + " (faltan permisos de Bluetooth)");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!running) {
            running = true;
            inst = this;
            appCtx = getApplicationContext();
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RutaApache:moto");
                wakeLock.setReferenceCounted(false);   // sin recuento: un release lo suelta
                // The 12 h timeout bounds the hold. keepAlive reacquires the lock if it was
                // released.
                wakeLock.acquire(12 * 60 * 60 * 1000L); // tope de 12 h
            } catch (Exception ignored) {}
            SharedPreferences p = getSharedPreferences("cfg", Context.MODE_PRIVATE);
            mac = p.getString("mac", null);
            if (mac == null) { setStatus("No has elegido la moto. Tocá Buscar moto."); stopSelf(); return START_NOT_STICKY; }
            // Connection starts before the tick is scheduled. tick does nothing until ready, so
            // the order is harmless.
            connect();
            handler.postDelayed(tick, 400);
            trip = new TripTracker(this); trip.start();   // GPS del viaje
            try { crash = new Crash(this); crash.start(); } catch (Exception ignored) {}
            // Modo ahorro y pantalla: revisar el ahorro y mantener vivos
            // GPS, listener y wakelock.
            try {
                IntentFilter pf = new IntentFilter(
                        PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                pf.addAction(Intent.ACTION_SCREEN_OFF);
                pf.addAction(Intent.ACTION_SCREEN_ON);
                // On API 33+ the receiver is registered with RECEIVER_NOT_EXPORTED.
                if (Build.VERSION.SDK_INT >= 33)
                    registerReceiver(powerRx, pf, RECEIVER_NOT_EXPORTED);
                else registerReceiver(powerRx, pf);
            } catch (Exception ignored) {}
            checkPowerSave();
            handler.postDelayed(gpsWatch, 60000);
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Makes sure the warning and notification fire once per off period, and that the "active
     * again" line logs once when it returns.
     */
    private boolean wazeWarned;   // antispam aviso Waze apagado
    private long lastWazeCheck;

    /** Avisa si el sistema apagó el servicio de accesibilidad que lee Waze. */
    private void checkWaze() {
        // Checks that the list of enabled accessibility services contains this package followed by
        // "/". Notification id 2 is used for the warning and cancelled when the service comes
        // back.
        String en = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean on = en != null && en.contains(getPackageName() + "/");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (on) {
            if (wazeWarned) {
                nm.cancel(2);
                wazeWarned = false;
                log("Leer Waze activo otra vez");
            }
            return;
        }
        if (wazeWarned) return;
        wazeWarned = true;
        log("⚠ El teléfono apagó \"Ride Apache: leer Waze\"");
        try {
            nm.createNotificationChannel(new NotificationChannel("waze", "Aviso de Waze", NotificationManager.IMPORTANCE_DEFAULT));
            // Tapping the notification opens the accessibility settings. Request code 2 keeps this
            // PendingIntent apart from the main one.
            PendingIntent pi = PendingIntent.getActivity(this, 2,
                    new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            nm.notify(2, new Notification.Builder(this, "waze")
                    .setContentTitle("Se apagó leer Waze")
                    .setContentText("Tocá para activar \"Ride Apache: leer Waze\" otra vez")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentIntent(pi).setAutoCancel(true).build());
        } catch (Exception ignored) {}
    }

    /** Registra si el teléfono está en modo ahorro de batería. */
    private void checkPowerSave() {
        // Only logs. A different message is chosen when the system also restricts location during
        // power save on API 28+.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isPowerSaveMode()) {
                log(Build.VERSION.SDK_INT >= 28 && pm.getLocationPowerSaveMode() != PowerManager.LOCATION_MODE_NO_CHANGE
                        ? "Ahorro de batería activo: Ride Apache sigue conectada, pero el ahorro limita el GPS con la pantalla apagada (Ajustes → Batería → Ahorro: quitá “Limitar ubicación” o similar)"
                        : "Ahorro de batería activo: Ride Apache sigue conectada");
            }
        } catch (Exception ignored) {}
    }

    // Reinicia el GPS, vuelve a enlazar el listener de notificaciones y
    // renueva el wakelock.
    private void keepAlive() {
        try {
            TripTracker t = trip;
            if (t != null) t.restartGps();
        } catch (Exception ignored) {}
        try {
            NotificationListenerService.requestRebind(new ComponentName(this, NavListener.class));
        } catch (Exception ignored) {}
        try {
            PowerManager.WakeLock w = wakeLock;
            // Reacquires with a fresh 12 h timeout only when the lock is no longer held.
            if (w != null && !w.isHeld()) wakeLock.acquire(12 * 60 * 60 * 1000L);
        } catch (Exception ignored) {}
    }

    /**
     * running is cleared first, so tick, gpsWatch and retry stop rescheduling. Then all handler
     * callbacks are removed and the GATT is closed.
     */
    @Override public void onDestroy() {
        running = false;
        inst = null;
        DataRecorder.stop();
        try { unregisterReceiver(powerRx); } catch (Exception ignored) {}
        try {
            TripTracker t = trip;
            if (t != null) t.stop();
        } catch (Exception ignored) {}
        try {
            // Crash sigue vivo mientras Crash.left >= 0
            if (crash != null && Crash.left < 0) crash.stop();
        } catch (Exception ignored) {}
        try {
            PowerManager.WakeLock w = wakeLock;
            if (w != null && w.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        handler.removeCallbacksAndMessages(null);
        closeGatt();
        setStatus("Desconectado");
        super.onDestroy();
    }

    /**
     * Runs on the main thread, either from onStartCommand or from reconnect. With Bluetooth off it
     * retries every 4 s. A missing "Nearby devices" permission stops retries.
     */
    private void connect() {
        try {
            BluetoothAdapter ad = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (ad == null || !ad.isEnabled()) {
                setStatus("Bluetooth del teléfono apagado");
                retry(4000);
                return;
            }
            BluetoothDevice d = ad.getRemoteDevice(mac);
            setStatus("Conectando a " + name(d) + "…");
            // The previous handle is closed before the new connectGatt, so the queue and ready are
            // reset and only one GATT stays open.
            closeGatt();
            gatt = d.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            // Cleared by the first connection state change. If none comes within 15 s, a retry
            // follows.
            handler.postDelayed(connectTimeout, 15000);
        } catch (SecurityException e) {
            setStatus("Falta el permiso de Dispositivos cercanos");
        } catch (Exception e) {
            setStatus("Error al conectar: " + e.getMessage());
            retry(4000);
        }
    }

    /**
     * Falls back to the address when the name is null or the permission is missing.
     */
    private String name(BluetoothDevice d) {
        try {
            String n = d.getName();
            return n == null ? d.getAddress() : n;
        } catch (SecurityException e) { return d.getAddress(); }
    }

    /**
     * Clears ready, the write target and the queue together, so pump cannot write to a closed
     * handle.
     */
    private void closeGatt() {
        ready = false;
        writeCharacteristic = null;
        synchronized (queue) { queue.clear(); busy = false; }
        BluetoothGatt g = gatt;
        if (g != null) {
            try { g.disconnect(); gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
    }

    /**
     * Does nothing once the service has stopped, so callbacks arriving after onDestroy do not
     * reconnect.
     */
    private void retry(long ms) {
        if (!running) return;
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, ms);
    }

    /** Tras dos fallos seguidos, pide emparejar una sola vez. */
    private void maybeBond() {
        if (bondTried || fails < 2) return;
        bondTried = true;
        try {
            BluetoothGatt g = gatt;
            BluetoothDevice d = g != null ? g.getDevice()
                    : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            if (d.getBondState() == BluetoothDevice.BOND_NONE) {
                log("Intentando emparejar (vínculo) con la moto. Si aparece un aviso de emparejar, aceptalo.");
                d.createBond();
            }
        } catch (Exception e) { log("No se pudo emparejar: " + e.getMessage()); }
    }

    // ===================================================================
    // Frames
    // ===================================================================
    /** Tipo de red de datos → byte de red del frame de estado (y nombre para el registro). */
    private int netByte(TelephonyManager tm) {
        // Every failure path, and every unknown type, maps to NET_4G. Without READ_PHONE_STATE the
        // type is never read.
        int type;
        try {
            if (checkSelfPermission("android.permission.READ_PHONE_STATE")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                netName = "4G"; return NET_4G;
            }
            type = tm.getDataNetworkType();
        } catch (Throwable e) { netName = "4G"; return NET_4G; }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                netName = "E"; return NET_E;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                netName = "3G"; return NET_3G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netName = "H"; return NET_H;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                // NR is sent as the 4G byte, and only the log label shows "5G→4G".
                netName = type == TelephonyManager.NETWORK_TYPE_NR ? "5G→4G" : "4G"; return NET_4G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netName = "H+"; return NET_HP;
            default:
                netName = "4G"; return NET_4G;
        }
    }

    /** Frame de estado {0x58, 1, red, 0, 0, nivel de señal 0..3}. */
    private byte[] statusFrame() {
        // Defaults to level 3 when the API is below 28 or no strength is available. The system
        // level is clamped to 0..3, so level 4 becomes 3 and 0 or below becomes 0.
        int lv = 3, net;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 28 && tm.getSignalStrength() != null) {
                int l = tm.getSignalStrength().getLevel();
                lv = l <= 0 ? 0 : Math.min(l, 3);
            }
            net = netByte(tm);
        } catch (Throwable e) { net = NET_4G; }
        sigLevel = lv;
        // sigLevel is updated on every call, but the log line appears only when the network or
        // level changes.
        if (net != lastNet || lv != lastLv) {
            lastNet = net; lastLv = lv;
            log("Señal al tablero: " + netName + ", nivel " + lv);
        }
        return new byte[]{0x58, 1, (byte) net, 0, 0, (byte) lv};
    }

    /**
     * lastStatus is set when the frame is queued, so the 10 s resend is timed from queueing, not
     * from the write.
     */
    private void sendStatus() {
        enqueue(statusFrame(), false, 50);
        lastStatus = System.currentTimeMillis();
    }

    /** Frame de hora {0x48, hora, minuto, pm}; en 24 h el pm va en 0. */
    private void sendClock() {
        // Example, 12-hour mode: 13:05 gives {0x48,1,5,1}, and 00:30 gives hour 12 with pm 0. In
        // 24-hour mode 13:05 gives {0x48,13,5,0}.
        Calendar c = Calendar.getInstance();
        int hh = c.get(Calendar.HOUR_OF_DAY), mm = c.get(Calendar.MINUTE);
        boolean h24 = getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("h24", false);
        int pm = hh >= 12 ? 1 : 0;
        if (!h24) { hh %= 12; if (hh == 0) hh = 12; }
        else pm = 0;
        enqueue(new byte[]{0x48, (byte) hh, (byte) mm, (byte) pm}, false, 100);
        lastClock = System.currentTimeMillis();
        // Storing the minute sent lets tick notice the next minute change without waiting 60 s.
        lastMinute = mm;
    }

    /** Metros que quedan al giro descontando lo avanzado por GPS. */
    private double leftM(NavParser.Nav n) {
        return meters(n.dist, n.km) - Math.max(0, TripTracker.distM - navGps);
    }

    /**
     * Works on copies, so the stored nav keeps the original instruction and each call recomputes
     * from it.
     */
    private void sendNav(NavParser.Nav n) {
        // Picto 7 sin distancia al giro: se muestra la distancia restante.
        if (n.dist <= 0 && n.picto == 7 && n.remDist > 0) {
            NavParser.Nav c = new NavParser.Nav();
            c.picto = n.picto; c.line1 = n.line1; c.line2 = n.line2; c.eta = n.eta; c.source = n.source;
            c.dist = n.remDist; c.km = n.remKm;
            c.remDist = n.remDist; c.remKm = n.remKm;
            n = c;
        }
        // Indicación de más de 4 s: descontar lo avanzado por GPS.
        if (("Waze".equals(n.source) || "Maps".equals(n.source)) && n.dist > 0 && TripTracker.gpsOn
                && System.currentTimeMillis() - navAt > 4000) {
            double run = Math.max(0, TripTracker.distM - navGps);
            if (run > 20) {
                NavParser.Nav c = new NavParser.Nav();
                c.picto = n.picto; c.line1 = n.line1; c.line2 = n.line2; c.eta = n.eta; c.source = n.source;
                double d = Math.max(0, meters(n.dist, n.km) - run);
                c.km = d >= 1000;
                c.dist = c.km ? d / 1000 : d;
                if (n.remDist >= 0) {
                    double r = Math.max(0, meters(n.remDist, n.remKm) - run);
                    c.remKm = r >= 1000;
                    c.remDist = c.remKm ? r / 1000 : r;
                }
                n = c;
            }
        }
        // Lejos del giro se cuenta el ciclo; cerca se reinicia.
        counter = (n.km || n.dist > 300) ? counter + 1 : 1;
        if (counter > 40) counter = 1;
        // The remaining distance is shown only if it differs from the turn distance by more than
        // 150 m. Otherwise it would repeat the arrow.
        boolean showRem = n.remDist >= 0
                && Math.abs(meters(n.remDist, n.remKm) - meters(n.dist, n.km)) > 150;
        if (counter >= 30 && counter < 35 && showRem) {
            enqueue(navFrame(n.remDist, n.remKm, 8, false, "DIST. REST."), false, 0);
            return;
        }
        if (counter >= 35 && n.eta != null && !n.eta.isEmpty()) {
            if (showRem) enqueue(navFrame(n.remDist, n.remKm, 8, false, "LLEGA " + n.eta), false, 0);
            else enqueue(navFrame(n.dist, n.km, n.picto, false, "LLEGA " + n.eta), false, 0);
            return;
        }
        // With a second line, the N frame marks two lines, waits 100 ms, then an "O" frame carries
        // line2, terminated with "$".
        boolean two = n.line2 != null && !n.line2.isEmpty();
        enqueue(navFrame(n.dist, n.km, n.picto, two, n.line1), false, two ? 100 : 0);
        if (two) enqueue(ascii("O" + n.line2 + "$"), false, 0);
    }

    /** Frame "N": distancia en décimas (2 bytes), km, picto, líneas (1 o 2), texto y "$". */
    static byte[] navFrame(double d, boolean km, int picto, boolean twoLines, String text) {
        if (km && d >= 6000) d = 6000;
        if (!km && d >= 1000) { d /= 1000; km = true; }
        int v = (int) Math.round(d * 10);
        // Characters outside US-ASCII become "?" here. Callers normally pass cleaned text.
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] f = new byte[t.length + 7];
        f[0] = 'N';
        f[1] = (byte) (v >> 8);
        f[2] = (byte) v;
        f[3] = (byte) (km ? 1 : 0);
        f[4] = (byte) picto;
        f[5] = (byte) (twoLines ? 2 : 1);
        System.arraycopy(t, 0, f, 6, t.length);
        f[f.length - 1] = '$';
        return f;
    }

    // ===================================================================
    // Cola de escritura: un frame a la vez, con pausa opcional después.
    // ===================================================================
    private void enqueue(byte[] v, boolean resp, long pause) {
        synchronized (queue) { queue.add(new WriteRequest(v, resp, pause)); }
        handler.post(this::pump);
    }

    /**
     * Clears the pending timeout, frees busy and applies the finished frame's pause before the
     * next write. Example: after the first handshake frame, the next waits 1000 ms.
     */
    private void next(long delay) {
        handler.removeCallbacks(writeTimeout);
        long p;
        synchronized (queue) {
            busy = false;
            p = pauseAfter;
            pauseAfter = 0;
        }
        if (p > 0) handler.postDelayed(this::pump, p);
        else pump();
    }

    /**
     * Writes only when idle, ready and a target exists. Otherwise frames wait in the queue until
     * the next enqueue or next call.
     */
    private void pump() {
        WriteRequest w;
        synchronized (queue) {
            if (busy || !ready || writeCharacteristic == null || gatt == null) return;
            w = queue.poll();
            if (w == null) return;
            busy = true;
            pauseAfter = w.pause;
        }
        try {
            int p = writeCharacteristic.getProperties();
            boolean canResp = (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            boolean canNoResp = (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
            // Sin respuesta salvo que el frame la pida y la característica la admita.
            int type = canNoResp && (!w.resp || !canResp)
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            lastSent = w.v;
            DataRecorder.tx(w.v);
            boolean ok;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gatt.writeCharacteristic(writeCharacteristic, w.v, type) == BluetoothStatusCodes.SUCCESS;
            } else {
                writeCharacteristic.setWriteType(type);
                writeCharacteristic.setValue(w.v);
                ok = gatt.writeCharacteristic(writeCharacteristic);
            }
            // A refused write puts the frame back first, frees busy and tries pump again after
            // 100 ms, while still counting toward the 20-line log cap.
            if (!ok) {
                synchronized (queue) { queue.addFirst(w); busy = false; }
                if (wErr++ < 20) log("El teléfono no dejó enviar (reintento)");
                handler.postDelayed(this::pump, 100);
                return;
            }
        } catch (Exception e) {
            synchronized (queue) { busy = false; }
            log("Fallo al escribir: " + e.getMessage());
            return;
        }
        // The timeout is armed only after the write was accepted, so busy cannot stay set if the
        // callback never comes.
        handler.postDelayed(writeTimeout, 300);
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /**
     * Each two hex digits become one byte, for example "0100" gives {0x01, 0x00}. An odd final
     * character is ignored.
     */
    static byte[] hex(String s) {
        int n = s.length() / 2;
        byte[] b = new byte[n];
        for (int k = 0; k < n; k++) b[k] = (byte) Integer.parseInt(s.substring(k * 2, k * 2 + 2), 16);
        return b;
    }

    /**
     * Converts a distance plus its km flag to metres, for example (1.2, true) gives 1200.
     */
    static double meters(double d, boolean km) { return km ? d * 1000 : d; }

    /**
     * Started only, never bound: the UI reaches it through the static fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    // Cambios de ahorro de batería o de pantalla: se revisa el ahorro y se
    // vuelven a pedir GPS, listener y wakelock.
    private final BroadcastReceiver powerRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(i.getAction())) checkPowerSave();
            keepAlive();
        }
    };

    /**
     * One queued write. resp asks for a response-type write where possible, and pause is the delay
     * in ms before the next frame.
     */
    private static class WriteRequest {
        byte[] v;
        boolean resp;
        long pause;

        WriteRequest(byte[] v, boolean resp, long pause) {
            this.v = v;
            this.resp = resp;
            this.pause = pause;
        }
    }
} // BikeService
