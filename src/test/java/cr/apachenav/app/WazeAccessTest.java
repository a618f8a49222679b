/*
 * Hands WazeAccess a hand-built accessibility tree that looks like a Waze window. It checks that
 * the visible texts start a Waze route in BikeService and produce a navigation frame on the
 * dashboard. It then checks that a window with no instruction ends that route.
 */
package cr.apachenav.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WazeAccessTest {
    private Rig r;

    /**
     * Runs after every test, so the static state set by Rig does not leak into the next test.
     */
    @After public void stop() { if (r != null) r.stop(); }

    /**
     * The root carries the com.waze package name, and every text becomes a visible child node.
     */
    private static AccessibilityNodeInfo window(String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.waze");
        root.setVisibleToUser(true);
        for (String t : texts) {
            AccessibilityNodeInfo c = AccessibilityNodeInfo.obtain();
            c.setText(t);
            c.setVisibleToUser(true);
            shadowOf(root).addChild(c);
        }
        return root;
    }

    @Test public void wazeScreenBecomesRouteAndFrame() {
        r = new Rig().connect();
        WazeAccess w = Robolectric.setupService(WazeAccess.class);
        shadowOf(w).setRootInActiveWindow(window("400 m", "Gira a la derecha", "Av Central"));
        w.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        // The route becomes active as soon as the event is handled, before any idle.
        assertEquals("Waze", BikeService.activeRoute());
        // Idling lets the frame be written to the dashboard.
        Rig.idle(1000);
        boolean nav = false;
        for (String f : r.bike.text()) nav |= f.startsWith("N<0f><a0><00>");   // 400 m en décimas
        assertTrue(nav);
        // Sin indicación en la ventana: termina la ruta de Waze.
        shadowOf(w).setRootInActiveWindow(window());
        w.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        assertNull(BikeService.activeRoute());
    }
}
