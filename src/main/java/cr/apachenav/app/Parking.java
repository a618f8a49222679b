/*
 * Saves where the bike was parked in the "parking" preferences. Coordinates are stored as raw long
 * bits because SharedPreferences has no double type. save picks the best fix it has and stores it
 * at once, then listens to GPS for a single update that may replace it. A main-looper timer drops
 * the listener after 60 s if no update comes.
 */
package cr.apachenav.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Ubicación de la moto estacionada, guardada en SharedPreferences. Tras el fix
 *  inicial se escucha el GPS una vez (máx. 60 s) para afinarlo. */
public class Parking {
    static SharedPreferences p(Context c) { return c.getSharedPreferences("parking", Context.MODE_PRIVATE); }
    /**
     * Presence is keyed on "lat". lat and lon return 0.0 when nothing is stored, so callers should
     * check has first.
     */
    static boolean has(Context c)   { return p(c).contains("lat"); }
    static double lat(Context c)    { return Double.longBitsToDouble(p(c).getLong("lat", 0)); }
    static double lon(Context c)    { return Double.longBitsToDouble(p(c).getLong("lon", 0)); }
    static long at(Context c)       { return p(c).getLong("at", 0); }
    /**
     * 0 means the fix reported no accuracy.
     */
    static float acc(Context c)     { return p(c).getFloat("acc", 0f); }

    /**
     * The saved time is when it was stored, not the fix's own time.
     */
    static void store(Context c, Location l) {
        if (l == null) return;
        p(c).edit()
                .putLong("lat", Double.doubleToRawLongBits(l.getLatitude()))
                .putLong("lon", Double.doubleToRawLongBits(l.getLongitude()))
                .putFloat("acc", l.hasAccuracy() ? l.getAccuracy() : 0f)
                .putLong("at", System.currentTimeMillis()).apply();
    }

    /** guarda la ubicación de la moto. Usa el fix del viaje de los últimos 2 min
     *  o, si no hay, el último conocido del sistema; luego una escucha única de GPS
     *  que se cierra sola. Sin servicio de fondo. */
    static void save(Context c) {
        // The listener and timer outlive this call, so they hold the application context rather
        // than the caller's.
        Context app = c.getApplicationContext();
        try {
            // A fix from the current trip is accepted only if it is at most 2 minutes old.
            Location found = TripTracker.lastLoc(2 * 60000L);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            if (found == null)
                for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused" }) {
                    try { Location last = lm.getLastKnownLocation(p);
                          // Keeps the newest fix across providers by getTime. A provider that
                          // throws is skipped.
                          if (last != null && (found == null || last.getTime() > found.getTime())) found = last; } catch (Exception ignored) {}
                }
            if (found != null) { store(app, found); BikeService.log("Moto estacionada: ubicación guardada"); }
            // A local copy that stays fixed so the listener can capture it.
            Location first = found;
            LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    // Unregisters on the first callback, so at most one update is handled.
                    try { lm.removeUpdates(this); } catch (Exception ignored) {}
                    // reemplaza si no había fix, si el nuevo es casi igual de preciso o mejor,
                    // o si el fix guardado tiene más de 2 min
                    if (first == null || !first.hasAccuracy()
                            || (loc.hasAccuracy() && loc.getAccuracy() <= first.getAccuracy() + 5f)
                            || System.currentTimeMillis() - first.getTime() > 2 * 60000L) {
                        // Example: a stored fix of 20 m is replaced by a new one of 24 m (within 5
                        // m), but not by one of 30 m, unless the stored fix is over 2 minutes old.
                        store(app, loc); BikeService.log("Moto estacionada: ubicación afinada");
                    }
                }
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            };
            Handler h = new Handler(Looper.getMainLooper());
            // Zero minimum time and distance, so the first GPS fix triggers the callback.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            h.postDelayed(() -> { try { lm.removeUpdates(listener); } catch (Exception ignored) {} }, 60 * 1000L);
        } catch (SecurityException e) {
            // Reached when the GPS request is refused for lack of permission. The provider lookups
            // above catch their own errors, so a fix may already be stored by then.
            BikeService.log("Moto estacionada: falta el permiso de Ubicación");
        } catch (Exception e) { BikeService.log("Moto estacionada: no se pudo guardar (" + e.getMessage() + ")"); }
    }
}
