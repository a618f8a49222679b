/*
 * Keeps up to three emergency contacts under indexed keys in the "sos" preferences and builds an
 * SMS with the best known location. fire drives the flow: message (which calls where) builds the
 * text, then it is sent to each stored number. Next comes an optional call to the first number,
 * and finally a display alert through BikeService.
 */
package cr.apachenav.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Locale;

/** SOS: SMS con la ubicación a hasta 3 contactos + llamada al primero. La alerta
 *  de caída reusa fire() con texto de "posible caída". */
public class Sos {
    /**
     * Number of contact slots; indices run from 0 to MAX-1.
     */
    static final int MAX = 3;

    static SharedPreferences p(Context c) { return c.getSharedPreferences("sos", Context.MODE_PRIVATE); }
    static String name(Context c, int i)  { return p(c).getString("n" + i, null); }
    static String phone(Context c, int i) { return p(c).getString("p" + i, null); }
    /**
     * Name and phone for slot i are stored under "n"+i and "p"+i.
     */
    static void set(Context c, int i, String n, String p) {
        p(c).edit().putString("n" + i, n).putString("p" + i, p).apply();
    }
    static void clear(Context c, int i) {
        p(c).edit().remove("n" + i).remove("p" + i).apply();
    }
    /**
     * Calling after the SMS is on unless it has been switched off.
     */
    static boolean call(Context c) { return p(c).getBoolean("call", true); }
    static void setCall(Context c, boolean v) { p(c).edit().putBoolean("call", v).apply(); }

    static int count(Context c) {
        int n = 0;
        // Slots may be sparse; a slot counts only if it has a phone. For example, only slot 2
        // filled gives 1.
        for (int i = 0; i < MAX; i++) if (phone(c, i) != null) n++;
        return n;
    }

    /** mejor ubicación conocida: el trip tracker (viaje en curso) o el último fix
     *  del sistema. null si no hay nada — el mensaje lo indica. */
    static Location where(Context c) {
        // Accepts a trip fix up to 10 minutes old, which is wider than the 2-minute window in
        // Parking.
        Location tt = TripTracker.lastLoc(10 * 60000L);
        if (tt != null) return tt;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused" }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    // Keeps the newest last-known fix across providers.
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) {}
            }
            return best;
        } catch (Exception e) { return null; }
    }

    /** texto del SMS. fall=true → alerta de posible caída (el rider no canceló). */
    static String message(Context c) { return message(c, false); }
    static String message(Context c, boolean fall) {
        String rider = c.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                .getString("rider", "").trim();
        Location l = where(c);
        // "RIDER" is treated like an empty name, so no name appears in the text.
        String who = (rider.isEmpty() || rider.equals("RIDER")) ? "" : (rider + " ");
        String msg = fall
                ? "SOS: posible caida en moto" + (who.isEmpty() ? "" : " de " + who.trim())
                  + ". No cancelo la alerta en 30 s (Ride Apache)."
                : "SOS: " + (who.isEmpty() ? "Necesito ayuda" : (who + "necesita ayuda"))
                  + " (enviado desde Ride Apache, en moto).";
        if (l != null) {
            // The fix age is in whole minutes and clamped at 0. It is shown only above 1, so 150 s
            // gives "(hace 2 min)" and 90 s adds nothing.
            long mn = Math.max(0, (System.currentTimeMillis() - l.getTime()) / 60000);
            // Locale.US forces a dot decimal separator so the coordinate pair in the link is not
            // broken by a comma locale.
            msg += " Ubicacion: https://maps.google.com/?q="
                    + String.format(Locale.US, "%.6f,%.6f", l.getLatitude(), l.getLongitude())
                    + (mn > 1 ? (" (hace " + mn + " min)") : "");
        } else {
            msg += " No pude obtener la ubicacion.";
        }
        return msg;
    }

    /** manda el SMS a todos y llama al primer contacto. Devuelve cuántos OK. */
    static int fire(Context c) { return fire(c, false); }
    static int fire(Context c, boolean fall) {
        String msg = message(c, fall);
        String first = null;
        SmsManager sm = null;
        try {
            // From API 31 the manager comes from the context; older versions use getDefault. If
            // this fails, sm stays null: no SMS is sent, but the call still happens.
            if (Build.VERSION.SDK_INT >= 31) sm = c.getSystemService(SmsManager.class);
            else sm = SmsManager.getDefault();
        } catch (Exception ignored) {}
        int ok = 0;
        for (int i = 0; i < MAX; i++) {
            String p = phone(c, i);
            if (p == null) continue;
            // The call target is the first filled slot, whether or not its SMS succeeded.
            if (first == null) first = p;
            if (sm != null) {
                try {
                    // divideMessage splits long text into SMS-sized parts, which are sent as one
                    // multipart message.
                    ArrayList<String> parts = sm.divideMessage(msg);
                    sm.sendMultipartTextMessage(p, null, parts, null, null);
                    // Counts messages handed over without an exception. No sent or delivery
                    // intents are passed, so delivery is not confirmed.
                    ok++;
                } catch (Exception e) {
                    BikeService.log("SOS: no se pudo enviar SMS a " + name(c, i) + " (" + e.getMessage() + ")");
                }
            }
        }
        BikeService.log("SOS enviado a " + ok + " contacto(s)");
        if (first != null && call(c)) {
            try {
                // ACTION_CALL needs call permission; if starting it throws, the dialer is opened
                // instead.
                Intent ci = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(first)));
                // NEW_TASK is required because c may be a non-Activity context such as a service.
                ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(ci);
            } catch (Exception e) {
                try {   // fallback: marcador (ACTION_DIAL no necesita permiso)
                    Intent ci = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(first)));
                    ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(ci);
                } catch (Exception ignored) {}
            }
        }
        // aviso en pantalla de que el SOS se envió
        try { BikeService.alert("sos", "SOS ENVIADO", 8000); } catch (Throwable ignored) {}
        // The return value counts only SMS hand-offs, not whether the call went through.
        return ok;
    }
}
