/*
 * Turns free-form navigation text in Spanish or English into a compact maneuver for a small
 * display: an icon code, two short uppercase lines, the distance to the turn, the remaining
 * distance and the arrival time. parse joins the five inputs and normalizes them to lowercase
 * ASCII without diacritics. It pulls distances and the time out with regexes, then walks a fixed
 * priority chain of keyword checks in which the first match decides the icon and the text. Only at
 * the end are both lines uppercased and clipped through dash.
 */
package cr.apachenav.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavParser {
    /**
     * Result filled by parse; remDist stays -1 when no remaining distance was found, and eta stays
     * empty when no time matched.
     */
    public static class Nav {
        public String line1, line2;     // máx 13/16 chars
        public int picto;               // código de flecha/icono de la pantalla
        public double dist;             // distancia al giro (en metros o km)
        public boolean km;              // true si dist está en km
        public double remDist = -1;     // distancia restante al destino (km o m)
        public boolean remKm;
        public String eta = "";       // hora de llegada normalizada, p.ej. "5:23PM"
        public String source = "";

        @Override public String toString() {
            // line2 must be non-null here; parse always sets it through dash, which never returns
            // null.
            return line1 + (line2.isEmpty() ? "" : " / " + line2)
                    + " · " + fmt(dist) + (km ? " km" : " m") + " (picto " + picto + ")";
        }
    }

    static String fmt(double d) {
        // Whole values print with no decimals and others with one decimal and a dot, so 200.0
        // gives "200" and 2.34 gives "2.3".
        return d == Math.floor(d) ? String.valueOf((long) d)
                : String.format(Locale.US, "%.1f", d);
    }

    // ======================================================================
    // Parser bilingüe ES/EN. Claves de decision en ASCII (sin acentos).
    // ======================================================================
    public static String norm(String s) {
        // Null becomes empty so callers can run contains without checks. NFD splits accented
        // letters into a base letter plus a mark, and \p{M} drops the marks, so "Dirígete" becomes
        // "dirigete"; this is why every keyword list is written without accents.
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Convierte cualquier texto de maniobra (posiblemente en EN) a MAYUSCULAS
     *  ASCII para la pantalla, recortado a max caracteres. p.ej.
     *  "Turn left" -> "TURN LEFT", "in 200 m dropoff" -> "IN 200 M DROPOFF". */
    public static String dash(String s, int max) {
        if (s == null) s = "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")               // quita acentos/diacriticos
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9 .:\\-/]", " ")    // solo set de la fuente
                .replaceAll("\\s+", " ").trim();
        // Clipping happens after spaces collapse, and the result is trimmed again so a cut at a
        // space leaves no trailing blank. For example, "Turn left onto Av. 2" with max 13 gives
        // "TURN LEFT ONT".
        return (n.length() > max) ? n.substring(0, max).trim() : n;
    }

    // "15 m", "1,2 km", "0.5 mi", "500 ft", "500 pies"
    private static final Pattern DIST = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?)\\s*(km|m|mi|ft|pies)\\b");

    // Extrae la 1ra distancia. Devuelve [valor, esKm(1/0)] o null.
    // millas -> km; pies -> metros; km y metros quedan igual.
    static double[] findDist(String raw) {
        if (raw == null) return null;
        // Matching runs on normalized lowercase text, so "KM" or "Km" also match.
        Matcher m = DIST.matcher(norm(raw));
        if (!m.find()) return null;
        // A decimal comma becomes a dot, so "1,2 km" parses as 1.2.
        double v = Double.parseDouble(m.group(1).replace(',', '.'));
        String u = m.group(2);
        boolean isKm = false;
        switch (u) {
            case "km": isKm = true; break;
            // Example: 0.5 mi becomes 0.8045 km, which parse later turns into 804.5 m.
            case "mi": v *= 1.609; isKm = true; break;     // millas -> km
            // Example: 500 ft becomes 152.4 m.
            case "ft": case "pies": v *= 0.3048; isKm = false; break; // pies -> m
            default: /* "m": ya esta en metros */ isKm = false;
        }
        return new double[]{ v, isKm ? 1 : 0 };
    }

    // "Salida 2" / "Exit 2" / "2a salida"
    private static final Pattern EXIT_NUM = Pattern.compile(
            "(\\d)\\s*(?:a|ª|º|°|\\.ª|st|nd|rd|th)?\\s*(?:salida|exit)|(?:salida|exit)\\s*(?:n(?:o|umero|º)?\\.?\\s*)?(\\d)");

    static int exitNumber(String s) {
        // parse passes text that is already normalized, so the words here are lowercase and
        // unaccented.
        Matcher m = EXIT_NUM.matcher(s);
        if (m.find()) {
            String g = m.group(1) != null ? m.group(1) : m.group(2);
            try { return Integer.parseInt(g); } catch (Exception e) { /* sigue */ }
        }
        // The fallback only hits when the ordinal is directly followed by " salida" or " exit",
        // e.g. "second exit" gives 2.
        String[][] ord = {{"primera","first","1"},{"segunda","second","2"},
                {"tercera","third","3"},{"cuarta","fourth","4"},
                {"quinta","fifth","5"},{"sexta","sixth","6"}};
        for (String[] o : ord) {
            if (s.contains(o[0] + " salida") || s.contains(o[1] + " exit")) return Integer.parseInt(o[2]);
        }
        // 0 means no exit number was found; parse then shows a generic exit text.
        return 0;
    }

    // "14:32", "2:05 pm", "5:23PM", "a.m." -> "H:MM" con sufijo AM/PM si lo trae
    private static final Pattern ETA = Pattern.compile(
            "\\b([01]?\\d|2[0-3]):([0-5]\\d)\\s*(a\\.?\\s*m\\.?|p\\.?\\s*m\\.?)?");

    static String findEta(String raw) {
        if (raw == null) return "";
        Matcher m = ETA.matcher(norm(raw));
        if (!m.find()) return "";
        // Any suffix that starts with "p" becomes PM and all others become AM. parseInt drops a
        // leading zero, so "09:15 a.m." gives "9:15AM" and "14:32" stays "14:32".
        String suf = m.group(3) != null ? (m.group(3).startsWith("p") ? "PM" : "AM") : "";
        return Integer.parseInt(m.group(1)) + ":" + m.group(2) + suf;
    }

    static boolean has(String s, String... kw) {
        // These are plain substring tests, so keywords padded with spaces, such as " left", need a
        // separator next to them.
        for (String k : kw) if (s.contains(k)) return true;
        return false;
    }

    // Posicion de una palabra clave (MAX_VALUE si no aparece) para desempatar por
    // orden en frases mixtas como "Turn left onto ..." o "Girar a la derecha".
    static int idx(String s, String kw) {
        int i = s.indexOf(kw);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    static String join(String... p) {
        StringBuilder b = new StringBuilder();
        for (String s : p) if (s != null && !s.isEmpty()) b.append(' ').append(s);
        // Every part gets a leading space and the result gets a trailing one, e.g. join("Turn
        // left", null, "200 m") gives " Turn left 200 m ". This padding lets " left" and "turn "
        // match at the edges.
        return b.append(' ').toString();
    }

    // Convierte los textos de navegacion en una maniobra para la pantalla.
    // Devuelve null si no hay texto, o si no se reconoce maniobra ni distancia.
    public static Nav parse(String text, String sub, String detail,
                            String remaining, String arrival) {
        String all = norm(join(text, sub, detail, remaining, arrival));
        // Returns null when all inputs are null, empty or blank.
        if (all.trim().isEmpty()) return null;

        Nav n = new Nav();
        // Distancia al giro: primero el texto principal, luego sub y detail.
        double[] d = findDist(text);
        if (d == null) d = findDist(sub);
        if (d == null) d = findDist(detail);
        // The first source with a distance wins. Without one, dist stays 0 in meters.
        if (d != null) { n.dist = d[0]; n.km = (d[1] == 1); }

        // Distancia restante al destino: remaining y, si no trae, arrival.
        double[] r = findDist(remaining);
        if (r == null) r = findDist(arrival);
        if (r != null) { n.remDist = r[0]; n.remKm = (r[1] == 1); }

        // Hora de llegada
        try { n.eta = findEta(join(remaining, arrival)); } catch (Throwable ig) { /* opcional */ }

        // Distancias al giro menores a 1 km se muestran en metros.
        if (n.km && n.dist < 1.0) { n.dist = n.dist * 1000.0; n.km = false; }

        // Lado del giro. ES izquierda/derecha; EN left/right. Si aparecen ambos,
        // gana el que va primero en el texto.
        boolean L = has(all, "izquierda", "izq.", " left");
        // Positions are compared only for the full words and " left"/" right", not the
        // "izq."/"der." forms. If neither full word is found, both positions are MAX_VALUE and the
        // else branch drops left. Example: "turn left then right" keeps only left.
        boolean R = has(all, "derecha", "der.", " right");
        if (L && R) {
            int iL = Math.min(idx(all, "izquierda"), idx(all, " left"));
            int iR = Math.min(idx(all, "derecha"), idx(all, " right"));
            if (iL < iR) R = false; else L = false;
        }
        // 1) Recalculo en curso -> picto 99 y sin distancia.
        if (has(all, "recalcul", "rerout", "nueva ruta", "buscando ruta")) {
            n.picto = 99; n.line1 = "RECALCULANDO"; n.line2 = "";
            // The distance is cleared so no stale turn distance is shown while rerouting.
            n.dist = 0; n.km = false;
        }

        // 2) Rotonda -> icono segun el numero de salida.
        //    Se evalua ANTES que el destino, que tambien puede aparecer en la frase.
        else if (has(all, "rotonda", "glorieta", "redondel", "roundabout", "traffic circle")) {
            int ex = exitNumber(all);
            // Exits 1 to 4 get their own codes; 0 (not found) and 5 or more fall back to 68.
            n.picto = (ex == 1) ? 70 : (ex == 2) ? 68 : (ex == 3) ? 66 : (ex == 4) ? 6 : 68;
            // The text still shows a fifth or sixth exit even though the icon falls back.
            n.line1 = "ROTONDA"; n.line2 = (ex > 0) ? ("SALIDA " + ex) : "TOME LA SALIDA";
        }

        // 3) Llegada al destino -> picto 8 con el lado del destino.
        //    No aplica si la frase tambien pide un giro.
        else if (has(all, "has llegado", "ha llegado", "tu destino", "su destino", "destino", "destination", "you have arrived", "you will arrive")
                && !has(all, "gira", "gire", "doble", "turn ")) {
            n.picto = 8; n.line1 = "DESTINO";
            // line2 is left empty when no side was detected.
            n.line2 = (L ? "A LA IZQUIERDA" : R ? "A LA DERECHA" : "");
        }

        // 4) Vuelta en U / retorno -> picto 6
        else if (has(all, "vuelta en u", "cambio de sentido", "media vuelta", "retorno", "u-turn", "u turn", "da la vuelta", "de la vuelta")) {
            n.picto = 6; n.line1 = "RETORNO"; n.line2 = "EN U";
        }

        // 5) Giros bruscos -> picto 1/4 con direccion
        else if ((L || R) && has(all, "cerrada", "pronunciad", "fuerte", "sharp")) {
            n.picto = (L ? 1 : 4); n.line1 = "GIRO FUERTE"; n.line2 = (L ? "IZQUIERDA" : "DERECHA");
        }
        // 6) Giros suaves, carriles y salidas -> picto 2/5
        else if ((L || R) && has(all, "ligera", "leve", "suave", "slight", "mantente", "mantengase", "mantenerse", "keep", "incorpor", "carril", "bifurca", "fork", "salida", "exit", "ramp")) {
            n.picto = (L ? 2 : 5);
            n.line1 = (has(all, "salida", "exit", "ramp") ? "SALIDA" : "MANTENGASE"); n.line2 = (L ? "IZQUIERDA" : "DERECHA");
        }
        // 7) Giros simples izquierda/derecha
        else if (L || R) {
            n.picto = (L ? 22 : 24); n.line1 = "GIRE"; n.line2 = (L ? "IZQUIERDA" : "DERECHA");
        }
        // 8) Seguir recto -> picto 7
        else if (has(all, "recto", "siga", "sigue", "continua", "continue", "straight", "dirigete", "dirijase", "head ", "por ")) {
            n.picto = 7;   // flecha sigue recto
            n.line1 = "SIGA RECTO";
            n.line2 = "";
        }
        // 9) Sin maniobra reconocible: solo si hay distancia, sigue recto con el
        //    texto sin distancias (o el de sub si el principal queda vacio).
        else {
            // Text with no recognized maneuver and no distance yields no result at all.
            if (d == null) return null;
            String s = text != null ? text : "";
            // Distances are stripped from the raw text rather than the normalized one, because
            // dash removes the accents itself afterwards.
            s = s.replaceAll("(?i)\\d+([.,]\\d+)?\\s*(km|m|mi|ft|pies)\\b", " ");   // quita distancias
            s = s.replaceAll("[\\s·-]+", " ").trim();
            // If the main text held only a distance, the sub text is used instead.
            if (s.isEmpty() && sub != null) {
                s = sub.replaceAll("(?i)\\d+([.,]\\d+)?\\s*(km|m|mi|ft|pies)\\b", " ")
                       .replaceAll("[\\s·-]+", " ").trim();
            }
            n.picto = 7; n.line1 = "SIGA RECTO";
            n.line2 = dash(s, 16);
        }

        // mayusculas SOLO al final, tras toda la logica en minuscula
        n.line1 = dash(n.line1, 13);
        n.line2 = dash(n.line2, 16);

        return n;
    }
}
