/*
 * Detects a likely crash in two stages. The accelerometer listener flags a hit of at least 4 g,
 * but only if the bike was seen at 25 km/h or more within the previous 5 s. The watch runnable,
 * polling every 500 ms on the main thread, then waits for speed to stay at 3 km/h or below for 3
 * s. If that happens within 15 s, the countdown begins: tick runs once a second, vibrating and
 * alerting, and sends the SOS at zero unless cancel() clears left first. The static left and inst
 * fields let cancel() and test() reach the live instance, and start() must run for the sensor and
 * watch to be active.
 */
package cr.apachenav.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Locale;

// Detección de caídas por acelerómetro: un golpe fuerte con la moto andando,
// seguido de la moto detenida, abre una cuenta regresiva; si no se cancela
// (botón o notificación) se manda el SOS.
public class Crash implements SensorEventListener {

    static final float G_IMPACT = 4.0f;       // g mínimos para considerarlo golpe real
    static final int COUNT = 30;              // segundos antes de mandar el SOS
    static final int MIN_SPEED = 25;          // la moto tiene que venir andando

    private final Context ctx;
    /**
     * Both watch and tick are posted to this main-looper handler, so they run one after another on
     * the same thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long impactAt = 0;
    private long stillSince = 0;
    /**
     * Refreshed by watch. onSensorChanged uses it to ignore hits unless the bike was moving within
     * the last 5 s.
     */
    private long movingAt = 0;                 // última vez que la moto se vio andando
    private float peak;
    private SensorManager sensorManager;

    // Vigila cada 500 ms si la moto anda o se detuvo tras un golpe
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            float v = speed();
            if (v >= MIN_SPEED) movingAt = now;
            // Acts only while a hit is pending and no countdown is running.
            if (impactAt > 0 && left < 0) {
                // A negative speed, meaning no reading from either source, falls to the else
                // branch and resets the still timer.
                if (v >= 0 && v <= 3) {      // detenida
                    if (stillSince == 0) stillSince = now;
                } else {
                    stillSince = 0;          // siguió andando
                }
                // Example: a hit at t and a stop at t+4 s lead to begin() near t+7 s if the bike
                // stays still. Without a full 3 s stop, the hit is dropped once 15 s have passed
                // since t.
                if (stillSince > 0 && now - stillSince >= 3000) {
                    impactAt = 0;
                    begin();                 // se detuvo: a la cuenta regresiva
                } else if (now - impactAt > 15000) {
                    impactAt = 0;            // siguió andando, golpe menor: descartar
                    BikeService.log("Golpe sin detenerse: falsa alarma");
                }
            }
            // Reschedules itself every time; only stop() removes it from the handler.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Static, so it is shared by every instance and readable by cancel() without one.
     */
    static volatile int left = -1;             // segundos para SOS. -1 si no hay alerta
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // cancel() sets -1, so a tick that was already posted ends here without acting.
            if (left < 0) return;             // cancelada
            // With COUNT 30, ticks show 30 down to 1. The next tick, about 30 s after begin(),
            // sends the SOS and clears the notification.
            if (left == 0) {
                left = -1;
                cancelNotif();
                BikeService.log("Caída: SOS enviado a " + Sos.fire(ctx, true));
                return;
            }
            BikeService.alert("caida", "CAIDA? SOS EN " + left + " S", 2000);
            // Longer pulses during the last 10 seconds.
            buzz(left <= 10 ? 400 : 200);
            // Re-posting every 5 s keeps the seconds shown in the notification roughly current.
            if (left % 5 == 0) notifyUser();
            left--;
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Last started instance, used by cancel() and test() and cleared by its own stop().
     */
    static volatile Crash inst;

    Crash(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    static boolean enabled(Context ctx) {
        // Defaults to on when the setting was never stored.
        return Sos.p(ctx).getBoolean("crash", true);
    }

    static void setEnabled(Context ctx, boolean on) {
        Sos.p(ctx).edit().putBoolean("crash", on).apply();
    }

    void start() {
        // Registered before sensor setup, so cancel() and test() find this instance even when no
        // accelerometer exists; watch is posted either way.
        inst = this;
        try {
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc != null) sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception ignored) {
        }
        handler.post(watch);
    }

