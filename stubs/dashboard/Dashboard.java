/*
 * STAND-IN, not the product: plays the motorcycle's Bluetooth LE dashboard under Robolectric, for
 * the tests and the start command. The real dashboard is a device these machines lack. attach()
 * makes connectGatt for the given MAC find service 00005500-d102-11e1-9b23-000240198212 with
 * 5501 (notify), 5502 and 5503 (write) and 5504 (read), and connects it. Every frame the app
 * writes is kept in frames, and send() (or speed()/odometer()) plays the bike's 5501
 * notifications back through the app's GATT callback.
 */
package dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Dashboard {
    static UUID id(String s) { return UUID.fromString("0000" + s + "-d102-11e1-9b23-000240198212"); }
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    private final String mac;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private Dashboard(String mac) { this.mac = mac; }

    /** Switches Bluetooth on and answers the next connectGatt to mac. */
    public static Dashboard attach(Context c, String mac) {
        BluetoothAdapter ad = c.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        Dashboard d = new Dashboard(mac);
        shadowOf(ad.getRemoteDevice(mac)).setGattConnectionInterceptor(d::connected);
        return d;
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt s = shadowOf(g);
        BluetoothGattService svc = new BluetoothGattService(id("5500"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(id("5501"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(notify);
        for (String w : new String[]{"5502", "5503"})
            svc.addCharacteristic(new BluetoothGattCharacteristic(id(w), BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(id("5504"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        info.setValue(mac.getBytes(StandardCharsets.US_ASCII));
        svc.addCharacteristic(info);
        s.addDiscoverableService(svc);
        s.allowCharacteristicNotification(notify);
        // The shadow keeps only the latest write, so each write callback is recorded on the way to
        // the app's callback.
        app = s.getGattCallback();
        s.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int st, int ns) { app.onConnectionStateChange(g, st, ns); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) { app.onMtuChanged(g, mtu, st); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int st) { app.onServicesDiscovered(g, st); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) { app.onDescriptorWrite(g, d, st); }
            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int st) { app.onCharacteristicRead(g, c, st); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
                frames.add(s.getLatestWrittenBytes().clone());
                app.onCharacteristicWrite(g, c, st);
            }
        });
        // Connects once connectGatt has returned the handle to the app.
        new Handler(Looper.getMainLooper()).post(() -> s.notifyConnection(mac));
    }

    /** A 5501 notification from the bike. */
    @SuppressWarnings("deprecation")
    public void send(byte... packet) {
        notify.setValue(packet);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** Paquete A: velocidad en km/h y rpm. */
    public void speed(int kmh, int rpm) { send((byte) 'A', (byte) kmh, (byte) 0, (byte) 0, (byte) (rpm >> 8), (byte) rpm); }

    /** Paquete O: odómetro en décimas de km (24 bits). */
    public void odometer(long tenths) { send((byte) 'O', (byte) (tenths >> 16), (byte) (tenths >> 8), (byte) tenths); }

    /** Frames written so far, as ASCII with other bytes in hex. */
    public List<String> text() {
        List<String> out = new ArrayList<>();
        for (byte[] f : frames) {
            StringBuilder b = new StringBuilder();
            for (byte x : f) b.append(x >= 0x20 && x < 0x7f ? String.valueOf((char) x) : String.format("<%02x>", x));
            out.add(b.toString());
        }
        return out;
    }
}
