/*
 * Runs a bound Android service that talks to a BLE lock through one GATT service with a write
 * characteristic and a notify characteristic. A client binds, calls initialize with its callback
 * and an id, then calls connect. GATT callbacks arrive on a Bluetooth binder thread and are passed
 * as messages to a Handler, so handleMessage and every client callback run on the thread that
 * called initialize. Once services are found and notifications are enabled, a status command
 * carrying the local time is written. Replies framed as 0xE8 plus a command byte are parsed into
 * device-info, open-lock and close-lock events. openLock needs the connect count from the status
 * reply before it encrypts its command.
 */
package cn.ixlelor.lockble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.ixlelor.lockencrypt.Encrypt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class LockService extends Service implements Handler.Callback{

    private final static String TAG = LockService.class.getSimpleName();

    /**
     * Message codes that the GATT callback passes to handleMessage through sendMessage.
     */
    private static final int ACTION_GATT_CONNECTED = 0;
    private static final int ACTION_GATT_DISCONNECTED = 1;
    private static final int ACTION_GATT_READY = 2;
    private static final int ACTION_GATT_CHANGED = 3;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private Handler mHandler;

    /**
     * GATT status codes on disconnect that make the callback reconnect to the last address; any
     * other status leaves the link down.
     */
    public static final int BLE_BLOCK = 0x0085;
    public static final int BLE_LINK_LOSS = 0x0008;

    private int mConnectionState = STATE_DISCONNECTED;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private OnBleCallback mOnBleCallback;

    /**
     * Every frame starts with 0xE8 and the second byte selects the command. The lock's info and
     * open replies arrive as 0x81 and 0x82, and its close notice arrives as 0x03, which is
     * acknowledged with 0x83.
     */
    private static byte[] INFO_CMD = {(byte) 0xE8, 0x01};
    private static byte[] OPEN_CMD = {(byte) 0xE8, 0x02};
    private static byte[] CLOSE_RECEIVED_CMD = {(byte) 0xE8, (byte) 0x83};
    /**
     * Set by initialize. Its bytes fill the status command from offset 8, and it is passed to
     * Encrypt.Encode in openLock.
     */
    private String custom_id;
    public static final UUID RX_SERVICE_UUID = UUID.fromString("0000ff33-0000-1000-8000-00805f9b34fb");
    private static final UUID RX_CHAR_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_CHAR_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    /**
     * Set during service discovery and null until then; writeCommand drops commands while it is
     * null.
     */
    private BluetoothGattCharacteristic mTxChar;

    /**
     * A single instance is reused: each status reply overwrites its fields, and the same object
     * goes to onDeviceReady.
     */
    private BleInfo mBleInfo = new BleInfo();
    private String mBluetoothDeviceAddress;
    /**
     * Two-byte counter from the 0x81 status reply that is fed to Encrypt.Encode; it stays 0 until
     * a status reply arrives.
     */
    private int mConnectCount;

    /**
     * Runs on the handler's thread for every message that sendMessage posts.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ACTION_GATT_CONNECTED:
                if (mOnBleCallback != null) {
                    mOnBleCallback.onConnected();
                }
                break;
            case ACTION_GATT_DISCONNECTED:        /* Called when the GATT client is disconnected from a GATT server */
                if (mOnBleCallback != null) {
                    mOnBleCallback.onDisconnected();
                }
                break;
            // READY is sent as soon as the descriptor writes are queued. The status command is
            // posted 500 ms later rather than written at once, so the stack is less likely to
            // still be busy with those writes.
            case ACTION_GATT_READY:
                /* 稍稍延迟一点获取数据 */
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeCommand(getStatusInfoCmd());
                    }
                }, 500);
                break;
            case ACTION_GATT_CHANGED:
                byte[] data = (byte[]) msg.obj;
                if (data == null) {
                    break;
                }
                MLog.i(TAG, "收到数据：" + printHexString(data));
                // Only frames of at least two bytes that start with 0xE8 are parsed; anything else
                // is logged and ignored.
                if (data.length >= 2 && data[0] == ((byte)0xe8)) {
                    MLog.d(TAG, "received cmd:" + Integer.toHexString(data[1] & 0xff));
                    // data[1] is a signed byte, so the reply codes are compared as (byte)0x81 and
                    // (byte)0x82, while 0x03 fits without a cast.
                    switch (data[1]) {
                        case (byte)0x81:
                            // The status reply needs 16 bytes. Version, lock status and battery
                            // sit at 2–4, the connect count at 5–6, a 32-bit user id at 7–10,
                            // lastPeriod at 11–14 and the exception status at 15. Shorter frames
                            // are dropped silently.
                            if (data.length < 16) {
                                break;
                            }
                            mBleInfo.hardwareVersion = data[2];
                            mBleInfo.lockStatus = data[3];
                            mBleInfo.batteryLevel = data[4];
                            // The count is big-endian: bytes 0x01 and 0x2C give (1 << 8) | 44 =
                            // 300. Masking with 0xff stops a byte of 0x80 or more from
                            // sign-extending.
                            mConnectCount = (data[5] & 0xff) << 8 | data[6] & 0xff;
                            mBleInfo.userId = String.valueOf((data[7] & 0xff) << 24 | (data[8] & 0xff) << 16 | (data[9] & 0xff) << 8 | data[10] & 0xff);
                            mBleInfo.lastPeriod = (data[11] & 0xff) << 24 | (data[12] & 0xff) << 16 | (data[13] & 0xff) << 8 | data[14] & 0xff;
                            mBleInfo.exceptionStatus = data[15];
                            if (mOnBleCallback != null) {
                                mOnBleCallback.onDeviceReady(mBleInfo);
                            }
                            MLog.i(TAG, "onReceive: 0x81 == " + mBleInfo.hardwareVersion + "\t" + mBleInfo.lockStatus + "\t" + mBleInfo.batteryLevel + "\t"
                                    + mConnectCount + "\t" + mBleInfo.userId + "\t" + mBleInfo.lastPeriod + "\t" + mBleInfo.exceptionStatus);
                            break;
                        case (byte)0x82:
                            // The open reply carries the result at 2 and a six-byte timestamp at
                            // 3–8, so 9 bytes are required.
                            if (data.length < 9) {
                                break;
                            }
                            int result = data[2] & 0xff;
                            if (mOnBleCallback != null) {
                                mOnBleCallback.onOpenLock(result, getDataInfo(data, 3));
                            }
                            MLog.i(TAG, "onReceive: 0x82 == " + formatDate(getDataInfo(data, 3)));
                            break;
                        case 0x03:
                            // The close notice needs 17 bytes: the result at 2, a timestamp at
                            // 3–8, a 32-bit value at 9–12 that is only logged, and lastPeriod at
                            // 13–16. The acknowledgement is written before the client callback
                            // runs.
                            if (data.length < 17) {
                                break;
                            }
                            /* 回复已收到关锁命令 */
                            writeCommand(CLOSE_RECEIVED_CMD);
                            result = data[2] & 0xff;
                            int platform = (data[9] & 0xff) << 24 | (data[10] & 0xff) << 16 | (data[11] & 0xff) << 8 | data[12] & 0xff;
                            long lastPeriod = (data[13] & 0xff) << 24 | (data[14] & 0xff) << 16 | (data[15] & 0xff) << 8 | data[16] & 0xff;
                            if (mOnBleCallback != null) {
                                mOnBleCallback.onCloseLock(result, lastPeriod, getDataInfo(data, 3));
                            }
                            MLog.i(TAG, "onReceive: 0x03 == " + formatDate(getDataInfo(data, 3)) + " = platform = " + platform);
                            break;
                    }
                }
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /* 发送消息 */
    private void sendMessage(int what, Object obj) {
        // Posting to mHandler moves work off the binder thread that delivers GATT callbacks.
        // Messages are handled in the order they are posted.
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /* 设备信息 */
    public class BleInfo {
        public int hardwareVersion;     /* 硬件版本 */
        public int lockStatus;          /* 锁状态 */
        public int batteryLevel;        /* 电池电量 */
        public String userId;           /* 用户id */
        public long lastPeriod;
        public int exceptionStatus;     /* 异常状态 */
    }

    /**
     * Called only from handleMessage, on the thread whose Looper backs mHandler.
     */
    public interface OnBleCallback {
        void onConnected();
        void onDisconnected();
        void onDeviceReady(BleInfo info);
        void onOpenLock(int result, Date date);
        void onCloseLock(int result, long lastPeriod, Date date);
    }

    /**
     * Lets a client in the same process get this service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public LockService getService() {
            return LockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return true;
    }

    /**
     * Connection teardown and reconnect run directly on the callback thread. Events meant for the
     * client go through sendMessage to the handler thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Service discovery is started on every connect, and its result arrives in
            // onServicesDiscovered. status matters only in the disconnect branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                MLog.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                boolean is_start = mBluetoothGatt.discoverServices();
                MLog.i(TAG, "Attempting to start service discovery:" + is_start);
                sendMessage(ACTION_GATT_CONNECTED, null);   /* Called when the GATT client is successfully connected to a GATT server. */
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is disconnected and closed here, which nulls mBluetoothGatt so
                // writeCommand stops sending. Only for status 0x85 or 0x08 does connect then open
                // a new GATT to the saved address.
                mConnectionState = STATE_DISCONNECTED;
                MLog.i(TAG, "Disconnected from GATT server.");
                disconnect();
                close();
                sendMessage(ACTION_GATT_DISCONNECTED, null);    /* Called when the GATT client is disconnected from a GATT server. */
                /* 连接异常断开链接时重连 */
                if (status == BLE_BLOCK || status == BLE_LINK_LOSS) {
                    connect(mBluetoothDeviceAddress);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery must find the service and both characteristics. If any one is missing, the
            // code disconnects, which then comes back through the disconnect branch of
            // onConnectionStateChange.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MLog.w(TAG, "mBluetoothGatt = " + gatt + " status=" + status);
                BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
                if (RxService == null) {
                    MLog.w(TAG, "Rx service not found!");
                    disconnect();
                    return;
                }
                mTxChar = RxService.getCharacteristic(TX_CHAR_UUID);
                if (mTxChar == null) {
                    MLog.w(TAG, "Tx charateristic not found!");
                    disconnect();
                    return;
                }
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
                if (RxChar == null) {
                    MLog.w(TAG, "Rx charateristic not found!");
                    disconnect();
                    return;
                }
                // Notifications are enabled locally and also on the device, by writing
                // ENABLE_NOTIFICATION_VALUE to every descriptor of the notify characteristic.
                gatt.setCharacteristicNotification(RxChar, true);
                List<BluetoothGattDescriptor> list = RxChar.getDescriptors();
                for (BluetoothGattDescriptor dp : list) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(dp);
                }
                sendMessage(ACTION_GATT_READY, null);   /* Called when the GATT set to connect done */
            } else {
                MLog.w(TAG, "onServicesDiscovered received: " + status);
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            MLog.d(TAG, "onCharacteristicRead:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            MLog.d(TAG, "onCharacteristicWrite:" + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            // Only changes on the notify characteristic are forwarded, and its current value goes
            // to handleMessage as ACTION_GATT_CHANGED.
            if (characteristic.getUuid().equals(RX_CHAR_UUID)) {
                /* 收到设备发送过来的数据 */
                sendMessage(ACTION_GATT_CHANGED, characteristic.getValue());
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy: ");
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(OnBleCallback callback, String custom_id) {
        // The Handler binds to the calling thread's Looper, so initialize must run on a thread
        // that has one, such as the main thread. Every client callback then runs on that thread.
        mHandler = new Handler(this);
        this.custom_id = custom_id;
            // For API level 18 and above, get a reference to BluetoothAdapter through
            // BluetoothManager.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    MLog.e(TAG, "Unable to initialize BluetoothManager.");
                    return false;
                }
            }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        mOnBleCallback = callback;
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
     * int, int)} callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            MLog.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Any existing GATT is disconnected and closed before a new one is opened, so at most one
        // connection is held.
        if (mBluetoothGatt != null) {
            disconnect();
            close();
            MLog.i(TAG, "断开之前的连接");
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            MLog.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        MLog.d(TAG, "Trying to create a new connection.");
        // The address is saved for the automatic reconnect after a link loss.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt,
     * int, int)} callback.
     */
    public void disconnect() {
        // Reading the field once into a local keeps the null check and the call on the same
        // object. This only asks the stack to disconnect; closing is left to the caller or the
        // disconnect callback.
        BluetoothGatt gatt = mBluetoothGatt;
        if (mBluetoothAdapter == null || gatt == null) {
            MLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    private void close() {
        // Nulling mBluetoothGatt is what connect and writeCommand check to tell that no connection
        // exists.
        if (mBluetoothGatt != null) {
            MLog.w(TAG, "mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * 发命令来开锁
     *
     * @param mac 硬件mac地址
     * @param id 用户id
     */
    public void openLock(String mac, int id) {
        // Builds 0xE8 0x02 followed by the user id as four big-endian bytes, so id 258 gives 00 00
        // 01 02. It then appends Encrypt.Encode's output, computed over mac, custom_id,
        // mConnectCount and those six bytes.
        MLog.d(TAG, mac + "---" + custom_id + "---" + mConnectCount);
        byte[] idBytes = new byte[] {
                (byte)0xe8,
                0x02,
                (byte)((id >> 24 ) & 0xFF),
                (byte)((id >> 16 ) & 0xFF),
                (byte)((id >> 8 ) & 0xFF),
                (byte)((id >> 0 ) & 0xFF),
        };
        byte[] encrypt = Encrypt.Encode(mac, custom_id, mConnectCount, idBytes);
        byte[] cmd = new byte[idBytes.length + encrypt.length];
        System.arraycopy(idBytes, 0, cmd, 0, idBytes.length);
        System.arraycopy(encrypt, 0, cmd, idBytes.length, encrypt.length);
        // These loops only build log text from signed decimal bytes; the bytes actually sent are
        // cmd.
        StringBuilder sBuilder = new StringBuilder();
        for (int i =0; i< encrypt.length; i++) {
            sBuilder.append(encrypt[i]).append(",");
        }
        MLog.i(TAG, "openLock: encrypt " + sBuilder.toString());
        printLog("openLock: encrypt ", encrypt);
        sBuilder.delete(0, sBuilder.length());
        for (int i =0; i< cmd.length; i++) {
            sBuilder.append(cmd[i]).append(",");
        }
        MLog.i(TAG, "openLock cmd: " + sBuilder.toString());
        printLog("openLock cmd: ", cmd);
        writeCommand(cmd);
    }

    /**
     * 向模块写入命令
     */
    private void writeCommand(byte[] data) {
        // The command is dropped without notice when there is no connection or services were not
        // yet discovered. The field is read once: a link loss may close and null it meanwhile.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || mTxChar == null) {
            return;
        }
        // The value is set once and the write is retried up to three times when the stack refuses
        // it, for example while another GATT operation is pending. After three refusals the
        // command is lost. data needs at least two bytes because the log line reads data[1].
        mTxChar.setValue(data);
        /* 尝试三次发送数据，失败时延时等待 */
        for (int i = 0; i < 3; i++) {
            boolean status = gatt.writeCharacteristic(mTxChar);
            MLog.d(TAG, "write cmd:" + Integer.toHexString(data[1] & 0xff) + " status=" + status);
            if (status) {
                return;
            }
            try {
                // The sleep blocks the calling thread, usually the handler thread, for up to 150
                // ms in all.
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads six bytes from pos as the year since 2000, month, day, hour, minute and second, in
     * local time. The year is offset by 2000 and then by −1900 because Date counts years from
     * 1900, and a month byte of 12 becomes 11 because Date months count from 0. The caller must
     * make sure pos + 5 is within the array.
     */
    private Date getDataInfo(byte[] data, int pos) {
        int year = (0xff & data[pos]) + 2000;
        int month = 0xff & data[pos + 1];
        int day = 0xff & data[pos + 2];
        int hour = 0xff & data[pos + 3];
        int minute = 0xff & data[pos + 4];
        int second = 0xff & data[pos + 5];
        return new Date(year - 1900, month - 1, day, hour, minute, second);
    }

    private String formatDate(Date date) {
        // Uses the default locale and time zone; the E pattern adds the weekday name.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E").format(date);
    }

    /**
     * Builds twelve bytes: 0xE8 0x01, then the two-digit year, month, day, hour, minute and second
     * of the local clock at 2–7, then custom_id's bytes from offset 8. custom_id must be non-null
     * and encode to at most four bytes in the platform charset, or arraycopy throws. A shorter id
     * leaves trailing zeros.
     */
    private byte[] getStatusInfoCmd() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;     /* 取年份的后两位 */
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        byte[] cmd = new byte[12];
        cmd[0] = (byte)0xe8;
        cmd[1] = 0x01;
        cmd[2] = (byte)year;
        cmd[3] = (byte)month;
        cmd[4] = (byte)day;
        cmd[5] = (byte)hour;
        cmd[6] = (byte)minute;
        cmd[7] = (byte)second;
        byte[] customData = custom_id.getBytes();
        System.arraycopy(customData, 0, cmd, 8, customData.length);
        String log ="";
        for (int i = 0; i<cmd.length; i++) {
            log += cmd[i] + "\t";
        }
        MLog.i(TAG, "getStatusInfoCmd: 状态命令" + log);
        return cmd;
    }

    private void printLog(String title, byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sBuilder.append(String.format("02%x", bytes[i])).append(" , ");
        }
        // The logged text is the title followed by printHexString(bytes).
        MLog.i(TAG, title + printHexString(bytes));
    }

    /**
     * byte数组转换成以逗号分隔的16进制字符串
     */
    public String printHexString(byte[] bytes) {

        String hex = "";
        for (int i = 0; i < bytes.length; i++) {

            String h = Integer.toHexString(bytes[i] & 0xFF);

            // Single digits are zero-padded, so 0x01 becomes 01. Each byte is preceded by a comma,
            // so {0xE8, 0x01} gives ",e8,01".
            if (h.length() == 1) {

                h = "0" + h;

            }

            hex += "," + h;

        }
        return hex;
    }

}
