/*
 * Receives every posted notification and sends it down one of two paths. handleAlerts() takes call
 * notifications and the listed messaging apps first, turning them into BikeService alerts and
 * stopping any further handling. Otherwise only Waze and Google Maps notifications go on to
 * NavParser. When the standard text extras do not parse, the text of the notification's custom
 * views is tried instead, and anything still unparsed is logged. Removals end call alerts and
 * report the end of navigation for the source app.
 */
package cr.apachenav.app;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Lee las notificaciones de navegación (Waze/Maps), de llamadas y de mensajes.
public class NavListener extends NotificationListenerService {
    /**
     * Last custom-view text that was logged, so an unchanged view is not logged again.
     */
    private String lastRv;

    static boolean isNav(String pkg) {
        return "com.waze".equals(pkg) || "com.google.android.apps.maps".equals(pkg);
    }

    // Maps: solo notificaciones en curso; Waze pasa siempre
    static boolean follows(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        return isNav(pkg) && ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0
                || pkg.equals("com.waze"));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            if (handleAlerts(sbn)) return;
            if (!follows(sbn)) return;
            Notification n = sbn.getNotification();
            Bundle e = n.extras;
            String t = cs(e, Notification.EXTRA_TITLE);
            String txt = cs(e, Notification.EXTRA_TEXT);
            String big = cs(e, Notification.EXTRA_BIG_TEXT);
            String sub = cs(e, Notification.EXTRA_SUB_TEXT);
            String info = cs(e, Notification.EXTRA_INFO_TEXT);
            String src = pkg.equals("com.waze") ? "Waze" : "Maps";

