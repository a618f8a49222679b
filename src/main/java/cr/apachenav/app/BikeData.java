/*
 * Holds the latest live readings decoded from the bike as static volatile fields that other
 * classes read directly. rx() writes them by dispatching on the body's first byte. It stores speed
 * and rpm with their arrival time, keeps session maxima until reset(), and stores the odometer.
 * fresh() tells whether the speed/rpm reading is under 3 s old, and km() formats odometer tenths
 * for display.
 */
package cr.apachenav.app;

import java.util.Locale;

// Datos en vivo recibidos de la moto.
public class BikeData {
    static volatile int speed = -1;      // km/h (A)
    static volatile int rpm = -1;        // (A)
    static volatile long odo3 = -1;      // odómetro en décimas de km, 24 bits (O)
    static volatile long odo2 = -1;      // 16 bits bajos del odómetro (O)
    static volatile long at = 0;
    static volatile long atOdo = 0;
    static volatile int maxSpeed = 0;
    static volatile int maxRpm = 0;
    static volatile int p = -1;   // último valor del paquete P
    static volatile int z = -1;   // último valor del paquete Z

    static boolean fresh() {
        // Only A packets set at, so odometer packets alone never make the data fresh; they set
        // atOdo instead.
        return System.currentTimeMillis() - at < 3000;
    }

    static void reset() {
        maxSpeed = 0;
        maxRpm = 0;
    }

    // Interpreta un cuerpo 5501 por su primer carácter y actualiza los máximos
    static void rx(String src, byte[] body) {
        // A tag byte plus at least one value byte is needed. O and A packets check for their
        // longer lengths separately.
        if (body == null || body.length < 2 || !"5501".equals(src)) return;
        try {
            switch (body[0]) {
                case 'Z':
                    z = body[1] & 0xFF;
                    break;
                case 'P':
                    p = body[1] & 0xFF;
                    break;
                case 'O': { // odómetro: O <total 24 bits>
                    if (body.length < 4) break;
                    // This is a big-endian 24-bit total. For example, bytes 01 86 A0 give 100000
                    // tenths, which is 10000.0 km.
                    odo3 = ((body[1] & 0xFFL) << 16) | ((body[2] & 0xFFL) << 8) | (body[3] & 0xFFL);
                    odo2 = ((body[2] & 0xFFL) << 8) | (body[3] & 0xFFL);
                    atOdo = System.currentTimeMillis();
                    // Runs the oil check right after each new odometer value, passing
                    // BikeService.appCtx.
                    Oil.check(BikeService.appCtx);
                    break;
                }
                case 'A': { // velocidad/rpm: A <vel> .. .. <rpm hi> <rpm lo>
                    if (body.length < 6) break;
                    int v = body[1] & 0xFF;
                    // Rpm comes from bytes 4 and 5, big-endian; bytes 2 and 3 are not read.
                    int r = ((body[4] & 0xFF) << 8) | (body[5] & 0xFF);
                    // descarta lecturas imposibles
                    if (v > 250 || r > 16000) break;
                    speed = v;
                    rpm = r;
                    at = System.currentTimeMillis();
                    if (v > maxSpeed) maxSpeed = v;
                    if (r > maxRpm) maxRpm = r;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // décimas de km -> texto con separador de miles y un decimal
    static String km(long tenths) {
        if (tenths < 0) return "--";
        // The es-CR locale decides the grouping and decimal separators.
        return String.format(new Locale("es", "CR"), "%,.1f", tenths / 10.0);
    }
}
