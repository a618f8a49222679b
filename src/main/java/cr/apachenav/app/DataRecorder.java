/*
 * Writes a plain-text session log of bike traffic to a timestamped file in the recordings
 * directory. start() opens the file and resets the per-session state. rx() writes a line only when
 * a packet differs from the last one with the same head; identical repeats are just counted, and
 * the count is written on the next change. tx() logs outgoing commands, beat() adds a GPS line at
 * most every 2 s, and mark() adds numbered notes. The writing methods are synchronized on the
 * class and share one writer, and every line goes through line(), which stops recording once the
 * file passes 8 MB.
 */
package cr.apachenav.app;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Grabador de datos de la moto: anota en un archivo de texto cada trama recibida
// que cambia (con hora y milisegundos) y cada trama que la app manda.
public class DataRecorder {

    static volatile boolean on = false;
    static volatile File file;
    static volatile int changes, total;
    private static final Map<String, byte[]> last = new HashMap<>();
    private static final Map<String, Integer> repeats = new HashMap<>();
    private static BufferedWriter w;
    private static long t0;

    static File dir(Context ctx) {
        // Also used by ApkProvider to locate recordings; the directory is created if needed.
        File d = new File(ctx.getFilesDir(), "grabaciones");
        d.mkdirs();
        return d;
    }

    static synchronized boolean start(Context ctx) {
        // Closes any recording still open, writing its footer first.
        stop();
        try {
            String name = "moto_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date()) + ".txt";
            file = new File(dir(ctx), name);
            w = new BufferedWriter(new FileWriter(file));
            t0 = System.currentTimeMillis();
            // Because lastBeat starts at t0, the first GPS line comes about 2 s into the session.
            lastBeat = t0;
            last.clear();
            repeats.clear();
            changes = 0;
            total = 0;
            markNum = 0;
            w.write("# Ride Apache - grabacion de datos de la moto\n");
            w.write("# inicio " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US).format(new Date(t0)) + "\n");
            w.write("# conexion: " + BikeService.status + "\n");
            w.write("# columnas: ms_desde_inicio | hora | origen | hex | texto | gps_kmh | veces_repetida_antes\n");
            w.flush();
            // Set only after the header is written, so rx, tx, beat and mark stay idle if opening
            // the file fails.
            on = true;
            BikeService.log("Grabando datos de la moto en " + name);
            return true;
        } catch (Exception e) {
            BikeService.log("No pude crear el archivo: " + e.getMessage());
            on = false;
            return false;
        }
    }

    static synchronized void stop() {
        if (w != null) {
            try {
                w.write("# fin. tramas recibidas " + total + ", cambios " + changes + "\n");
            } catch (Exception ignored) {
            }
            try {
                w.close();
            } catch (Exception ignored) {
            }
            w = null;
            // on is still true at this point, so only a session that was actually running is
            // logged.
            if (on) BikeService.log("Grabación terminada: " + changes + " cambios de " + total + " tramas");
        }
        on = false;
    }

    private static String gps() {
        float v = TripTracker.speedNow;
        return v < 0 ? "-" : String.format(Locale.US, "%.1f", v);
    }

    private static void line(long now, String src, String hex) throws Exception {
        // tope de seguridad: que la grabación no llene el teléfono
        if (file != null && file.length() > MAX_BYTES) {
            BikeService.log("Archivo lleno (8 MB), paro la grabación");
            stop();
            return;
        }
        String ts = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                .format(new Date(now));
        // Callers pack the remaining columns into hex; for rx that is the text, the GPS speed and
        // the repeat count.
        w.write((now - t0) + " | " + ts + " | " + src + " | " + hex + "\n");
        // Flushing each line keeps the file readable while recording and limits what is lost if
        // the process dies.
        w.flush();
    }

    // tamaño máximo del archivo de grabación
    static final long MAX_BYTES = 8L * 1024 * 1024;

    // en cada trama recibida de la moto; las repetidas solo se cuentan
    static synchronized void rx(String head, byte[] body) {
        if (!on || w == null || body == null) return;
        long now = System.currentTimeMillis();
        total++;
        try {
            byte[] prev = last.get(head);
            // Compared per head, so packets with different heads never suppress each other.
            boolean same = prev != null && Arrays.equals(prev, body);
            String extra = " | gps " + gps();
            if (same) {
                // The unboxing cannot fail: same implies an earlier change already put this head
                // into repeats.
                repeats.put(head, repeats.get(head) + 1);   // sin línea: solo se cuenta
            } else {
                // n is the number of identical copies since the previous change; for example, 3 if
                // the old body repeated three times.
                int n = repeats.containsKey(head) ? repeats.get(head) : 0;
                // Cloned, so later changes to the caller's array cannot alter the stored
                // comparison copy.
                last.put(head, body.clone());
                repeats.put(head, 0);
                changes++;
                line(now, "moto " + head, hex(body) + " | " + txt(body) + extra + " | " + n);
            }
            // beat() is driven only from here, so GPS lines appear only while packets keep
            // arriving.
            beat(now);
        } catch (Exception e) {
            BikeService.log("Error grabando: " + e.getMessage());
        }
    }

    private static long lastBeat;

    static synchronized void tx(byte[] body) {   // comando app -> moto
        if (!on || w == null || body == null) return;
        // el comando "L[" no se graba
        if (body.length == 2 && body[0] == 'L' && body[1] == '[') return;
        try {
            line(System.currentTimeMillis(), "app->moto", hex(body) + " | " + txt(body) + " | gps " + gps() + " | -");
        } catch (Exception ignored) {
        }
    }

    // latido: cada 2 s una línea con la velocidad GPS y el total de tramas
    static synchronized void beat(long now) {
        if (!on || w == null) return;
        // Example: with packets at 1.0 s and 2.5 s after lastBeat, only the one at 2.5 s writes a
        // line.
        if (now - lastBeat < 2000) return;
        lastBeat = now;
        try {
            line(now, "gps", "- | - | gps " + gps() + " | tramas " + total);
        } catch (Exception ignored) {
        }
    }

    private static int markNum;

    // marca numerada con texto libre en la grabación
    static synchronized void mark(String texto) {
        if (!on || w == null) return;
        markNum++;
        try {
            line(System.currentTimeMillis(), "MARCA " + markNum, texto + " | - | gps " + gps() + " | -");
        } catch (Exception ignored) {
        }
        BikeService.log("Marca " + markNum + ": " + texto);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Lower-case and space-separated. A negative byte prints as two digits, e.g. -1 as ff,
        // because %x on a Byte uses its unsigned value.
        for (byte x : b) sb.append(String.format("%02x ", x));
        return sb.toString().trim();
    }

    static String txt(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Control bytes and bytes 0x80 and above (negative in Java) become dots; e.g. 41 00 gives
        // "A.".
        for (byte x : b) sb.append(x >= 0x20 && x < 0x7f ? (char) x : '.');
        return sb.toString();
    }
}
