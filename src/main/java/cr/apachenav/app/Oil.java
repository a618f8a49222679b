/*
 * Tracks the oil-change interval against the bike's odometer. set anchors the reading at the last
 * change and the interval in the "oil" preferences. left compares that anchor with BikeData.odo3,
 * and check raises a display alert through BikeService when 100 km or less remain, throttled by a
 * shared timestamp.
 */
package cr.apachenav.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Control de cambio de aceite. Lee el odómetro de la moto y avisa en pantalla
 *  cuando faltan 100 km o menos. El contador se ancla al odómetro con set(). */
public class Oil {
    static final int DEFAULT_EVERY = 2500;   // km entre cambios
    /**
     * This value is shared by all callers and starts at 0, so the first qualifying check alerts at
     * once; it resets when the process restarts.
     */
    static volatile long lastAlert;

    static SharedPreferences p(Context c) { return c.getSharedPreferences("oil", Context.MODE_PRIVATE); }
    static int every(Context c) { return p(c).getInt("every", DEFAULT_EVERY); }
    static long lastKm(Context c) { return p(c).getLong("last", -1); }

    /** anclar el contador al odómetro dado (y guardar intervalo, mínimo 100 km). */
    static void set(Context c, long odoKm, int every) {
        // An interval below 100 is stored as 100, e.g. 50 becomes 100.
        p(c).edit().putLong("last", odoKm).putInt("every", Math.max(100, every)).apply();
    }

    /** odómetro total en km. -1 = no se ha recibido todavía. */
    static long odoKm() { return (BikeData.odo3 < 0) ? -1 : (BikeData.odo3 / 10); }

    /** km que faltan para el próximo cambio. Long.MIN_VALUE = sin dato. */
    static long left(Context c) {
        long o = odoKm(), l = lastKm(c);
        if (o < 0 || l < 0) return Long.MIN_VALUE;
        // Example: last 10000, every 2500, odometer 12450 gives 50 left. The value goes negative
        // once the change is overdue.
        return (l + every(c)) - o;
    }

    /** alerta en pantalla si faltan ≤100 km (o ya se pasó), máx una cada 2 h. */
    static void check(Context c) {
        if (c == null) return;
        long rem = left(c);
        if (rem == Long.MIN_VALUE || rem > 100) return;
        long now = System.currentTimeMillis();
        // Suppresses repeats within two hours of the previous alert.
        if (now - lastAlert < 2 * 3600000L) return;
        lastAlert = now;
        // Zero or negative means the change is due now; otherwise the remaining km are shown.
        BikeService.alert("aceite", rem <= 0 ? "TOCA CAMBIO ACEITE" : ("ACEITE EN " + rem + " KM"), 10000);
    }
}