    void stop() {
        try {
            if (sensorManager != null) sensorManager.unregisterListener(this);
        } catch (Exception ignored) {
        }
        // Removes watch and any pending tick; a countdown in progress ends with it, so later
        // instances watch again.
        handler.removeCallbacksAndMessages(null);
        if (left >= 0) { left = -1; cancelNotif(); }
        if (inst == this) inst = null;
    }

    // velocidad de la moto si hay datos frescos; si no, la del GPS
    static float speed() {
        // Uses the bike's speed only when an A packet arrived in the last 3 s, otherwise the GPS
        // speed, which may be negative.
        return BikeData.fresh() ? BikeData.speed : TripTracker.speedNow;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // Magnitude of the acceleration vector in g. The device at rest reads about 1 g, so
        // reaching 4 g takes a sharp jolt.
        float g = (float) Math.sqrt(e.values[0] * e.values[0]
                + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / 9.81f;
        long now = System.currentTimeMillis();
        // Further hits are ignored during a countdown or while an earlier hit is still being
        // watched.
        if (g < G_IMPACT || left >= 0 || impactAt > 0) return;
        // solo cuenta si la moto venía andando en los últimos 5 s
        if (now - movingAt > 5000) return;
        // No hit is recorded when detection is off or Sos.count returns zero.
        if (!enabled(ctx) || Sos.count(ctx) == 0) return;
        impactAt = now;                      // ahora esperamos a verla detenida
        peak = g;
        stillSince = 0;
        BikeService.log(String.format(Locale.US,
                "Golpe de %.1f g andando: vigilando si la moto se detiene", g));
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    // Comienza la cuenta regresiva (caída real o prueba)
    private void begin() {
        left = COUNT;
        BikeService.log("Posible caída: SOS en " + COUNT + " s si no se cancela");
        notifyUser();
        handler.removeCallbacks(tick);       // una sola cuenta aunque ya hubiera una
        handler.post(tick);
    }

    // Cancela la cuenta regresiva de la instancia viva (botón / notificación)
    static void cancel() {
        // Works without a live instance: setting left to -1 alone makes any posted tick return.
        Crash c = inst;
        if (left >= 0) BikeService.log("Caída cancelada: estás bien");
        left = -1;
        BikeService.alertEnd("caida");
        if (c != null) {
            c.handler.removeCallbacks(c.tick);
            c.cancelNotif();
        }
    }

    // Botón de prueba: arranca la cuenta regresiva, creando una instancia si no hay
    static void test(Context ctx) {
        Crash c = inst;
        // The instance created here stays running afterwards and becomes inst, like one made
        // through start().
        if (c == null) {                      // sin instancia viva: crear una
            c = new Crash(ctx);
            c.start();
        }
        c.begin();
    }

    private void buzz(long ms) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // 255 is the maximum amplitude for a one-shot effect.
            if (v != null) v.vibrate(VibrationEffect.createOneShot(ms, 255));
        } catch (Exception ignored) {
        }
    }

    private static final int NOTIF = 77;

    private void notifyUser() {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Creating a channel with an existing id is allowed, so this runs on every refresh of
            // the notification.
            NotificationChannel ch = new NotificationChannel("crash",
                    "Detección de caídas", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
            // Request codes 7 and 8 keep the two PendingIntents apart, because their intents
            // differ only in extras.
            PendingIntent cancel = PendingIntent.getActivity(ctx, 7,
                    new Intent(ctx, MainActivity.class).putExtra("crash", true)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent ok = PendingIntent.getActivity(ctx, 8,
                    new Intent(ctx, MainActivity.class).putExtra("crashOk", true)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(NOTIF, new Notification.Builder(ctx, "crash")
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle("¿Estás bien?")
                    .setContentText("Se detectó una posible caída. SOS en " + Math.max(left, 0) + " s")
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setOngoing(true)
                    .setFullScreenIntent(cancel, true)
                    .setContentIntent(cancel)
                    .addAction(new Notification.Action.Builder(null, "Estoy bien", ok).build())
                    .build());
        } catch (Exception e) {
            BikeService.log("Caída: no pude mostrar el aviso (" + e.getMessage() + ")");
        }
    }

    private void cancelNotif() {
        try {
            ctx.getSystemService(NotificationManager.class).cancel(NOTIF);
        } catch (Exception ignored) {
        }
    }
}
