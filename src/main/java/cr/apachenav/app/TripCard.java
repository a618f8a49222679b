/*
 * Renders one saved trip record into a 1080×1350 PNG in the app cache and returns the file. The
 * record is read from JSON fields start, km, moving, max, vmax and rpm, and a missing field reads
 * as 0. make draws everything with one shared Paint whose shader, typeface, size, color, shadow
 * and alignment are changed step by step, so each draw call depends on the settings left by the
 * calls before it. dir supplies the output folder, and the file name comes from the trip start
 * time, so rendering the same trip again overwrites the earlier image.
 */
package cr.apachenav.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TripCard {
    static final int RED = Color.rgb(213, 0, 28);
    static final int INK = Color.rgb(24, 24, 28);
    static final int GRAY = Color.rgb(120, 120, 128);

    /**
     * Creates the cards folder under the app cache if needed; mkdirs leaves an existing folder as
     * it is.
     */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "cards");
        d.mkdirs();
        return d;
    }

    // Tarjeta clean-light para un solo viaje (formato para redes: 4:5)
    static File make(Context ctx, JSONObject t, String modeLabel, String tripLabel) throws Exception {
        // 4:5 portrait canvas; every coordinate below is an absolute pixel position for this size.
        final int W = 1080, H = 1350;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(247, 247, 249));

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // encabezado rojo degradado
        LinearGradient g = new LinearGradient(0, 0, W, 520,
                Color.rgb(226, 0, 30), Color.rgb(140, 0, 18), Shader.TileMode.CLAMP);
        p.setShader(g);
        c.drawRect(0, 0, W, 560, p);
        // The gradient must be removed here, or the solid fills that follow would still paint with
        // it.
        p.setShader(null);
        p.setColor(Color.argb(40, 255, 255, 255));
        Path tri = new Path();
        // Translucent band running from 55% of the top edge to 80% of the bottom edge of the 560
        // px header.
        tri.moveTo(W * 0.55f, 0); tri.lineTo(W, 0); tri.lineTo(W, 560); tri.lineTo(W * 0.80f, 560); tri.close();
        c.drawPath(tri, p);

        Typeface bold = Typeface.create("sans-serif-black", Typeface.NORMAL);
        Typeface medium = Typeface.DEFAULT_BOLD;

        p.setColor(Color.WHITE);
        p.setTypeface(bold);
        p.setTextSize(54);
        p.setLetterSpacing(0.12f);
        c.drawText("RIDE APACHE", 72, 120, p);
        // Spacing is reset so that only the title is spread out.
        p.setLetterSpacing(0);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(38);
        // A missing start reads as 0, which formats as the epoch date; es-CR gives Spanish weekday
        // and month names.
        String fecha = new SimpleDateFormat("EEEE d 'de' MMMM yyyy, h:mm a", new Locale("es", "CR"))
                .format(new Date(t.optLong("start")));
        // Poner mayúscula inicial
        fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1);
        c.drawText(fecha, 72, 180, p);

        // Distancia grande
        double km = t.optDouble("km", 0);
        p.setTypeface(bold);
        p.setTextSize(230);
        // The es-CR locale uses a comma decimal separator, so 12.34 becomes "12,3".
        String kmTxt = String.format(new Locale("es", "CR"), "%.1f", km);
        c.drawText(kmTxt, 64, 440, p);
        // Width is measured at the 230 px size before the size changes, so "km" lands 24 px after
        // the number.
        float wk = p.measureText(kmTxt);
        p.setTextSize(70);
        p.setTypeface(medium);
        c.drawText("km", 64 + wk + 24, 440, p);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(36);
        p.setColor(Color.argb(220, 255, 255, 255));
        c.drawText(modeLabel + (tripLabel.isEmpty() ? "" : "  ·  " + tripLabel), 72, 510, p);

        long min = t.optLong("moving") / 60000;
        long vmax = Math.max(Math.round(t.optDouble("max")), t.optLong("vmax"));
        // Average speed is km divided by moving hours; under 5 s of movement it is 0, which avoids
        // dividing by zero. For example, 12.0 km over 1,800,000 ms (0.5 h) gives 24 km/h.
        long prom = t.optLong("moving") < 5000 ? 0 : Math.round(km / (t.optLong("moving") / 3600000.0));
        int rpm = t.optInt("rpm");
        // Each row holds value, unit and caption. For 65 minutes the time value reads "1 h 5"
        // while its unit stays "min"; with no engine rpm the value shows "--".
        String[][] datos = {
                {String.valueOf(vmax), "km/h", "Velocidad máx."},
                {String.valueOf(prom), "km/h", "Promedio"},
                {min >= 60 ? (min / 60 + " h " + (min % 60)) : String.valueOf(min), "min", "En movimiento"},
                {rpm > 0 ? String.valueOf(rpm) : "--", "RPM", "RPM máx."},
        };

        // 2×2 grid where i%2 picks the column and i/2 the row, with 450×300 cards 486 px apart
        // horizontally and 336 px apart vertically; i=3 gives cx=558, cy=956.
        for (int i = 0; i < 4; i++) {
            int ccol = i % 2, cfil = i / 2;
            int cx = 72 + ccol * (450 + 36);
            int cy = 620 + cfil * 336;
            p.setColor(Color.WHITE);
            p.setShadowLayer(18, 0, 6, Color.argb(30, 0, 0, 0));
            c.drawRoundRect(new RectF(cx, cy, cx + 450, cy + 300), 44, 44, p);
            // The shadow applies only to the card background, so it is cleared before the accent
            // bar and the text.
            p.clearShadowLayer();
            p.setColor(RED);
            c.drawRoundRect(new RectF(cx + 40, cy + 44, cx + 100, cy + 54), 5, 5, p);
            p.setColor(INK);
            p.setTypeface(bold);
            p.setTextSize(110);
            c.drawText(datos[i][0], cx + 40, cy + 180, p);
            float w = p.measureText(datos[i][0]);
            p.setTypeface(medium);
            p.setTextSize(40);
            p.setColor(RED);
            c.drawText(datos[i][1], cx + 40 + w + 14, cy + 180, p);
            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(36);
            p.setColor(GRAY);
            c.drawText(datos[i][2], cx + 40, cy + 248, p);
        }

        p.setColor(GRAY);
        p.setTextSize(30);
        // Center alignment makes W/2 the text midpoint; it is the last draw, so the changed
        // alignment affects nothing else.
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("Ride Apache · app independiente, no oficial de TVS", W / 2f, 1300, p);

        File out = new File(dir(ctx), "viaje_" + t.optLong("start") + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        // The bitmap is no longer needed once compressed, so its pixel memory is released.
        bmp.recycle();
        return out;
    }
}