            NavParser.Nav nav = NavParser.parse(t, txt, big, sub, info);
            if (nav == null) {
                // los pasos pueden venir en vistas personalizadas: intentar leerlas
                List<String> lines = remoteTexts(n);
                if (!lines.isEmpty()) {
                    String[] args = new String[5];
                    // The first five visible texts fill the parser's five slots in order; with
                    // fewer lines the remaining slots stay null.
                    for (int i = 0; i < 5 && i < lines.size(); i++) args[i] = lines.get(i);
                    nav = NavParser.parse(args[0], args[1], args[2], args[3], args[4]);
                    // As a last try, all lines are joined and passed as a single title.
                    if (nav == null) nav = NavParser.parse(String.join(" ", lines), null, null, null, null);
                    String joined = String.join(" | ", lines);
                    if (!joined.equals(lastRv)) {
                        lastRv = joined;
                        BikeService.log(src + " (vista): " + joined);
                    }
                }
            }
            if (nav == null) {
                // sin paso reconocido: se anota el texto para revisarlo
                BikeService.log(src + " (sin flecha): " + t + " | " + txt + " | " + sub);
                return;
            }
            nav.source = src;
            BikeService.onNav(nav);
        } catch (Exception e) {
            BikeService.log("Error leyendo notificación: " + e.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // Ends the call alert under the same notification key that handleAlerts used to raise it.
        if (Notification.CATEGORY_CALL.equals(n.category)) BikeService.alertEnd(sbn.getKey());
        // Ends navigation only for the notifications the posted path follows.
        if (follows(sbn)) {
            BikeService.onNavEnd(sbn.getPackageName().equals("com.waze") ? "Waze" : "Maps");
        }
    }

    // Avisos de llamada y mensajes.
    private long lastMsgAt;
    /**
     * Works with lastMsgAt to suppress a repeated alert with the same tag and title within 15 s.
     */
    private String lastMsg;

    static String cs(Bundle e, String k) {
        CharSequence c = e.getCharSequence(k);
        return c == null ? null : c.toString();
    }

    static String appTag(String pkg) {
        // The tag starts each message alert. Returning null marks a package that handleAlerts
        // leaves to the navigation path.
        switch (pkg) {
            case "org.telegram.messenger": return "TG";
            case "com.whatsapp":
            case "com.whatsapp.w4b": return "WA";
            case "com.facebook.orca":
            case "com.facebook.mlite": return "MSN";
            case "com.facebook.katana":
            case "com.facebook.lite": return "FB";
            case "com.instagram.android": return "IG";
            case "com.zhiliaoapp.musically": return "TT";
            case "com.google.android.apps.messaging":
            case "com.android.mms":
            case "com.samsung.android.messaging": return "SMS";
            default: return null;
        }
    }

    private boolean handleAlerts(StatusBarNotification sbn) {
        SharedPreferences cfg = getSharedPreferences("cfg", MODE_PRIVATE);
        Notification n = sbn.getNotification();
        Bundle e = n.extras;
        String t = cs(e, Notification.EXTRA_TITLE);
        String txt = cs(e, Notification.EXTRA_TEXT);
        String pkg = sbn.getPackageName();
        if (Notification.CATEGORY_CALL.equals(n.category)) {
            // Returns true even when the setting is off, so call notifications never reach the
            // navigation parser.
            if (!cfg.getBoolean("calls", true)) return true;
            String joined = ((t == null ? "" : t) + " " + (txt == null ? "" : txt)).toLowerCase(Locale.ROOT);
            // llamada entrante: pantalla completa o el texto lo dice
            boolean active = n.fullScreenIntent != null
                    || joined.contains("entrante")
                    || joined.contains("incoming");
            // The alert lasts up to 45 s and is keyed by the notification, so an update that no
            // longer looks incoming, or a removal, ends it.
            if (active) BikeService.alert(sbn.getKey(), t != null && !t.isEmpty() ? t : "Llamada", 45000);
            else BikeService.alertEnd(sbn.getKey());
            return true;
        }
        String src = appTag(pkg);
        if (src == null) return false;   // no es una app de mensajería: sigue al parser de nav
        if (!cfg.getBoolean("msgs", true)) return true;
        // Ongoing and foreground-service notifications from these apps are dropped and produce no
        // alert.
        if ((n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE)) != 0) return true;
        if (t == null || t.isEmpty()) return true;
        String key = src + " " + t;
        long now = System.currentTimeMillis();
        // Example: a second notification with the same tag and title 10 s after the first is
        // dropped; at 16 s it alerts again.
        if (key.equals(lastMsg) && now - lastMsgAt < 15000) return true;   // anti-rebote
        lastMsg = key;
        lastMsgAt = now;
        // The alert text is the app tag followed by the title, shown for 6 s.
        BikeService.alert(sbn.getKey(), key, 6000);
        return true;
    }

    // Textos visibles de la primera vista personalizada que tenga alguno
    @SuppressWarnings("deprecation")
    private List<String> remoteTexts(Notification n) {
        List<String> out = new ArrayList<>();
        // Tried in order: expanded, normal, then heads-up. The first view that yields any text
        // wins.
        RemoteViews[] views = {n.bigContentView, n.contentView, n.headsUpContentView};
        for (RemoteViews rv : views) {
            if (rv == null) continue;
            try {
                // Applying the RemoteViews into a throwaway parent gives a real view tree whose
                // TextViews can be read. A failure only logs and moves on to the next view.
                collect(rv.apply(this, new FrameLayout(this)), out);
                if (!out.isEmpty()) return out;
            } catch (Throwable ex) {
                BikeService.log("No pude leer la vista de Waze: " + ex.getClass().getSimpleName());
            }
        }
        return out;
    }

    private void collect(View v, List<String> out) {
        if (v instanceof TextView) {
            CharSequence c = ((TextView) v).getText();
            // Blank and hidden texts are skipped, and texts are collected depth-first in child
            // order.
            if (c != null && c.toString().trim().length() > 0 && v.getVisibility() == View.VISIBLE) {
                out.add(c.toString().trim());
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @Override
    public void onListenerConnected() {
        BikeService.log("Acceso a notificaciones activo");
    }
}
