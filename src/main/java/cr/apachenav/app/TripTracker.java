/*
 * Measures a ride from phone GPS fixes delivered on the main looper. Each accepted fix updates
 * static counters for current speed, max speed, distance and moving time, and also drives the
 * speed alert and the 0-60 km/h timer. The counters are static and volatile so other code can read
 * them and they survive across instances. inst points at the running tracker so static helpers can
 * reach its last fix. start registers for updates and stop unregisters and saves. save prepends
 * the trip to a JSON list in the "trips" preferences and zeroes the counters; the speed limit,
 * top-speed record and best 0-60 time live in the same preferences.
 */
package cr.apachenav.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Medidor de viajes con el GPS del teléfono: velocidad, distancia, máxima,
// tiempo en movimiento, 0-60 km/h y alerta de velocidad.
public class TripTracker implements LocationListener {

    /**
     * A speedNow of -1 means there is no valid current reading.
     */
    static volatile float maxSpeed, speedNow = -1;
    static volatile float last060 = 0;
    static volatile double distM;
    static volatile long movingMs, startAt;
    static volatile TripTracker inst;
    static volatile boolean gpsOn;

    private final Context ctx;
    private LocationManager lm;
    private Location last;
    /**
     * overSince marks when the current over-limit stretch began, lastBeep the last alert, from0
     * the last reading below 3 km/h, and lastFix the wall-clock time of the last accepted fix.
     */
    private long overSince, lastBeep, from0, lastFix;
    private ToneGenerator tone;   // uno solo por viaje, se libera en stop()

    /** Lectura reciente del GPS del teléfono, o null si es más vieja que maxAgeMs. */
    static Location lastLoc(long maxAgeMs) {
        // inst is copied to a local so a concurrent stop that clears it cannot change it between
        // the check and the use.
        TripTracker t = inst;
        if (t == null || t.last == null) return null;
        // Age is measured from lastFix, the time the fix was accepted, not from the Location's own
        // timestamp.
        if (System.currentTimeMillis() - t.lastFix > maxAgeMs) return null;
        return t.last;
    }

    TripTracker(Context c) { ctx = c.getApplicationContext(); }

    @SuppressWarnings("MissingPermission")
    void start() {
        inst = this;
        // startAt is 0 only before the first reset, so a later start after stop keeps adding to
        // the existing counters.
        if (startAt == 0) reset();
        try {
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // GPS provider with a minimum interval of 1 s and no minimum distance; callbacks run
            // on the main thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            gpsOn = true;
            BikeService.log("Viaje: GPS encendido, registrando velocidad");
        } catch (SecurityException e) {
            gpsOn = false;
            BikeService.log("Viaje: falta el permiso de Ubicación");
        } catch (Exception e) {
            gpsOn = false;
            BikeService.log("Viaje: GPS no disponible (" + e.getMessage() + ")");
        }
    }

    @SuppressWarnings("MissingPermission")
    void restartGps() {
        // Rearmar el GPS: quitar y volver a pedir las actualizaciones
        try {
            if (lm == null) lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Removing first avoids registering this listener twice.
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            gpsOn = true;
        } catch (Exception e) { gpsOn = false; }
    }

    /** Cuándo llegó la última lectura confiable del GPS. */
    long lastFixAt() { return lastFix; }

