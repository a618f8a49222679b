/*
 * Checks how NavParser.parse turns the navigation text from Maps and Waze into a maneuver number,
 * two display lines and distances. The helper p reduces each result to "picto line1/line2", or
 * null when parse finds nothing. Other tests read the distance, unit and arrival-time fields
 * directly.
 */
package cr.apachenav.app;

import static org.junit.Assert.*;

import org.junit.Test;

// Las reglas con que NavParser convierte el texto de Maps y Waze en flecha, líneas y distancias.
public class NavParserTest {
    private static String p(String text, String sub) {
        // The last three arguments are null, so only the title and subtitle decide the maneuver.
        NavParser.Nav n = NavParser.parse(text, sub, null, null, null);
        return n == null ? null : n.picto + " " + n.line1 + "/" + n.line2;
    }

    @Test public void maneuversTakeTheFirstRuleThatMatches() {
        // The recalculation rule wins even though the subtitle names a turn, so rule order
        // matters.
        assertEquals("99 RECALCULANDO/", p("Recalculando ruta", "gira a la izquierda"));
        assertEquals("66 ROTONDA/SALIDA 3", p("En la rotonda, toma la 3.ª salida", null));
        assertEquals("70 ROTONDA/SALIDA 1", p("At the roundabout, take the first exit", null));
        assertEquals("8 DESTINO/A LA DERECHA", p("Has llegado a tu destino", "a la derecha"));
        assertEquals("22 GIRE/IZQUIERDA", p("Gira a la izquierda hacia tu destino", null));
        assertEquals("6 RETORNO/EN U", p("Haz un cambio de sentido", null));
        assertEquals("4 GIRO FUERTE/DERECHA", p("Giro pronunciado a la derecha", null));
        assertEquals("2 SALIDA/IZQUIERDA", p("Toma la salida a la izquierda", null));
        // Only the first turn in a chained instruction is taken.
        assertEquals("22 GIRE/IZQUIERDA", p("Gira a la izquierda y luego a la derecha", null));
        assertEquals("7 SIGA RECTO/", p("Continúa recto", null));
        assertEquals("7 SIGA RECTO/RUTA 27", p("2 km · Ruta 27", null));
        assertNull(p("Buscando GPS", null));
        // With no title and a blank subtitle there is nothing to parse, and the result is null.
        assertNull(p(null, " "));
    }

    @Test public void distancesUnitsAndArrival() {
        // Worked numbers: "0,4 km" with a decimal comma becomes 400 m with km false. "12 mi" times
        // 1.609 gives 19.308 with remKm true. The arrival text collapses to "5:07PM".
        NavParser.Nav n = NavParser.parse("0,4 km", "Gira a la derecha", null, "12 mi", "Llegada 5:07 p. m.");
        assertEquals(400, n.dist, 0.01);
        assertFalse(n.km);
        assertEquals(19.308, n.remDist, 0.01);
        assertTrue(n.remKm);
        assertEquals("5:07PM", n.eta);
        // 500 ft times 0.3048 is 152.4 m. With no remaining distance, remDist is -1, and an ETA
        // already in 24-hour form is kept.
        n = NavParser.parse("500 ft", "Turn right", null, null, "18:40");
        assertEquals(152.4, n.dist, 0.01);
        assertEquals(-1, n.remDist, 0);
        assertEquals("18:40", n.eta);
        // The text is upper-cased, Ñ becomes N, and ° and # are dropped; the expected result is
        // exactly 13 characters long.
        assertEquals("AV. CENTRAL N", NavParser.dash("Av. Central Ñ°#", 13));
    }
}
