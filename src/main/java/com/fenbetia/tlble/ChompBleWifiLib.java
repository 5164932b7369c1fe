/*
 * Provisions Wi-Fi credentials onto a BLE device through one shared singleton. It scans for
 * matching advertised names, connects, raises the MTU and sorts the device into a family by its
 * GATT service UUIDs, then runs one of two protocols. For the ChompBLECHIPVENDOR_JIELI family it
 * enables notifications on UUID_NOT, writes 20-byte zero-sum frames to UUID_WRITE and reacts to
 * resend, status and Wi-Fi list notifications in zcnotify. For the ChompBLECHIPVENDOR_REALTEK
 * family it polls reads every 200 ms, runs a 2.4 GHz survey and then a 5 GHz survey, and sends a
 * 104-byte AP profile through writeData; a numeric state kept in DataBleUtils gates the write
 * retries. init must run before anything else, and callbacks and credentials should be set before
 * scanning or sending. Every timer, retry and posted write runs on one Handler, and these steps
 * share fields such as count, sendData, mData and mWifilist.
 */
package com.fenbetia.tlble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import bolts.Task;

import com.fenbetia.blewifilib.BTBle;
import com.fenbetia.blewifilib.BTConfig;
import com.fenbetia.blewifilib.Ble;
import com.fenbetia.blewifilib.BleCheckEnum;
import com.fenbetia.blewifilib.BleLogUtils;
import com.fenbetia.blewifilib.ConnectEnum;
import com.fenbetia.blewifilib.DataBleUtils;
import com.fenbetia.blewifilib.NSEnum;
import com.fenbetia.blewifilib.ScanObj;
import com.fenbetia.blewifilib.callback.BleCheckWifiResult;
import com.fenbetia.blewifilib.callback.IConnectResult;
import com.fenbetia.blewifilib.callback.IDataParse;
import com.fenbetia.blewifilib.callback.MyBleConfigResult;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.rtk.libbtconfigutil.APClass;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ChompBleWifiLib implements IDataParse, MyBleConfigResult {
    /**
     * Holds the most recent AP profile built by showHomeAP2List or showHomeAP_Dialog; being
     * static, it is shared by the whole process.
     */
    public static byte[] mRemoteAPBuf;
    /**
     * Set to 1 just before notifications are first requested; onNotifyFailure retries once while
     * it is 1 and raises it to 2, so a second failure is reported instead of retried.
     */
    private int ZcnotifyCount;/**The number of times the monitoring is turned on*/
    /**
     * Guards Success, noSearch2SSID and fail so that only the first of them per connection
     * disconnects and reports; ClickConnect clears it for the next attempt.
     */
    private boolean isShow;
    /**
     * Shared by the writeData retry logic. It is reset to 0 on connect, on every successful write,
     * in startBleConfig and when the band reply is unsupported, and reaching mMaxOnceCount ends
     * the session.
     */
    public int count;/**Number of failed write attempts*/
    /**
     * True once the negotiated MTU is at least 104; false after ClickConnect, an MTU failure or a
     * too-small MTU.
     */
    public volatile boolean isSuccess;
    byte[] currentSend;
    private static ChompBleWifiLib ourInstance;/**Singleton mode*/
    private Application mApplication;
    private BleCheckWifiResult mBleCheckWifiResult;
    private String mCurrent_bssid;/**mac physical address*/
    /**
     * Optional fifth field, sent as type 5 only when it is not empty.
     */
    private String mCustom;
    /**
     * Latest payload given to writeData; writeFail re-sends exactly this value, so a newer
     * writeData call replaces whatever a pending retry will send.
     */
    private volatile byte[] mData;
    private DataBleUtils mDataBleUtils;
    /**
     * True from ClickConnect until the next startScan; mTimeOutRunScan restarts scanning only
     * while it is false.
     */
    private boolean mIsConnect;

    /**
     * Byte total and packet buffers of a Wi-Fi entry split over several notifications;
     * parseWifiList resets them when packet index 1 arrives.
     */
    int mTempLength;
    private ArrayList<byte[]> mTemplist;
    /**
     * 0 is idle, 1 means 2.4 GHz survey replies are expected and 2 means 5 GHz ones, and startRead
     * parses each reply with the parser for that band only.
     */
    private int sendData = 0; /** 2.4 or 5 G data is sent*/
    /**
     * Entries added per band; while a count is above zero, startRead ignores further survey
     * replies for that band.
     */
    private int size2G = 0;
    private int size5G = 0;
    private WifiResultBack wifiResultBack = null;
    /**
     * Seconds, used both by timeoutRun and by mTimeOutRunScan; setTimeout keeps it within 1..500.
     */
    private long mTimeout = 90;
    private IConnectResult mIConfigError = null;
    private ChompBleWifiLib.onWifilist mOnWifilist = null;
    private ChompBleWifiLib.onScanning mOnScanning = null;
    /**
     * Protocol service; a GATT service whose UUID text contains it marks the device as
     * ChompBLECHIPVENDOR_JIELI.
     */
    private String UUID_SERVICE = "0000ffff-0000-1000-8000-00805f9b34fb";
    private String UUID_NOT = "0000ff02-0000-1000-8000-00805f9b34fb";
    /**
     * Write characteristic; a GATT service whose UUID text contains it marks the device as
     * ChompBLECHIPVENDOR_REALTEK.
     */
    private String UUID_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * Name filters from setBleName; when null, the three mScanName values are used instead.
     */
    private String[] DEVICENAME = null;
    /**
     * Name of the device chosen in ClickConnect, matched in onMtuChanged before notifications are
     * enabled.
     */
    private String ConnectDEVICENAME = null;
    private String mScanName1;/**Default: JL_WL*/
    private String mScanName2, mScanName3;/**Default: LittleBean and Ameba*/
    private String mScanData;
    public BleDevice mBleDevice = null;
    private Handler mHandler = null;
    /**
     * Posted by startScan for mTimeout seconds and reports TIMEOUT; onNotifySuccess,
     * sendWifiConfig, sendWifiConfig8711, removeTimeOut and releaseALLBLE cancel it.
     */
    private Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            if (wifiResultBack != null) {
                BleLogUtils.d("chomp", "WifiResult.TIMEOUT");
                wifiResultBack.result(WifiResult.TIMEOUT);
            }
        }
    };
    /**
     * Instance fields initialise in declaration order, so UUID_SERVICE already holds its value
     * when this array is built.
     */
    private UUID[] serviceUuids = new UUID[]{formUUID(UUID_SERVICE)};
    /**
     * Overwritten by every device-type lookup, so it holds the services of whichever GATT was
     * checked last.
     */
    private List<BluetoothGattService> serviceList = null;
    String connectName = null;
    /**
     * One step of the read polling loop; startRead reposts it 200 ms after each read, so reading
     * continues until a read finds the device disconnected or the handler is cleared.
     */
    private Runnable mRun = new Runnable() {
        @Override
        public void run() {
            startRead(mBleDevice);
        }
    };
    /**
     * The bytes sum to 0xb0 + 0x01 + 0x4f = 176 + 1 + 79 = 256, which is 0 mod 256, the same
     * zero-sum rule sendBleData uses; it is written back on every 0xb0 status notification.
     */
    byte[] bytesEnd = new byte[]{(byte) 0xb0, 0x01, 0x00, 0x00, 0x4f};/**Connect end*/
    public String wifiName = "";
    public String wifiPasswd = "";
    public String MAC = "";
    public String mUserid = "";
    private ScanObj mScanObj = null;
    /**
     * One list shared by the notification path (parseWifiList) and the read survey path; the same
     * instance is passed to onWifilist each time, so receivers see later changes made to it.
     */
    private ArrayList<ScanObj> mWifilist = new ArrayList<ScanObj>();
    private String mSSid = "";/**The WiFi you want to configure*/
    /**
     * The phone's current SSID without quotes, set by getSSid and compared by isCurrentWifi.
     */
    public String mCurrentSSid = "";
    /**
     * Failed writeData attempts allowed per session before it is torn down; 8 by default.
     */
    private int mMaxOnceCount;
    /**
     * When false, is5G skips all band checks and returns WIFIAPOPEN.
     */
    private boolean mCheck5G;
    /**
     * When true, matching scan results connect on their own, connect and write failures restart
     * the whole configuration after 1 s, and showHomeAP_Dialog sends a profile.
     */
    private boolean mAuto;

    /**
     * While true, connect and write failures are reported to mIConfigError instead of being
     * retried.
     */
    private boolean mIsTimeOut = false;
    /**
     * Posted by setTimeOutDelay. If no connection is in progress it cancels the scan and starts a
     * new one, which also rearms timeoutRun and clears the list.
     */
    protected Runnable mTimeOutRunScan = new Runnable() {
        @Override
        public void run() {
            BleLogUtils.w("Scan timeout=" + mIsConnect);
            if (!mIsConnect) {//Not connected in progress, start a new scan
                BleManager.getInstance().cancelScan();
                startScan();
            }
        }
    };

    /**
     * Only the default scan names and tuning values are set here; the library handles and the
     * Handler wait for init.
     */
    private ChompBleWifiLib() {
        mScanName1 = "JL_WL";/**Default: JL_WL*/
        mScanName2 = "LittleBean";
        mScanName3 = "Ameba";
        mScanData = "416d656261";

        mMaxOnceCount = 8;
        mCheck5G = true;
        mAuto = true;
    }

    /**
     * Double-checked locking, so threads racing on the first call still end up sharing one
     * instance.
     */
    public static ChompBleWifiLib getInstanceSDK() {
        if (null == ourInstance) {
            synchronized (ChompBleWifiLib.class) {
                if (null == ourInstance) {
                    ourInstance = new ChompBleWifiLib();
                }
            }
        }
        return ourInstance;
    }

    /**
     *  Initialise the SDK with the application context
     */
    public void init(Application application) {
        // Kept for the system services and permission checks used by getSSid, is5G,
        // showHomeAP_Dialog and enableBluetooth.
        mApplication = application;
        BleManager.getInstance().init(application);

        // Configures one reconnect attempt 5000 ms apart, writes split into 20-byte chunks, a 20 s
        // connect timeout and a 5 s operation timeout.
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        // DataBleUtils receives this object as its IDataParse, and setBleConfigResult routes its
        // outcomes to Success, noSearch2SSID and fail.
        mDataBleUtils = new DataBleUtils(this);/**Data processing */

        mDataBleUtils.setBleConfigResult(this);

        // Bound to the Looper of the thread that calls init. Every timer, retry and posted write
        // runs there, so the Thread.sleep calls inside posted work block that thread.
        mHandler = new Handler();
        Log.e("wzg", "sdk v1.6");
    }

    /**
     * scan name
     * @param name
     */
    public void setBleName(String... name) {
        // Null restores the built-in names. Calling with no arguments passes an empty array, so
        // the match loop finds nothing and every scanned device is rejected.
        DEVICENAME = name;
        if (name != null)
            for (String mBLEName : name) {
                BleLogUtils.d("chomp", "setBleName=" + mBLEName);
            }
    }

    private void setTimeOutDelay() {
        // Cancels both timers before rearming, so only one scan timeout is pending at a time.
        removeTimeOut();
        mHandler.postDelayed(mTimeOutRunScan, mTimeout * 1000);
    }

    /**
     * uuid
     *
     * @param uuid
     * @return
     */
    private UUID formUUID(String uuid) {

        // Null passes through as null; malformed text makes UUID.fromString throw
        // IllegalArgumentException.
        return uuid == null ? null : UUID.fromString(uuid);
    }

    /**
     * Start scanning
     */
    public void startScan() {
        BleLogUtils.e("==Start scanning==");
        // Resets the per-session flags, counters and list, and restarts the overall timeout so
        // each scan gets a fresh mTimeout window.
        mIsConnect = false;
        size2G = 0;
        size5G = 0;
        mWifilist.clear();
        mHandler.removeCallbacks(timeoutRun);
        mHandler.postDelayed(timeoutRun, mTimeout * 1000);
        // A scan timeout of 0 keeps scanning until cancelScan is called by ClickConnect,
        // onConnectSuccess, mTimeOutRunScan or stopBle.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)              // 0 does not time out
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);

        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                BleLogUtils.d("wzg", "=蓝牙=" + success);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Devices that advertise no name give a null name and are skipped.
                String mBLEName = result.getName();
                if (result != null && mBLEName != null) {
                    boolean isChomp = false;/**isApplication*/
                    // With custom names, a substring match on any entry accepts the device;
                    // otherwise a default name must appear, so for example "JL_WL_01" matches
                    // mScanName1.
                    if (DEVICENAME != null) {
                        for (String bleName : DEVICENAME) {
                            BleLogUtils.e("chomp", "mBLEName=" + mBLEName + ",bleName=" + bleName);
                            if (mBLEName.contains(bleName)) {
                                isChomp = true;
                                BleLogUtils.e("chomp", "isChomp = true");
                                break;
                            }
                        }
                    } else {
                        BleLogUtils.e("chomp", "mBLEName=" + mBLEName);
                        if (mBLEName.contains(mScanName1) || mBLEName.contains(mScanName2) || mBLEName.contains(mScanName3)) {
                            isChomp = true;
                            BleLogUtils.e("chomp", "isChomp = true");
                        }
                    }

                    BleLogUtils.d("wzg", "Scanned Bluetooth name=" + mBLEName);
                    if (isChomp) {
                        if (mOnScanning != null) {
                            mOnScanning.onScanning(result);
                        }
                        // Auto-connect is narrower than matching. With custom names, only
                        // DEVICENAME[0], mScanName1 or mScanName2 as a substring connects, so with
                        // {"A","B"} a device named "B-1" reaches onScanning but is not connected.
                        if (mAuto) {
                            if (DEVICENAME == null) {
                                ClickConnect(result);
                            } else {
                                if (DEVICENAME.length > 0) {
                                    if (mBLEName.contains(DEVICENAME[0])) {
                                        ClickConnect(result);
                                    } else if (mBLEName.contains(mScanName1) || mBLEName.contains(mScanName2)) {
                                        ClickConnect(result);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d("wzg", "Connection denied, not Bluetooth authorized=" + mBLEName);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                BleLogUtils.d("wzg", "onScanFinished==");
            }
        });
    }

    /**
     * Connect to device
     *
     * @param bleDevice
     */
    private void connect(BleDevice bleDevice) {
        // Every callback below finds the device family from the GATT services and reports through
        // mIConfigError when one is set.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                BleLogUtils.d("wzg", "Start connection bleDevice");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                BleLogUtils.d("wzg", "exception=" + exception.toString());
                // The loop keeps the type of the last service whose UUID text contains
                // UUID_SERVICE or UUID_WRITE; services [0000ffff-…, another] give
                // ChompBLECHIPVENDOR_JIELI. The same lookup repeats in the other callbacks.
                NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                if (bleDevice != null) {
                    BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                    if (gatt != null) {
                        serviceList = gatt.getServices();

                        for (int i = 0; i < serviceList.size(); i++) {
                            String uuid = serviceList.get(i).getUuid().toString();
                            if (uuid.contains(UUID_SERVICE)) {
                                deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                            } else if (uuid.contains(UUID_WRITE)) {
                                deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                            }
                        }
                    }
                }
                // Disconnects mBleDevice, which still refers to the last successfully connected
                // device or is null, not the device that just failed, then releases the Ble state.
                BleManager.getInstance().disconnect(mBleDevice);
                Ble.getInstance().release();
                // In auto mode the whole configuration restarts 1 s later through
                // mStartBleConfigRun instead of reporting CONNECT_FAIL.
                if (mAuto && !mIsTimeOut) {
                    mHandler.postDelayed(mStartBleConfigRun, 1000);
                } else {
                    if (mIConfigError != null)
                        mIConfigError.onConnectResult(ConnectEnum.CONNECT_FAIL, deviceType);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, final BluetoothGatt gatt, int status) {
                // High priority asks Android for a short connection interval, which suits the many
                // small writes that follow.
                BleManager.getInstance().requestConnectionPriority(bleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                // Drops the networks of any earlier device so the list only holds what this
                // connection reports.
                size2G = 0;
                size5G = 0;
                mWifilist.clear();
                mBleDevice = bleDevice;
                BleManager.getInstance().cancelScan();
                connectName = bleDevice.getName();
                BleLogUtils.d("wzg", "Connection successful:" + connectName);
                /**1. Connected */
                NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                if (mIConfigError != null) {
                    BluetoothGatt gattV = BleManager.getInstance().getBluetoothGatt(bleDevice);
                    if (gattV != null) {
                        serviceList = gattV.getServices();

                        for (int i = 0; i < serviceList.size(); i++) {
                            String uuid = serviceList.get(i).getUuid().toString();
                            if (uuid.contains(UUID_SERVICE)) {
                                deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                            } else if (uuid.contains(UUID_WRITE)) {
                                deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                            }
                        }
                    }
                    mIConfigError.onConnectResult(ConnectEnum.CONNECT_SUCCESS, deviceType);
                }
                // Gives the new connection a fresh write-failure budget and clears the
                // DataBleUtils state before any data flows.
                count = 0;
                mDataBleUtils.clear();
                // Asks for an MTU of 185; the protocol continues only from the MTU callbacks.
                BleManager.getInstance().setMtu(mBleDevice, 185, new BleMtuChangedCallback() {
                    @Override
                    public void onSetMTUFailure(BleException exception) {
                        NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                        if (mBleDevice != null) {
                            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
                            if (gatt != null) {
                                serviceList = gatt.getServices();
                                for (int i = 0; i < serviceList.size(); i++) {
                                    String uuid = serviceList.get(i).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                        }
                        isSuccess = false;
                        /**Clear all tasks on the Handle */
                        mHandler.removeCallbacksAndMessages(null);
                        BleManager.getInstance().disconnect(mBleDevice);
                        BleLogUtils.d("chomp", "onSetMTUFailure deviceType=" + deviceType);
                        if (mIConfigError != null)
                            mIConfigError.onConnectResult(ConnectEnum.SUPPORT_ERROR, deviceType);
                    }

                    @Override
                    public void onMtuChanged(int mtu) {
                        NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                        if (mBleDevice != null) {
                            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
                            if (gatt != null) {
                                serviceList = gatt.getServices();
                                for (int i = 0; i < serviceList.size(); i++) {
                                    String uuid = serviceList.get(i).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                        }

                        // A device that grants, for example, 23 is refused with SUPPORT_ERROR and
                        // disconnected, while 185 proceeds.
                        if (mtu < 104) {
                            isSuccess = false;
                            BleManager.getInstance().disconnect(mBleDevice);/**2. Disconnect*/
                            if (mIConfigError != null) {
                                mIConfigError.onConnectResult(ConnectEnum.SUPPORT_ERROR, deviceType);
                            }
                        } else {/**The connection is enabled. The listener is ready to be enabled. The data is sent after the listener is enabled */
                            isSuccess = true;
                            try {
                                // Waits 500 ms on the callback thread before the first notify
                                // request or write.
                                Thread.sleep(500);
                                ZcnotifyCount = 1;
                                BleLogUtils.d("chomp", "deviceType=" + deviceType);
                                // ChompBLECHIPVENDOR_UNKNOWN matches neither case, so a device
                                // exposing neither UUID stays connected with no protocol started.
                                switch (deviceType) {
                                    case ChompBLECHIPVENDOR_JIELI:
                                        BleLogUtils.d("chomp", "ConnectDEVICENAME=" + ConnectDEVICENAME + "connectName=" + connectName);
                                        // Notifications are enabled only when the connected name
                                        // contains the name stored by ClickConnect; without one,
                                        // mScanName1 or mScanName2 decides, and any other name
                                        // leaves notifications off.
                                        if (!TextUtils.isEmpty(ConnectDEVICENAME)) {
                                            if (connectName.contains(ConnectDEVICENAME)) {
                                                zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                                            }
                                        } else {
                                            BleLogUtils.d("chomp", "mBleDevice.getName()=" + connectName);
                                            if (connectName.contains(mScanName1)) {
                                                zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                                            } else if (connectName.contains(mScanName2)) {
                                                zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                                            }
                                        }
                                        break;
                                    case ChompBLECHIPVENDOR_REALTEK:
                                        // This family works by read polling rather than
                                        // notifications: it queries the WLAN band, starts the read
                                        // loop and reports readiness at once.
                                        BleLogUtils.e("Settings mtu:" + mtu + connectName);
                                        writeData(mDataBleUtils.queryWlanBand());
                                        startRead(mBleDevice);
                                        if (mIConfigError != null) {
                                            mIConfigError.onConnectResult(ConnectEnum.CONNECT_NOTIY_SUCCESS, deviceType);
                                        }
                                        break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice device, BluetoothGatt gatt, int status) {
                if (mIConfigError != null) {
                    // Uses the GATT passed to the callback directly rather than looking it up.
                    serviceList = gatt.getServices();
                    NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                    for (int i = 0; i < serviceList.size(); i++) {
                        String uuid = serviceList.get(i).getUuid().toString();
                        if (uuid.contains(UUID_SERVICE)) {
                            deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                        } else if (uuid.contains(UUID_WRITE)) {
                            deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                        }
                    }
                    mIConfigError.onConnectResult(ConnectEnum.DISCONNECTED, deviceType);
                }
                // After an unexpected disconnect, the pending timers are cancelled so neither
                // TIMEOUT nor a rescan fires afterwards.
                if (!isActiveDisConnected) {
                    BleLogUtils.e("isActiveDisConnected=" + isActiveDisConnected);
                    removeTimeOut();
                }
            }
        });
    }

    /* Receive data*/
    private void startRead(BleDevice bleDevice) {
        // Each success or failure schedules the next read through mRun, so this call starts a loop
        // rather than a single read.
        Ble.getInstance().startRead(bleDevice, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                boolean connected = BleManager.getInstance().isConnected(mBleDevice);
                BleLogUtils.d("wzg", "connected=" + connected + "mDataBleUtils.getCurrent_state()" + mDataBleUtils.getCurrent_state());
                // Returning without reposting ends the polling loop once the device is gone.
                if (!connected) return;
                // Copies the reply into the shared static BTBle.mReceiveBuf, which the BTConfigLib
                // parse calls below read.
                BTBle.mReceiveBuf = new byte[data.length];
                System.arraycopy(data, 0, BTBle.mReceiveBuf, 0, data.length);

                // An empty read is retried after 200 ms without being parsed.
                if (BTBle.mReceiveBuf == null || BTBle.mReceiveBuf.length == 0) {
                    BleLogUtils.e("Null data");
                    mHandler.removeCallbacks(mRun);
                    mHandler.postDelayed(mRun, 200);
                    return;
                }
                if (BTBle.mReceiveBuf.length != 0) {
                    // State -1 waits for the band reply. On support 1 the state becomes 7 and
                    // queryWlanBand is sent again; that write's success sees 7 and moves the state
                    // to 0, which is what getWifiList8711 waits for. Otherwise the query is
                    // re-sent with a fresh failure count.
                    if (mDataBleUtils.getCurrent_state() == -1) { //Initial state: check whether QUERY_WLAN_Band is supported
                        mHandler.removeCallbacks(mRun);
                        int support = BTConfig.BTConfigLib.parse_wlan_band_reply(BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);

                        if (support == 1) {
                            mDataBleUtils.setCurrent_state(7);

                            Log.d("-----------", "parse_wlan_band_reply:"
                                    + (int) BTConfig.BTConfigLib.get_band_support_2G_result() + (int) BTConfig.BTConfigLib.get_band_support_5G_result());
                            writeData(mDataBleUtils.queryWlanBand());
                        } else {
                            count = 0;
                            writeData(mDataBleUtils.queryWlanBand());
                        }
                    }
                    BleLogUtils.e("Data callback:" + HexUtil.formatHexString(BTBle.mReceiveBuf));
                    mDataBleUtils.parseReceiveData(BTBle.mReceiveBuf);
                    // Zeroes the BSSID buffer before each survey parse so that a reply cannot
                    // reuse bytes from an earlier one.
                    BTConfig.Check_HomeAP_BSSID = new byte[6];
                    if (sendData == 1) {
                        /**Check whether the server is connected to the host before parsing the WiFi input*/
                        int isConAP = BTConfig.BTConfigLib.parse_AP_results_2G_reply_GATT(BTConfig.check_HomeAP, BTConfig.Check_HomeAP_BSSID, BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);
                        BleLogUtils.e(BTConfig.check_HomeAP + "=Get the type of wifi:" + isConAP + "====" + HexUtil.encodeHexStr(BTConfig.Check_HomeAP_BSSID));
                        // The list is built only from the first good 2.4 GHz reply, while size2G
                        // is still 0. RSSI is shifted by 100, so a raw 60 becomes -40, and an
                        // entry that is already present (by ScanObj.equals) is replaced, leaving
                        // size2G unchanged for it.
                        if (isConAP == 1 && size2G<=0) {
                            APClass[] aplist = BTConfig.BTConfigLib.get_AP_scan_2G_results();

                            if (aplist != null) {
                                for (int i = 0; i < aplist.length; i++) {
                                    APClass ap = aplist[i];
                                    if (!TextUtils.isEmpty(ap.getSSID().trim())) {
                                        ScanObj obj = new ScanObj(ap.getSSID().trim(), ap.getMac(), ap.getRssi() - 100, ap.getEncrpytType());
                                        if (mWifilist.contains(obj)) {/**delete*/
                                            mWifilist.remove(obj);
                                            size2G--;
                                        }
                                        size2G++;
                                        mWifilist.add(obj);
                                    }
                                }
                                BleLogUtils.e((mOnWifilist != null) + "btScanList.toString()=" + mWifilist.toString());
                                if (mOnWifilist != null) {
                                    if (mWifilist != null) {
                                        if (mWifilist.size() > 0) {
                                            BleLogUtils.w("parseWifiList", "Send wifi list" + BTConfig.BTConfigLib.get_band_support_5G_result());
                                            mOnWifilist.onWifilist(mWifilist);
                                        } else {
                                            BleLogUtils.e("parseWifiList", "Send wifi 0000");
                                        }
                                    }
                                } else {
                                    BleLogUtils.w("没有设置回调");
                                }
                            }
                            // If the device reports 5 GHz support, the 5 GHz survey is sent and
                            // later replies go to the sendData == 2 branch.
                            if (BTConfig.BTConfigLib.get_band_support_5G_result() == 1 && sendData == 1) {/**5G */
                                writeData(mDataBleUtils.doSiteSurvey_5G());
                                sendData = 2;
                            }
                        }
                    } else if (sendData == 2) {
                        int isConAP = BTConfig.BTConfigLib.parse_AP_results_5G_reply_GATT(BTConfig.check_HomeAP, BTConfig.Check_HomeAP_BSSID, BTBle.mReceiveBuf, BTBle.mReceiveBuf.length);
                        BleLogUtils.e(BTConfig.check_HomeAP + "=Get the type of wifi:" + isConAP + "====" + HexUtil.encodeHexStr(BTConfig.Check_HomeAP_BSSID));
                        // Works like the 2.4 GHz branch, but if any entry replaced an existing
                        // one, size5G is reset and the survey is sent again so the next reply
                        // rebuilds the list; the current list is still delivered now.
                        if (isConAP == 1 && size5G<=0){
                            APClass[] aplist = BTConfig.BTConfigLib.get_AP_scan_5G_results();
                            if (aplist != null) {
                                boolean isRemove = false;
                                for (int i = 0; i < aplist.length; i++) {
                                    APClass ap = aplist[i];
                                    if (!TextUtils.isEmpty(ap.getSSID().trim())) {
                                        ScanObj obj = new ScanObj(ap.getSSID().trim(), ap.getMac(), ap.getRssi() - 100, ap.getEncrpytType());
                                        if (mWifilist.contains(obj)) {/**delete*/
                                            mWifilist.remove(obj);
                                            isRemove = true;
                                        }
                                        size5G++;
                                        mWifilist.add(obj);
                                    }
                                }

                                if (isRemove == true) {/**Repeat 5 G */
                                    size5G = 0;
                                    writeData(mDataBleUtils.doSiteSurvey_5G());
                                }
                                BleLogUtils.e("btScanList.toString()= 5g:=" + mWifilist.toString());
                                if (mOnWifilist != null) {
                                    /**Only deliver a non-empty wifi collection*/
                                    if (mWifilist != null && mWifilist.size() > 0) {
                                        BleLogUtils.w("parseWifiList", "Send wifi list");
                                        mOnWifilist.onWifilist(mWifilist);
                                    }
                                }
                            }
                        }
                    }

                    // Reposts the poll for every non-empty reply, whichever branch ran.
                    mHandler.removeCallbacks(mRun);
                    mHandler.postDelayed(mRun, 200);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                // A failed read simply tries again after 200 ms while the link is up.
                boolean connected = BleManager.getInstance().isConnected(mBleDevice);
                if (!connected)
                    return;
                mHandler.removeCallbacks(mRun);
                mHandler.postDelayed(mRun, 200);
            }
        });
    }

    /**
     * Public so an app with auto-connect off can connect a device it picked from onScanning. It
     * also blocks scan restarts and resets the result guard, and a device that is already
     * connected is ignored.
     */
    public void ClickConnect(BleDevice bleDevice) {
        mIsConnect = true;
        isSuccess = false;
        isShow = false;
        boolean connected = BleManager.getInstance().isConnected(bleDevice);
        if (!connected) {
            BleManager.getInstance().cancelScan();
            ConnectDEVICENAME = bleDevice.getName();
            connect(bleDevice);
        }
    }

    /**
     * Open monitoring
     *
     * @param bleDevice
     * @param uuid_service
     * @param characteristicUuid
     */
    private void zcnotify(final BleDevice bleDevice, String uuid_service,
                          String characteristicUuid) {
        // Dispatches on the first byte of each notification: 0xa0 asks to resend a field, 0xb0
        // carries the Wi-Fi result and 0xC0 carries Wi-Fi list entries.
        BleManager.getInstance().notify(bleDevice, uuid_service, characteristicUuid, new
                BleNotifyCallback() {

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        if (data == null || data.length == 0) {
                            return;
                        }
                        String str = HexUtil.formatHexString(data, true);

                        BleLogUtils.e("okmin", "onCharacteristicChanged=" + str);
                        // A frame a0 00 nn asks to resend field nn (1 name, 2 password, 3 uid, 4
                        // MAC, 5 custom). Each resend runs 100 ms later and reads the field's
                        // current value, not the snapshot taken by inputfireData.
                        if ((data[0]) == (byte) 0xa0) { /** 1. The device asks for a field to be sent again*/
                            if (data.length > 2 && (data[1]) == (byte) 0x00) {
                                if ((data[2]) == (byte) 0x01) {/**Name*/
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("wzg", "开始重发发送数据 1");
                                            sendBleData(wifiName, 1);
                                        }
                                    }, 100);
                                } else if ((data[2]) == (byte) 0x02) {/**Password*/
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("wzg", "开始重发发送数据 2");
                                            sendBleData(wifiPasswd, 2);
                                        }
                                    }, 100);
                                } else if ((data[2]) == (byte) 0x03) {/**uid*/
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("wzg", "开始重发发送数据 3");
                                            sendBleData(mUserid, 3);
                                        }
                                    }, 100);
                                } else if ((data[2]) == (byte) 0x04) {/**mac*/
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("wzg", "开始重发发送数据 4");
                                            sendBleData(MAC, 4);
                                        }
                                    }, 100);
                                } else if ((data[2]) == (byte) 0x05) {/**Custom */
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleLogUtils.e("wzg", "开始重发发送数据 5");
                                            sendBleData(mCustom, 5);
                                        }
                                    }, 100);
                                }
                            }
                        } else if ((data[0]) == (byte) 0xb0 && data.length > 1) { /** 2. connection information*/
                            // Every status frame is first acknowledged with bytesEnd. A data[1]
                            // outside 0..3 gives no result code, but resultData still receives the
                            // raw frame.
                            write(mBleDevice, UUID_SERVICE, UUID_WRITE, bytesEnd);
                            if ((data[1]) == (byte) 0x00) { /** Connection failed */
                                BleLogUtils.e("chomp", "network failure");
                                if (wifiResultBack != null) {
                                    BleLogUtils.d("chomp", "WifiResult.FAIL");
                                    wifiResultBack.result(WifiResult.FAIL);
                                }
                            } else if ((data[1]) == (byte) 0x01) { /** Successful Connection */
                                BleLogUtils.e("chomp", "network success");
                                if (wifiResultBack != null) {
                                    BleLogUtils.d("chomp", "WifiResult.SUCCESS");
                                    wifiResultBack.result(WifiResult.SUCCESS);
                                }
                            } else if ((data[1]) == (byte) 0x02) { /**err 2*/
                                BleLogUtils.e("chomp", "err 2");
                                if (wifiResultBack != null) {
                                    BleLogUtils.e("chomp", "WifiResult.PASSWORD_ERROR");
                                    wifiResultBack.result(WifiResult.PASSWORD_ERROR); /** Password option error */
                                }
                            } else if ((data[1]) == (byte) 0x03) { /**err 3*/
                                BleLogUtils.e("chomp", "err 3");
                                if (wifiResultBack != null) {
                                    wifiResultBack.result(WifiResult.WIFI_connect_FailNoSearchwiFi); /** Wi-Fi not found */
                                }
                            }
                            if (wifiResultBack != null) {
                                wifiResultBack.resultData(data);
                            }
                        }else if((data[0]& 0xFF) == 0xC0){/**List of wifi*/
                            //Parse list of wifi
                            parseWifiList(data);
                        }
                    }

                    @Override
                    public void onNotifySuccess() {
                        BleLogUtils.d("wzg", "monitor onNotifySuccess=");
                        // Once notifications are up, the overall timeout is cancelled, so the
                        // session waits without limit for the credentials to be sent.
                        mHandler.removeCallbacks(timeoutRun);
                        if (mIConfigError != null) {
                            NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;

                            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                            if (gatt != null) {
                                serviceList = gatt.getServices();

                                for (int i = 0; i < serviceList.size(); i++) {
                                    String uuid = serviceList.get(i).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                            mIConfigError.onConnectResult(ConnectEnum.CONNECT_NOTIY_SUCCESS, deviceType);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        BleLogUtils.d("wzg", "onNotifyFailure=" + exception.toString());

                        // Sleeps 500 ms on the callback thread and then retries once, as set up by
                        // ZcnotifyCount.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (ZcnotifyCount == 1) {
                            ZcnotifyCount++;
                            zcnotify(mBleDevice, UUID_SERVICE, UUID_NOT);
                        } else {
                            if (mIConfigError != null) {
                                NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                                if (bleDevice != null) {
                                    BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                                    if (gatt != null) {
                                        serviceList = gatt.getServices();

                                        for (int i = 0; i < serviceList.size(); i++) {
                                            String uuid = serviceList.get(i).getUuid().toString();
                                            if (uuid.contains(UUID_SERVICE)) {
                                                deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                            } else if (uuid.contains(UUID_WRITE)) {
                                                deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                            }
                                        }
                                    }
                                }
                                mIConfigError.onConnectResult(ConnectEnum.CONNECT_NOTIY_FAIL, deviceType);
                            }
                        }
                    }


                });
    }

    /**
     * Drops the connection listener so the singleton no longer refers to it; later events are then
     * not reported.
     */
    public void releaseIConfigError() {
        BleLogUtils.w("releaseIConfigError");
        mIConfigError = null;
    }

    /**
     * Drops the band-check listener used by mStartBleConfigRun.
     */
    public void releaseBleCheckWifiResult() {
        BleLogUtils.w("mBleCheckWifiResult");
        mBleCheckWifiResult = null;
    }

    /**
     * Drops the Wi-Fi list listener; lists are still collected but no longer delivered.
     */
    public void releaseOnWifilist() {
        BleLogUtils.w("release");
        mOnWifilist = null;
    }

    /**
     * Disconnects the saved device, releases Ble, cancels any scan and disconnects everything.
     * Exceptions are printed and swallowed so teardown goes on, and mBleDevice keeps its
     * reference.
     */
    public void stopBle() {
        BleLogUtils.w("stopBle");
        try {
            if (mBleDevice != null) {
                BleManager.getInstance().disconnect(mBleDevice);
            }
            Ble.getInstance().release();
            BleManager.getInstance().cancelScan();//Stop scanning
            BleManager.getInstance().disconnectAllDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableBluetooth() {

        if (mApplication != null) {
            // From API 31 the BLUETOOTH_SCAN grant is checked first and, if missing, only an error
            // is logged; before init, mApplication is null and nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mApplication
                        .checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED) {

                    BleManager.getInstance().enableBluetooth();
                } else {
                    Log.e("ble","err: No permission(Manifest.permission.BLUETOOTH_SCAN)");
                }
            } else {
                BleManager.getInstance().enableBluetooth();
            }
        }
    }
    /**
     * Click to send wifi data
     */

    public void sendWifiConfig() {
        // Cancels the overall timeout so it cannot fire during the chained sends.
        mHandler.removeCallbacks(timeoutRun);
        inputfireData();
    }

    public void sendWifiConfig8711() {
        // Needs setWifi8711Coinfig to have stored mScanObj; otherwise it does nothing.
        if (mScanObj != null) {
            mHandler.removeCallbacks(timeoutRun);
            BTConfig.mHomeAP_encrypt = mScanObj.getEncrpytType();
            showHomeAP2List(mScanObj.getSSID().trim(), mScanObj.getMac());
        }
    }

    /**
     * @function Enter Wi-Fi and password to start binding
     */
    private void inputfireData() {
        BleLogUtils.d("wzg", "Start sending data");
        // Snapshots the fields now, so the chained sends use the values present at call time even
        // if the setters run again.
        final String mAPSsid_bytes = wifiName;
        final String mAPPwd = wifiPasswd;
        final String mOpenId = mUserid;
        final String mmMAC = MAC;

        // Each field is sent 100 ms after the previous one has finished, in the order name,
        // password, uid, MAC, then custom. sendBleData also sleeps 100 ms per packet on the
        // handler thread, so a long field delays the rest.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleLogUtils.d("wzg", "Start sending data 1");
                sendBleData(mAPSsid_bytes, 1);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleLogUtils.d("wzg", "Start sending data 2");
                        sendBleData(mAPPwd, 2);

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                BleLogUtils.d("wzg", "Start sending data 3");
                                sendBleData(mOpenId, 3);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BleLogUtils.d("wzg", "Start sending data 4");
                                        sendBleData(mmMAC, 4);
                                        if (!TextUtils.isEmpty(mCustom)) {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendBleData(mCustom, 5);
                                                }
                                            }, 100);
                                        }
                                    }
                                }, 100);
                            }
                        }, 100);
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * @function Send a field split into 14-byte packets
     * @param bleData
     */
    private void sendBleData(String bleData, int type) {
        // Frame layout: byte 0 is 0xa0, byte 1 the field type, bytes 2 and 3 the packet total and
        // 1-based index, byte 4 the payload size, bytes 5..18 the payload and byte 19 the
        // checksum.
        double packageCount;//Index of the last packet
        int mPackageCurrentNumber = 0;//Current number of bags
        int senderLength = 14;//Payload bytes per packet

        int length = bleData.getBytes().length;
        byte[] send;
        byte[] sendTemp;
        byte[] bytes = bleData.getBytes();
        // packageCount is the index of the last packet. For 30 bytes, 30/14 is 2 in integer
        // division and 30 is not a multiple of 14, so it is 2 and three packets go out at offsets
        // 0, 14 and 28, the last carrying 2 bytes. For 28 bytes it is 2 - 1 = 1, giving two full
        // packets, and 14 bytes or fewer give 0.
        if (length > senderLength) {
            boolean isTil = length % senderLength == 0;
            if (isTil) {
                packageCount = Math.ceil(length / senderLength) - 1;
            } else {
                packageCount = Math.ceil(length / senderLength);
            }
        } else {
            packageCount = 0;
        }

        // The loop always runs at least once, so an empty string still sends one frame whose
        // payload is all zeros.
        while (mPackageCurrentNumber == 0 || mPackageCurrentNumber <= packageCount) {
            send = new byte[senderLength];
            sendTemp = new byte[senderLength];
            BleLogUtils.e("wzg", mPackageCurrentNumber + "${PackageNumber}" + length + "=发送的数据" + packageCount);
            // The last packet copies only the remainder, and the rest of its payload stays zero.
            if (mPackageCurrentNumber == packageCount) {
                System.arraycopy(bytes, senderLength * mPackageCurrentNumber, sendTemp, 0, length - senderLength * mPackageCurrentNumber);
            } else {
                System.arraycopy(bytes, senderLength * mPackageCurrentNumber, sendTemp, 0, senderLength);
            }

            System.arraycopy(sendTemp, 0, send, 0, senderLength);

            byte[] current = new byte[20];
            current[0] = (byte) 0xa0;
            current[1] = (byte) type;
            mPackageCurrentNumber++;

            // Multi-packet frames carry the total and the 1-based index, so 30 bytes give byte 2 =
            // 3 and byte 3 = 1, 2, 3; a single packet carries zeros in both.
            if (packageCount > 0) {
                current[2] = (byte) (packageCount + 1);
                current[3] = (byte) (mPackageCurrentNumber);
            } else {
                current[2] = 0;
                current[3] = 0;
            }

            // Byte 4 is always 14, even for a shorter last packet, so the receiver gets zero
            // padding inside that length.
            current[4] = (byte) senderLength;
            System.arraycopy(send, 0, current, 5, senderLength);

            // The last byte makes all 20 bytes sum to 0 mod 256. If the first 19 sum to 300, the
            // checksum is (byte) -300 = 212, and 300 + 212 = 512, which is 0 mod 256.
            int sum = 0;
            for (int i = 0; i < current.length - 1; i++) {
                sum += current[i];
            }
            current[current.length - 1] = (byte) (0 - sum);
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, current);
            BleLogUtils.d("wzg", "Send data:" + HexUtil.formatHexString(current, true));
            // Spaces packets 100 ms apart on the calling thread.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes to the GATT directly for the notification family. A failure is reported as
     * WRITE_ERROR with no retry, unlike writeData.
     */
    private void write(final BleDevice bleDevice, String uuid_service, final String writeUuid, final byte[] data) {
        currentSend = data;

        BleManager.getInstance().write(bleDevice, uuid_service, writeUuid, data, new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                BleLogUtils.d("wzg", "eigenvalue:" + writeUuid + "Send data justWrite=" + HexUtil.formatHexString(justWrite, true));
            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLogUtils.d("wzg", "Send data BleException =" + exception.toString());
                if (mIConfigError != null) {
                    NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                    if (bleDevice != null) {
                        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                        if (gatt != null) {
                            serviceList = gatt.getServices();
                            for (int i = 0; i < serviceList.size(); i++) {
                                String uuid = serviceList.get(i).getUuid().toString();
                                if (uuid.contains(UUID_SERVICE)) {
                                    deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                } else if (uuid.contains(UUID_WRITE)) {
                                    deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                }
                            }
                        }
                    }
                    mIConfigError.onConnectResult(ConnectEnum.WRITE_ERROR, deviceType);
                }
            }
        });
    }

    /**
     * @param type 1/2/3 corresponding Wifi name/password/uid
     *             The first byte 0 is the command
     *             Byte 1 Send command flag 01 (Wifi name) 02 (Wifi password) 03 (Uderid)
     *             The second byte is 0,
     *             The third byte is 0
     *             The fourth bit is the length of byte data
     */
    private byte[] setSendData(int type, byte[] wifiName) {
        // Builds one frame with the real data length in byte 4. Data must be at most 14 bytes,
        // because byte 19 is then overwritten by the checksum and more than 15 bytes overruns the
        // array; a type outside 1..3 leaves byte 1 at zero.
        byte[] wifibleData = new byte[20];

        wifibleData[0] = (byte) 0xa0;
        if (type == 1) {
            wifibleData[1] = (byte) 0x01;
        } else if (type == 2) {
            wifibleData[1] = (byte) 0x02;
        } else if (type == 3) {
            wifibleData[1] = (byte) 0x03;
        }

        wifibleData[2] = (byte) 0x00;
        wifibleData[3] = (byte) 0x00;
        wifibleData[4] = (byte) wifiName.length;

        System.arraycopy(wifiName, 0, wifibleData, 5, wifiName.length);
        int sum = 0;
        for (int i = 0; i < wifibleData.length - 1; i++) {
            sum += wifibleData[i];
        }
        wifibleData[wifibleData.length - 1] = (byte) (0 - sum);

        return wifibleData;
    }

    /**
     * Return to exit data
     * array[0]=0xa0 array[1]=0x03 array[2]=0x00 array[3]=0x01 array[4]=01
     */
    private void getCheckSun() {

        byte[] wifiName = new byte[]{0x01};
        byte[] wifibleData = new byte[20];

        wifibleData[0] = (byte) 0xa0;
        wifibleData[1] = (byte) 0x03;
        wifibleData[2] = (byte) 0x00;
        wifibleData[3] = (byte) 0x01;
        wifibleData[4] = (byte) wifiName.length;

        int sum = 0;
        for (int i = 0; i < wifibleData.length - 1; i++) {
            sum += wifibleData[i];
        }
        wifibleData[wifibleData.length - 1] = (byte) (0 - sum);

    }

    private String moreExp(String wifiPasswd) {
        // Backslashes are doubled first and quotes escaped second, so the backslash added before
        // each quote is not doubled again; p\q"r becomes p\\q\"r.
        return wifiPasswd.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
    }

    /**
     * RTK setting data: wifi name, and the password with the uid appended
     */
    public void setWifi8711Coinfig(ScanObj bean, String wifiPasswd, String serial) {
        // Keeps the chosen ScanObj for sendWifiConfig8711. The stored password is the escaped
        // password plus "uid" plus the serial, so "ab" with an empty serial becomes "abuid0".
        mScanObj = bean;
        this.wifiName = bean.getSSID().trim();
        mSSid = wifiName;
        this.wifiPasswd = moreExp(wifiPasswd);

        if (TextUtils.isEmpty(serial)) {
            mUserid = "0";
        } else {
            this.mUserid = serial;
        }
        this.wifiPasswd = this.wifiPasswd + "uid" + mUserid;
        BleLogUtils.w("=uid=" + serial);
        BleLogUtils.w(wifiName + "=ssid=***=password=");
    }

    public void setWifi79Coinfig(ScanObj bean, String wifiPasswd, String mUserId, String custom) {
        // Unlike the 8711 setter, the SSID is not trimmed. An empty MAC or user id becomes "0",
        // and a null or empty custom field is simply not sent.
        this.wifiName = bean.getSSID();
        mSSid = wifiName;
        this.wifiPasswd = moreExp(wifiPasswd);

        if (TextUtils.isEmpty(bean.getMac())) {
            MAC = "0";
        } else {
            MAC = bean.getMac();
        }

        if (TextUtils.isEmpty(mUserId)) {
            mUserid = "0";
        } else {
            mUserid = mUserId;
        }

        mCustom = custom;
        BleLogUtils.w(wifiName + "=ssid=***=password=" + mUserId + "=uid=" + MAC + "=mMAC=" + mCustom + "=custom=");
        BleLogUtils.w("=moreExp=***=password=");

    }

    public void setWifiResultBack(WifiResultBack wifiResultBack) {
        this.wifiResultBack = wifiResultBack;
    }

    public void setTimeout(long mTimeout) {
        // Values outside 1..500 fall back to 90, so 0 and 600 both become 90 while 120 is kept.
        if (mTimeout > 0 && mTimeout <= 500) {//<=500s
            this.mTimeout = mTimeout;
        } else {
            this.mTimeout = 90;
        }
    }

    /**
     * Set the return parameters
     * <p>
     */
    public void setIConnectResult(IConnectResult mIConfigError) {
        this.mIConfigError = mIConfigError;
    }

    /**
     * Get the Wi-Fi list
     */
    public void getWifiList() {
        // Only sends when connected. The command c0 01 00 00 3f sums to 192 + 1 + 63 = 256, which
        // is 0 mod 256, and the entries come back through zcnotify as 0xC0 frames.
        if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
            mWifilist.clear();
            size2G = 0;
            size5G = 0;
            write(mBleDevice, UUID_SERVICE, UUID_WRITE, new byte[]{(byte) 0xc0, 0x01, 0x00, 0x00, 0x3f});/**Gets the list of Wifis*/
        }
    }

    public void getWifiList8711() {/** List of access points seen by an RTK device*/
        // State -1 means the band reply has not yet been accepted, so the call is re-posted every
        // 500 ms until startRead moves the state on.
        if (mDataBleUtils.getCurrent_state()==-1){
            mHandler.postDelayed(()->getWifiList8711(), 500);
        }else {
            if (mBleDevice != null && BleManager.getInstance().isConnected(mBleDevice)) {
                // State 0 is set before the 2.4 GHz survey is written, and a successful write
                // moves it to 1, which the retry logic checks.
                mDataBleUtils.setCurrent_state(0);
                mWifilist.clear();
                size2G = 0;
                size5G = 0;
                sendData = 1;
                /**Start the 2.4G site survey*/
                writeData(mDataBleUtils.doSiteSurvey_2G());
            }
        }
    }

    public boolean isBLEConnected() {
        if (mBleDevice != null) {
            return BleManager.getInstance().isConnected(mBleDevice);
        }
        return false;
    }

    private void parseWifiList(byte[] data) {
        // Frame layout: byte 1 is the list size, byte 2 the current entry, byte 3 the packet
        // total, byte 4 the packet index, byte 5 the payload length, bytes 6.. the payload and
        // byte 19 a checksum whose sum is computed for the log.
        if (data == null || data.length < 20) {
            BleLogUtils.e("parseWifiList", "invalid packet length");
            return;
        }
        BleLogUtils.w("parseWifiList", "list size=" + data[1]);/**total number*/
        BleLogUtils.w("parseWifiList", "current count =" + data[2]);/**Current entry*/
        BleLogUtils.w("parseWifiList", "packageSum =" + data[3]);/**Number of packets */
        BleLogUtils.w("parseWifiList", "packagecount =" + data[4]);/**index */
        BleLogUtils.w("parseWifiList", "dataLength =" + data[5]);/**Data length */

        byte checksum = data[19];
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += data[i];
        }
        BleLogUtils.w("parseWifiList", (sum & 0xff) + "=checksum =" + checksum);/**check*/

        byte listSize = data[1];
        int currentCount = data[2];
        int packageSum = data[3];
        int packagecount = data[4];
        int dataLength = data[5];

        int header = 6;
        // The payload must fit inside the received frame after the 6-byte header, at most 14 bytes
        // in a 20-byte frame.
        if (dataLength < 0 || dataLength > data.length - header) {
            BleLogUtils.e("parseWifiList", "invalid data length");
            return;
        }
        // A packet total of 0 means the whole entry fits in this one packet.
        if (packageSum == 0) {
            byte[] bytes = new byte[dataLength];
            System.arraycopy(data, header, bytes, 0, dataLength);
            String wifi = new String(bytes);
            BleLogUtils.w("parseWifiList", "=wifi=all=" + wifi);
            String[] msg = getWifiInfo(wifi);
            if (msg != null) {
                try {
                    ScanObj obj = new ScanObj(msg[0], msg[1], Integer.parseInt(msg[2].trim()), (byte) 0);
                    mWifilist.add(obj);
                } catch (NumberFormatException e) {
                    BleLogUtils.e("parseWifiList", "invalid rssi");
                }
            }
        } else {
            // Packet index 1 starts a new buffer; a later packet that arrives with no buffer
            // started is dropped.
            if (packagecount == 1) {
                mTemplist = new ArrayList<>();
                mTempLength = 0;
            } else if (mTemplist == null) {
                BleLogUtils.e("parseWifiList", "missing first packet");
                return;
            }
            mTempLength += dataLength;
            byte[] bytes = new byte[dataLength];
            System.arraycopy(data, header, bytes, 0, dataLength);
            mTemplist.add(bytes);
            BleLogUtils.w("parseWifiList", packagecount + "=wifi=" + HexUtil.formatHexString(bytes));
            // At the last index the parts are joined in arrival order, so packets of 14, 14 and 5
            // bytes give a 33-byte string.
            if (packageSum == packagecount) {
                byte[] Alltemplist = new byte[mTempLength];
                int lenAll = 0;
                for (byte[] temp : mTemplist) {
                    System.arraycopy(temp, 0, Alltemplist, lenAll, temp.length);
                    lenAll += temp.length;
                }

                String templistAll = new String(Alltemplist);
                BleLogUtils.w("parseWifiList", "=wifi=all=s=" + templistAll);

                String[] msg = getWifiInfo(templistAll);
                if (msg != null) {
                    try {
                        ScanObj obj = new ScanObj(msg[0], msg[1], Integer.parseInt(msg[2].trim()), (byte) 0);
                        mWifilist.add(obj);
                    } catch (NumberFormatException e) {
                        BleLogUtils.e("parseWifiList", "invalid rssi");
                    }
                }

            }
        }
        // The list is delivered, if non-empty, when the current entry number equals the list size;
        // bytes are compared as signed values on both sides.
        if (listSize == currentCount) {
            BleLogUtils.w("parseWifiList", "传输完成");
            if (mOnWifilist != null) {
                if (mWifilist != null && mWifilist.size() > 0) {
                    BleLogUtils.w("parseWifiList", "Send wifi list");
                    mOnWifilist.onWifilist(mWifilist);
                }
            }
        }
    }

    /**
     * Splits at the last two '|' characters so the name itself may contain '|': "My|Net|m1|-40"
     * gives "My|Net", "m1" and "-40". Fewer than two bars, or an empty name (first bar at index
     * 0), returns null.
     */
    private String[] getWifiInfo(String mmwifi) {
        if (!TextUtils.isEmpty(mmwifi)) {
            String[] msg = new String[3];
            int last = mmwifi.lastIndexOf("|");
            int fist = mmwifi.lastIndexOf("|", last - 1);
            if (fist > 0) {
                msg[0] = mmwifi.substring(0, fist);
                msg[1] = mmwifi.substring(fist + 1, last);
                msg[2] = mmwifi.substring(last + 1);

                BleLogUtils.d("处理的数据Name=" + msg[0] + ",msg[1]=" + msg[1] + ",msg[2]=" + msg[2]);
                return msg;
            }
        }

        return null;
    }

    public void setWifiListBack(onWifilist onWifilist) {
        this.mOnWifilist = onWifilist;
    }

    public void setScanning(onScanning onScanning) {
        this.mOnScanning = onScanning;
    }

    public void setCheckWifiResult(BleCheckWifiResult bleCheckWifiResult) {
        this.mBleCheckWifiResult = bleCheckWifiResult;
    }

    private void getSSid() {/**Read the current Wi-Fi connection*/
        // BTConfig.check_HomeAP and Check_HomeAP_BSSID tell the survey parsers whether the phone
        // is on an access point, and which one.
        BTConfig.check_HomeAP = 1;
        WifiManager mGetWifiInfo = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        //Get current wifi connection information
        WifiInfo wifiInfo = mGetWifiInfo.getConnectionInfo();

        mCurrentSSid = wifiInfo.getSSID();
        // Android wraps known SSIDs in quotes, so "\"Home\"" becomes "Home".
        if (mCurrentSSid.indexOf("\"") == 0) mCurrentSSid = mCurrentSSid.substring(1, mCurrentSSid.length());
        if (mCurrentSSid.lastIndexOf('\"') == mCurrentSSid.length() - 1) mCurrentSSid = mCurrentSSid.substring(0, mCurrentSSid.length() - 1);
        mCurrent_bssid = wifiInfo.getBSSID();

        int nDeviceIP = wifiInfo.getIpAddress();
        // The IP integer is little-endian, so 0x0100A8C0 formats as 192.168.0.1.
        String mstrIP = String.format("%d.%d.%d.%d"
                , (nDeviceIP & 0xff)
                , (nDeviceIP >> 8 & 0xff)
                , (nDeviceIP >> 16 & 0xff)
                , (nDeviceIP >> 24 & 0xff));

        BleLogUtils.e(mCurrent_bssid + "Physical address:" + mstrIP);
        if (mCurrent_bssid == null || mCurrent_bssid.equals("00:00:00:00:00:00") || mstrIP.equals("0.0.0.0")) {
            BTConfig.check_HomeAP = 0;
            BTConfig.Check_HomeAP_BSSID = new byte[6];
        } else {
            BTConfig.check_HomeAP = 1;
            BTConfig.Check_HomeAP_BSSID = MacToByteArray(mCurrent_bssid);
        }
    }

    /**
     * Whether the Wi-Fi to configure is the current Wi-Fi
     *
     * @return
     */
    public boolean isCurrentWifi() {
        // Both strings start empty, so this is true until the setters or getSSid change one of
        // them.
        return mSSid.equals(mCurrentSSid);
    }

    @Override
    public void showHomeAP2List(String ssid, String bssid) {
        // Empty BSSID or SSID values are replaced by fixed fallbacks so that constructAPProfile
        // always gets text to parse.
        if (TextUtils.isEmpty(bssid)) {
            bssid = "8c:a6:df:ba:9b:b3";
        }

        if (TextUtils.isEmpty(ssid)) {
            ssid = "chomp";
        }

        // Encryption types 0, 1 and 2 pass through unchanged; any other value is sent as 1.
        int encrypt = 1;
        if (BTConfig.mHomeAP_encrypt == 0) {
            encrypt = 0;
        } else if (BTConfig.mHomeAP_encrypt == 1) {
            encrypt = 1;
        } else if (BTConfig.mHomeAP_encrypt == 2) {
            encrypt = 2;
        }
        BleLogUtils.e(encrypt + "1showHomeAP2List send profile: " + ssid.toString() + "/***");
        // The band comes from BTConfig.mHomeAP_band, and the password is wifiPasswd including any
        // uid suffix added by setWifi8711Coinfig.
        mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band, (byte) encrypt, ssid, bssid, wifiPasswd);
        BleLogUtils.e("Sent the password.");
        writeData(mDataBleUtils.sendAPProfile(mRemoteAPBuf));
    }

    /**
     * @function Send the AP profile of the configured Wi-Fi
     */
    @Override
    public void showHomeAP_Dialog() {
        // Runs only in auto mode; the BSSID comes from the phone's current connection and the SSID
        // in the profile is wifiName.
        if (mAuto) {
            WifiInfo info = ((WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String bssid = info.getBSSID();
            if (TextUtils.isEmpty(bssid)) {
                bssid = "8c:a6:df:ba:9b:b3";
            }

            String ssid = info.getSSID();
            if (TextUtils.isEmpty(ssid)) {
                ssid = "chomp";
            }

            if (ssid.indexOf("\"") == 0) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            int encrypt = 1;
            if (BTConfig.mHomeAP_encrypt == 0) {
                encrypt = 0;
            } else if (BTConfig.mHomeAP_encrypt == 1) {
                encrypt = 1;
            } else if (BTConfig.mHomeAP_encrypt == 2) {
                encrypt = 2;
            }
            BleLogUtils.e(encrypt + "2showHomeAP_Dialog send profile: " + wifiName + "/***");
            mRemoteAPBuf = constructAPProfile((byte) BTConfig.mHomeAP_band, (byte) encrypt, wifiName, bssid, wifiPasswd);
            BleLogUtils.e(encrypt + "Sent the password.");
            writeData(mDataBleUtils.sendAPProfile(mRemoteAPBuf));
        }
    }

    /**
     * @param data
     * @function Send data
     */
    @Override
    public void writeData(byte[] data) {
        // Stores the payload for retries, waits 200 ms on a bolts background thread and then posts
        // the write to the handler thread. Calls made within 200 ms each write their own data, but
        // mData keeps only the latest.
        mData = data;

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SystemClock.sleep(200);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Ble.getInstance().write(data, mBleDevice, mBleWriteCallback);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Build the 104-byte AP profile: band, encryption, SSID at 2, BSSID at 34, password at 40
     */
    private byte[] constructAPProfile(byte band, byte encrypt, String ssid, String bssid, String password) {
        // Layout: byte 0 band, byte 1 encryption, bytes 2..33 SSID (so at most 32 bytes), bytes
        // 34..39 BSSID and bytes 40..103 the password, clipped to 64 bytes, so a 70-byte password
        // keeps its first 64 bytes.
        byte[] profile = new byte[104];
        byte[] ssidBytes = ssid.getBytes();
        byte[] bssidBytes = MacToByteArray(bssid);
        profile[0] = band;
        profile[1] = encrypt;
        System.arraycopy(ssidBytes, 0, profile, 2, ssidBytes.length);
        System.arraycopy(bssidBytes, 0, profile, 34, bssidBytes.length);
        if (!TextUtils.isEmpty(password)) {
            byte[] passwordBytes = password.getBytes();
            System.arraycopy(passwordBytes, 0, profile, 40, Math.min(passwordBytes.length, profile.length - 40));
        }
        return profile;
    }

    private byte[] MacToByteArray(String mac) {
        // Each colon-separated part is parsed as hex, so "0a" gives 10 and "ff" gives (byte) 0xff
        // = -1. The number of parts sets the array length, and a non-hex part throws
        // NumberFormatException.
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    //Retry the BLE configuration
    private Runnable mStartBleConfigRun = new Runnable() {
        @Override
        public void run() {
            BleLogUtils.w("retry ble");
            BleCheckEnum state = startBleConfig();
            if (mBleCheckWifiResult != null) {
                mBleCheckWifiResult.onBleCheckResult(state);
            }

        }
    };
    /**
     * Re-sends mData through writeData, which adds another 200 ms before the write.
     */
    private Runnable writeFail = new Runnable() {
        @Override
        public void run() {
            writeData(mData);
        }
    };
    /**
     * Used for every writeData write. On success it compares the hex of the written bytes with the
     * command strings in DataBleUtils to advance the state, and on failure it schedules retries.
     */
    BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] bytes) {
            count = 0;
            String justWrite = HexUtil.formatHexString(bytes);
            BleLogUtils.e("okmin", "write success, current: " + current
                    + " total: " + total
                    + " justWrite: " + justWrite);

            mHandler.removeCallbacks(writeFail);/**Send successfully */
            // queryWlanBand moves the state to 0 only when startRead has set 7, so the first band
            // query, sent at state -1, leaves the state unchanged.
            if (justWrite.equals(mDataBleUtils.queryWlanBand) && mDataBleUtils.getCurrent_state() == 7) {
                mDataBleUtils.setCurrent_state(0);
            } else if (justWrite.equals(mDataBleUtils.doSiteSurvey_2G)) {
                mDataBleUtils.setCurrent_state(1);
            } else if (justWrite.equals(mDataBleUtils.sendAPProfile)) {
                /**SendAPProfile AP password successfully */
                mDataBleUtils.setCurrent_state(2);

            } else if (justWrite.equals(mDataBleUtils.queryRepeaterStatus)) {/**getRepeaterStatus*/
                mDataBleUtils.setCurrent_state(3);
            }
        }

        @Override
        public void onWriteFailure(BleException exception) {

            boolean connected = BleManager.getInstance().isConnected(mBleDevice);
            String dataNew = HexUtil.formatHexString(mData);
            BleLogUtils.e(connected + "=count=" + count + "==data=" + dataNew + "Current_state" + mDataBleUtils.getCurrent_state());

            // Retries while connected and count < mMaxOnceCount - 1 (below 7 by default). The
            // delay is 300 + 50 × count ms, or 500 + 50 × count for repeater status and the AP
            // profile, so at count 2 it is 400 ms or 600 ms. No retry is posted when the state
            // already shows success for that command or when the data matches none of the four
            // commands.
            if (connected) {/**Retry the write while still connected */
                int count1 = count;
                if (count1 < mMaxOnceCount - 1) {
                    int countSend = 300+count * 50;
                    if (dataNew.equals(mDataBleUtils.queryRepeaterStatus)) {/**Longer delay for the repeater status query */
                        countSend = 500+ count * 50;
                    } else if (dataNew.equals(mDataBleUtils.sendAPProfile)) {/**Longer delay for the AP profile */
                        countSend = 500+ count * 50;
                    }
                    if (dataNew.equals(mDataBleUtils.queryWlanBand)) {
                        if (mDataBleUtils.getCurrent_state() != 0) {
                            mHandler.postDelayed(writeFail, countSend);
                        }
                    } else if (dataNew.equals(mDataBleUtils.doSiteSurvey_2G)) {/** Open 2.4 */
                        if (mDataBleUtils.getCurrent_state() != 1) {
                            mHandler.postDelayed(writeFail, countSend);
                        }
                    } else if (dataNew.equals(mDataBleUtils.sendAPProfile)) {
                        if (mDataBleUtils.getCurrent_state() != 2) {
                            mHandler.postDelayed(writeFail, countSend);
                        }
                    } else if (dataNew.equals(mDataBleUtils.queryRepeaterStatus)) {
                        if (mDataBleUtils.getCurrent_state() != 3) {
                            mHandler.postDelayed(writeFail, countSend);
                        }
                    }
                }
            }

            // Every failure counts, connected or not. The 8th by default stops BLE and then either
            // restarts after 1 s or reports WRITE_ERROR.
            count++;
            if (count == mMaxOnceCount) {
                stopBle();
                if (mAuto && !mIsTimeOut) {
                    mHandler.postDelayed(mStartBleConfigRun, 1000);
                } else {
                    if (mIConfigError != null) {
                        NSEnum deviceType = NSEnum.ChompBLECHIPVENDOR_UNKNOWN;
                        if (mBleDevice != null) {
                            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
                            if (gatt != null) {
                                serviceList = gatt.getServices();
                                for (int i = 0; i < serviceList.size(); i++) {
                                    String uuid = serviceList.get(i).getUuid().toString();
                                    if (uuid.contains(UUID_SERVICE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_JIELI;
                                    } else if (uuid.contains(UUID_WRITE)) {
                                        deviceType = NSEnum.ChompBLECHIPVENDOR_REALTEK;
                                    }
                                }
                            }
                        }
                        mIConfigError.onConnectResult(ConnectEnum.WRITE_ERROR, deviceType);
                    }
                }
            }
        }
    };

    /**
     * Called by DataBleUtils. It cancels both timers, and only the first call per connection
     * disconnects and reports SUCCESS.
     */
    @Override
    public void Success() {
        removeTimeOut();
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);

            isShow = true;
            if (wifiResultBack != null) {
                BleLogUtils.d("chomp", "WifiResult.SUCCESS");
                wifiResultBack.result(WifiResult.SUCCESS);
            }
        }
    }

    @Override
    public void noSearch2SSID() {
        removeTimeOut();
        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);
            isShow = true;
            if (wifiResultBack != null) {
                BleLogUtils.d("chomp", "WifiResult.WIFI_TIMEOUT");
                wifiResultBack.result(WifiResult.WIFI_TIMEOUT);
            }
        }
    }

    @Override
    public void fail() {
        removeTimeOut();

        if (!isShow) {
            BleManager.getInstance().disconnect(mBleDevice);

            isShow = true;
            if (wifiResultBack != null) {
                BleLogUtils.d("chomp", "WifiResult.FAIL_ERR");
                wifiResultBack.result(WifiResult.FAIL_ERR);
            }
        }
    }

    /**
     * The order matters. The encryption type is read for mCurrentSSid as left by the previous
     * getSSid, because getSSid runs afterwards; BLE is stopped before the phone's Wi-Fi is
     * re-read; and the band check can end the run before scanning.
     */
    private BleCheckEnum startBleConfig() {
        count = 0;
        BTConfig.mHomeAP_encrypt = mDataBleUtils.getCipherType(mApplication, mCurrentSSid);
        BleLogUtils.e("Encryption type:" + BTConfig.mHomeAP_encrypt);
        stopBle();
        getSSid();
        BleCheckEnum is5G = is5G(mApplication, mSSid);
        if (isStopContinue(is5G)) {
            return is5G;
        }
        checkPermissions();
        return is5G;
    }

    private void checkPermissions() {
        // Returns silently when Bluetooth is off, so no scan starts and nothing is reported here.
        boolean b = checkBleOFF();
        if (!b) {
            return;
        }
        startScan();
    }

    public boolean checkBleOFF() {
        // Returns true when the default adapter is enabled and false when it is off.
        BluetoothAdapter mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!mBlueToothAdapter.isEnabled()) {//Bluetooth is not turned on
            return false;
        }
        return true;
    }

    private void removeTimeOut() {
        mHandler.removeCallbacks(timeoutRun);/**Closed timeout timing*/
        mHandler.removeCallbacks(mTimeOutRunScan);
    }
    // Whether to continue when the result is returned
    private boolean isStopContinue(BleCheckEnum state) {
        // IS5G and NOSEARCHWIFI end startBleConfig before any scan, while IS24G and WIFIAPOPEN let
        // it continue.
        return state == BleCheckEnum.IS5G
                || state == BleCheckEnum.NOSEARCHWIFI;
    }

    public BleCheckEnum is5G(Context context, String ssid) {
        // WIFIAPOPEN is returned both when the check is disabled and when the phone's hotspot is
        // on.
        BleCheckEnum state = BleCheckEnum.WIFIAPOPEN;
        if (!mCheck5G) {
            return state;
        }
        boolean isWifiApOpen = isWifiApOpen(context);
        if (isWifiApOpen) {
            return state;
        }
        BleLogUtils.w("wifi ap open=" + isWifiApOpen);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<ScanResult> scanResultList = wifiManager.getScanResults();

        boolean isFind = false;
        boolean is24G = false;
        // Uses the phone's last cached scan results. Any 2.4 GHz match wins, so a dual-band
        // network under one SSID gives IS24G; only non-2.4 GHz matches give IS5G.
        for (ScanResult result : scanResultList) {
            if (!TextUtils.isEmpty(result.SSID)) {
                if (result.SSID.equals(ssid)) {
                    int frequency = result.frequency;
                    BleLogUtils.e("river", "frequency=" + frequency);
                    if (DataBleUtils.is24GHz(frequency)) {
                        is24G = true;
                        isFind = true;
                    } else {
                        isFind = true;
                    }
                }
            }
        }
        if (!isFind) {
            return BleCheckEnum.NOSEARCHWIFI;
        } else if (is24G) {
            return BleCheckEnum.IS24G;
        } else {
            return BleCheckEnum.IS5G;
        }
    }

    /**
     * Whether the tethered broadcast is enabled
     *
     * @param context
     * @return
     */
    public static boolean isWifiApOpen(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Reads WifiManager's getWifiApState and WIFI_AP_STATE_ENABLED by reflection; if any
            // reflection step fails, the result is false.
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");

            int state = (int) method.invoke(manager);
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");

            int value = (int) field.get(manager);
            BleLogUtils.w(state + "=state == value=" + value);
            if (state == value) {
                return true;
            } else {
                return false;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAutoConnect(boolean isAuto) {
        // Turning this off stops connecting from scans, stops the automatic restarts after
        // failures and disables showHomeAP_Dialog.
        this.mAuto = isAuto;
        Log.e("chomp", "setAutoConnect=" + mAuto);
    }

    /**
     * Receives the shared mWifilist each time a survey or list transfer completes with at least
     * one entry.
     */
    public interface onWifilist {
        void onWifilist(List<ScanObj> list);
    }

    /**
     * Receives every scanned device that passes the name filter, whether or not it is then
     * connected.
     */
    public interface onScanning {
        void onScanning(BleDevice bleDevice);
    }

    protected void setScanRule() {
        // Same no-timeout rule that startScan installs itself.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)// 0 does not time out
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public void releaseALLBLE() {
        BleLogUtils.w("release");
        // Cancels every pending handler task first, so no timeout, retry or posted write fires
        // after release. The Handler and DataBleUtils from init stay, so the singleton can be
        // reused after callbacks are set again.
        if(mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);
        mIConfigError = null;
        mBleCheckWifiResult = null;
        mOnWifilist = null;
        mAuto =false;
        DEVICENAME = null;
        mOnScanning = null;
        wifiResultBack = null;
        sendData = 0;
        stopBle();
    }
}