    void stop() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        gpsOn = false; speedNow = -1;
        if (tone != null) { tone.release(); tone = null; }
        save(ctx);
        // inst is cleared only if it is still this tracker, so an older tracker stopping late does
        // not detach a newer one.
        if (inst == this) inst = null;
    }

    static void reset() {
        maxSpeed = 0; distM = 0; movingMs = 0; startAt = System.currentTimeMillis(); speedNow = -1;
        BikeData.reset();
        TripTracker t = inst;
        // Dropping the last fix keeps the first fix of the new trip from adding distance measured
        // from the old position.
        if (t != null) t.last = null;
    }

    // Cerrar el viaje actual (se guarda solo en el historial) y empezar uno nuevo
    static void newTrip(Context ctx) {
        save(ctx);
        reset();
        BikeService.log("Viaje nuevo");
    }

    // Velocidades fijas para el alerta, 0 = sin alerta (se suma una tolerancia de 2 km/h)
    static final int[] LIMITS = {0, 80, 90, 100, 110, 120};

    static int limit(Context ctx) {
        return ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).getInt("limit", 0);
    }

    static int nextLimit(Context ctx) {
        int idx = 0, cur = limit(ctx);
        for (int i = 0; i < LIMITS.length; i++) if (LIMITS[i] == cur) idx = i;
        // Cycles 0→80→90→100→110→120→0; a stored value not in LIMITS leaves idx at 0, so the next
        // value is 80.
        int n = LIMITS[(idx + 1) % LIMITS.length];
        ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).edit().putInt("limit", n).apply();
        return n;
    }

    @Override
    public void onLocationChanged(Location loc) {
        long now = System.currentTimeMillis();
        // Fixes with accuracy worse than 25 m are not stored as last, so the next good fix
        // measures distance from the previous good one.
        if (loc.hasAccuracy() && loc.getAccuracy() > 25) { speedNow = -1; return; } // ignorar fixes malos
        float v;
        // Converts m/s to km/h.
        if (loc.hasSpeed()) v = loc.getSpeed() * 3.6f;   // velocidad instantánea
        else v = -1;
        // límite de sanidad: más del rango de la moto = lectura mala, se ignora
        if (v > 260) v = -1;
        if (last != null) {
            float d = last.distanceTo(loc);
            long dt = loc.getTime() - last.getTime();
            // Without a reported speed, speed is derived from position: 20 m in 1000 ms gives 72
            // km/h.
            if (v < 0 && dt > 0) v = (d / (dt / 1000f)) * 3.6f;
            float vc = dt > 0 ? (d / (dt / 1000f)) * 3.6f : v; // velocidad calculada
            // Distance counts only above 3 km/h and for steps under 150 m; moving time also skips
            // gaps of 10 s or more.
            if (v > 3 && v < 260 && d < 150) {          // distancia solo si la marcha es buena y no es salto loco
                distM += d;
                if (dt > 0 && dt < 10000) movingMs += dt;
            }
            // Máxima sin picos falsos: solo cuenta si la medida concuerda con la posición
            if (v > maxSpeed && v < 260 && Math.abs(v - vc) < 25) maxSpeed = v;
        }
        speedNow = v < 0 ? -1 : v;
        // last advances even when stopped, so the next step measures only the new movement.
        last = loc; lastFix = now;
        // Lógica del viaje protegida: NUNCA debe cortar el acumulado de la velocidad
        try {
            checkLimit(v, now);
            check060(v, now);
        } catch (Throwable e) { }
        // Récord aparte (no se borra al empezar viajes nuevos)
        if (maxSpeed > recordMax(ctx))
            ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).edit().putFloat("record", maxSpeed).apply();
    }
    @Override public void onProviderEnabled(String p) { gpsOn = true; }
    @Override public void onProviderDisabled(String p) { gpsOn = false; BikeService.log("Viaje: el GPS del teléfono está apagado"); }
    @Override public void onStatusChanged(String p, int s, Bundle b) {}

    // Aviso si pasa del límite configurado (tolerancia +2 km/h)
    private void checkLimit(float v, long now) {
        int lim = limit(ctx);
        // With the alert off or no valid speed, the over-limit stretch is reset.
        if (lim <= 0 || v < 0) { overSince = 0; return; }
        if (v > lim + 2) {
            if (overSince == 0) overSince = now;
            // With a limit of 80, speeds above 82 must last more than 3 s, and alerts are at least
            // 20 s apart.
            if (now - overSince > 3000 && now - lastBeep > 20000) {
                lastBeep = now;
                BikeService.alert("velocidad", "VELOCIDAD " + Math.round(v), 4000);
                try {
                    if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 400);
                } catch (Throwable ignored) {}
            }
        } else overSince = 0;
    }

    // Mejor tiempo de 0 a 60 km/h (se detiene y arranca desde casi cero)
    private void check060(float v, long now) {
        if (v < 0) return;
        // Every reading below 3 km/h restarts the timer, so each run is timed from the last
        // near-stop reading.
        if (v < 3) { from0 = now; return; }
        if (from0 > 0 && v >= 60) {
            float s = (now - from0) / 1000f;
            // Cleared so one launch is timed only once; another near-stop is needed to time again.
            from0 = 0;
            // Only runs between 2.5 and 30 s count; a stored best of 0 means there is none yet.
            if (s > 2.5f && s < 30) {
                last060 = s;
                float best = best060(ctx);
                if (best == 0 || s < best)
                    ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).edit().putFloat("best060", s).apply();
                BikeService.log(String.format(Locale.US, "0-60 km/h en %.1f s", s));
            }
        }
    }

    static float best060(Context ctx) { return ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).getFloat("best060", 0); }
    static float recordMax(Context ctx) { return ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).getFloat("record", 0); }

    /**
     * Synchronized so the read-modify-write of the list cannot interleave between callers.
     */
    static synchronized void save(Context ctx) {
        if (startAt == 0 || distM < 300) return; // ignorar viajes de menos de 300 m
        try {
            SharedPreferences p = ctx.getSharedPreferences("trips", Context.MODE_PRIVATE);
            JSONArray list = new JSONArray(p.getString("list", "[]"));
            JSONObject t = new JSONObject();
            t.put("start", startAt);
            t.put("end", System.currentTimeMillis());
            // Max speed is rounded to 0.1 km/h. Distance goes from metres to km with one decimal:
            // 12345 m → round(123.45) = 123 → 12.3.
            t.put("max", Math.round(maxSpeed * 10) / 10.0);
            t.put("km", Math.round(distM / 100.0) / 10.0);
            t.put("moving", movingMs);
            if (BikeData.maxRpm > 0) {            // datos del motor (si el tablero los da)
                t.put("rpm", BikeData.maxRpm);
                t.put("vmax", BikeData.maxSpeed);
            }
            JSONArray out = new JSONArray();
            out.put(t);
            // Newest first: the new trip plus at most 49 older ones.
            for (int i = 0; i < list.length() && i < 49; i++) out.put(list.get(i)); // guarda los últimos 50
            p.edit().putString("list", out.toString()).apply();
            // el viaje quedó guardado: los contadores vuelven a cero
            distM = 0; maxSpeed = 0; movingMs = 0; startAt = System.currentTimeMillis();
            BikeData.reset();
        } catch (Exception e) { BikeService.log("No pude guardar el viaje: " + e.getMessage()); }
    }

    static JSONArray history(Context ctx) {
        try { return new JSONArray(ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void clearHistory(Context ctx) {
        // clear() empties the whole "trips" store, including the limit, the record and the best
        // 0-60 time.
        ctx.getSharedPreferences("trips", Context.MODE_PRIVATE).edit().clear().apply();
    }

    static float avgKmh() {
        // Below 5 s of movement the average is 0; otherwise 6000 m over 900,000 ms (0.25 h) gives
        // 24 km/h.
        if (movingMs < 5000) return 0;
        return (float) (distM / 1000.0 / (movingMs / 3600000.0));
    }
}
