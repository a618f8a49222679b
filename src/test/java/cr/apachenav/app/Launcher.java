package cr.apachenav.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Arranque de la app bajo Robolectric (README): abre MainActivity, conecta con el tablero de
// prueba (stubs/dashboard) e imprime lo que muestra la pantalla y los frames enviados.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() {
        Rig r = new Rig().connect();
        r.bike.speed(42, 6100);
        r.bike.odometer(123456);
        System.out.println(r.shown());
        System.out.println("Frames al tablero:");
        for (String f : r.bike.text()) System.out.println("  " + f);
        r.stop();
    }
}
