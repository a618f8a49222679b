/*
 * Accessibility service that reads the Waze window. On each event from com.waze it collects the
 * visible texts of the active window depth-first and parses them as NavListener does with a
 * notification's custom view: the first five texts fill the parser's slots, then all of them
 * joined. A maneuver goes to BikeService.onNav with source "Waze"; when a window that showed one
 * no longer does, the route ends through BikeService.onNavEnd.
 */
package cr.apachenav.app;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

// Lee las indicaciones de Waze en pantalla (servicio de accesibilidad).
public class WazeAccess extends AccessibilityService {
    /**
     * True while the last Waze window read held a maneuver.
     */
    private boolean shown;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root == null || root.getPackageName() == null || !"com.waze".equals(root.getPackageName().toString())) return;
            List<String> lines = new ArrayList<>();
            collect(root, lines);
            String[] args = new String[5];
            for (int i = 0; i < 5 && i < lines.size(); i++) args[i] = lines.get(i);
            NavParser.Nav nav = lines.isEmpty() ? null : NavParser.parse(args[0], args[1], args[2], args[3], args[4]);
            if (nav == null && !lines.isEmpty()) nav = NavParser.parse(String.join(" ", lines), null, null, null, null);
            if (nav == null) {
                // sin indicación en pantalla: la ruta de Waze terminó
                if (shown) { shown = false; BikeService.onNavEnd("Waze"); }
                return;
            }
            shown = true;
            nav.source = "Waze";
            BikeService.onNav(nav);
        } catch (Exception ex) {
            BikeService.log("No pude leer la pantalla de Waze: " + ex.getMessage());
        }
    }

    private void collect(AccessibilityNodeInfo n, List<String> out) {
        if (n == null || !n.isVisibleToUser()) return;
        CharSequence c = n.getText();
        if (c != null && c.toString().trim().length() > 0) out.add(c.toString().trim());
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out);
    }

    @Override
    public void onInterrupt() {
    }
}
