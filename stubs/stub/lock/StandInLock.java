// Stands in for the bike's Bluetooth LE lock (a device): the GATT peripheral that
// cn.ixlelor.lockble.LockService talks to, service ff33, the app writes ff01, the lock notifies
// on ff02. It answers the status request (E8 01 -> E8 81), opens on a signed open command
// (E8 02 -> E8 82) and, closed by hand, sends E8 03 and waits for the app's E8 83.
// It works through Robolectric's Bluetooth shadows: when the app connects to its address, the
// shadow's new BluetoothGatt is given the lock's service and a callback that stands for the air
// between them (events reach the app later on the main looper, as from a real stack).
// Robolectric is on the test class path only, so its shadows are reached by name.
package stub.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInLock {
    private static final UUID SERVICE = UUID.fromString("0000ff33-0000-1000-8000-00805f9b34fb");
    private static final UUID TX = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID RX = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String CUSTOM_ID = "7381";
    /** "Connection failed to be established" (0x3E); LockService retries by itself only on 0x85 and 0x08. */
    private static final int CONN_FAIL_ESTABLISH = 0x3E;

    private final String address, lockId;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean open, closeAcknowledged, refuseOpen, inRange = true;
    private int connectCount, userId;
    private byte[] lastOpenCommand;

    /**
     * A lock at this Bluetooth address (AA:BB:..), whose open command is signed with lockId (the
     * bike number the app passes to LockService.openLock).
     */
    public StandInLock(String address, String lockId) {
        this.address = address;
        this.lockId = lockId;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        advertise(adapter, new ScanResult(device, null, -60, 0));
        Class<?> interceptor = type("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
        shadow(device, "setGattConnectionInterceptor", Proxy.newProxyInstance(interceptor.getClassLoader(),
                new Class<?>[] {interceptor}, (proxy, m, args) -> {
                    if (m.getName().equals("onNewGattConnection")) {
                        connected((BluetoothGatt) args[0]);
                    }
                    return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? proxy == args[0] : null;
                }));
    }

    /** Every second, while Bluetooth is on, the running LE scans see the lock. */
    private void advertise(final BluetoothAdapter adapter, final ScanResult result) {
        air.postDelayed(() -> {
            if (adapter.isEnabled()) {
                for (Object scan : ((java.util.Set<?>) shadow(adapter.getBluetoothLeScanner(), "getScanCallbacks")).toArray()) {
                    ((ScanCallback) scan).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            advertise(adapter, result);
        }, 1000);
    }

    public StandInLock open(boolean open) { this.open = open; return this; }
    public StandInLock refuseOpen(boolean refuse) { this.refuseOpen = refuse; return this; }
    /** Out of range: a connection attempt fails and never links. */
    public StandInLock inRange(boolean inRange) { this.inRange = inRange; return this; }
    public boolean isOpen() { return open; }
    public boolean closeAcknowledged() { return closeAcknowledged; }
    public byte[] lastOpenCommand() { return lastOpenCommand; }

    /** The rider closes the lock by hand: it locks and tells the linked app (E8 03). */
    public void closeByHand() {
        open = false;
        closeAcknowledged = false;
        byte[] f = frame(0x03, 17);
        f[2] = 0;
        System.arraycopy(now(), 0, f, 3, 6);
        send(f);
    }

    private void connected(final BluetoothGatt g) {
        final BluetoothGattCallback appCallback = (BluetoothGattCallback) shadow(g, "getGattCallback");
        if (!inRange) {
            air.post(() -> appCallback.onConnectionStateChange(g, CONN_FAIL_ESTABLISH, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        gatt = g;
        app = appCallback;
        connectCount++;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadow(g, "addDiscoverableService", service);
        shadow(g, "setGattCallback", new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                }
                deliver(g, () -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(g, () -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        air.post(() -> shadow(g, "notifyConnection", address));
    }

    private void received(byte[] cmd) {
        if (cmd.length < 2 || cmd[0] != (byte) 0xE8) {
            return;
        }
        if (cmd[1] == 0x01 && cmd.length == 12
                && new String(cmd, 8, 4, StandardCharsets.US_ASCII).equals(CUSTOM_ID)) {
            byte[] f = frame(0x81, 16);
            f[2] = 1;
            f[3] = (byte) (open ? 1 : 0);
            f[4] = 80;
            f[5] = (byte) (connectCount >> 8);
            f[6] = (byte) connectCount;
            for (int i = 0; i < 4; i++) {
                f[7 + i] = (byte) (userId >> (24 - 8 * i));
            }
            send(f);
        } else if (cmd[1] == 0x02 && cmd.length >= 6) {
            lastOpenCommand = cmd;
            boolean signed = Arrays.equals(Arrays.copyOfRange(cmd, 6, cmd.length), tag(Arrays.copyOf(cmd, 6)));
            byte[] f = frame(0x82, 9);
            f[2] = (byte) (signed && !refuseOpen ? 0 : 1);
            System.arraycopy(now(), 0, f, 3, 6);
            if (f[2] == 0) {
                open = true;
                userId = (cmd[2] & 0xff) << 24 | (cmd[3] & 0xff) << 16 | (cmd[4] & 0xff) << 8 | cmd[5] & 0xff;
            }
            send(f);
        } else if (cmd[1] == (byte) 0x83) {
            closeAcknowledged = true;
        }
    }

    /** The signature the lock expects: HMAC-SHA256 over the header and the connect count, key "customId:lockId", first 8 bytes. */
    private byte[] tag(byte[] header) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((CUSTOM_ID + ":" + lockId).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(header);
            mac.update(new byte[] {(byte) (connectCount >> 8), (byte) connectCount});
            return Arrays.copyOf(mac.doFinal(), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Events of a closed BluetoothGatt no longer reach the app (close unregisters its callback). */
    private void deliver(BluetoothGatt g, Runnable event) {
        air.post(() -> {
            if (!(Boolean) shadow(g, "isClosed")) {
                event.run();
            }
        });
    }

    /** Notifies the linked app with any bytes (well-formed or not) on ff02. */
    public void send(final byte[] frame) {
        final BluetoothGatt g = gatt;
        final BluetoothGattDescriptor cccd = rx == null ? null : rx.getDescriptor(CCCD);
        if (g == null || cccd == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        deliver(g, () -> {
            rx.setValue(frame);
            app.onCharacteristicChanged(g, rx);
        });
    }

    private static byte[] frame(int cmd, int length) {
        byte[] f = new byte[length];
        f[0] = (byte) 0xE8;
        f[1] = (byte) cmd;
        return f;
    }

    private static byte[] now() {
        Calendar c = Calendar.getInstance();
        return new byte[] {(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the lock stand-in runs under Robolectric only", e);
        }
    }

    /** Calls a method of the Robolectric shadow of o. */
    private static Object shadow(Object o, String method, Object... args) {
        try {
            Object s = type("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, o);
            for (Method m : s.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(s, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
