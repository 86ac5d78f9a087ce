/*
 * Owns the single Bluetooth LE GATT link to a bridge device: it opens the connection, watches it,
 * splits outgoing payloads into paced characteristic writes, hands incoming notifications to
 * BLEReceiver, and streams firmware packages for OTA. connect() closes any previous link, starts
 * connectGatt and arms a ten-second watchdog on mHandler. IxvizoGattCallback then discovers
 * services, reports success through connectGattCallBack, and on a drop picks a recovery path from
 * connectState together with the current BusinessManager target and business. Callers steer that
 * choice by setting connectState before they close the link, because disConnect() leaves it
 * untouched. Most state lives in this singleton's fields and in static gatt and characteristic
 * fields that every send method shares.
 */
package com.ixvizo.sdk.manger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.macro.BLEUUID;
import com.ixvizo.sdk.util.BLEPacketUtil;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.List;
import java.util.UUID;

/**
 * Lazily created singleton. The private constructor and getInstance() keep one adapter, so every
 * caller works on the same connection fields and the same callback object.
 */
public class OPGATTAdapter
{
    private static final String TAG = OPGATTAdapter.class.getSimpleName();
    
    /**
     * volatile so the double-checked locking in getInstance() never hands out a reference to a
     * partly built adapter.
     */
    private static volatile OPGATTAdapter opGattAdapter;
    
    private Context mContext;
    
    /**
     * Current link, or null while no connection is held. disConnect() clears it from whichever
     * thread calls it, so the send loops check it again before every write.
     */
    public static BluetoothGatt mBluetoothGatt;
    
    public static BluetoothDevice connectDevice;
    
    /**
     * Write target shared by gattData, gattLightDemoData and gattInnoDemoData. Because it is
     * static and each method reassigns it, whichever lookup ran last decides where the next
     * payload goes.
     */
    private static BluetoothGattCharacteristic sendChar;
    
    private static BluetoothGattCharacteristic notifyChar;
    
    private BluetoothGattCharacteristic briefChar = null;
    
    private BluetoothGattCharacteristic OTAChar;
    
    /**
     * Compared against SERVICETYPE_DATA and SERVICETYPE_OTA by the send methods. Any other value
     * makes them look the services and characteristics up again on each call.
     */
    private static int servicetype;
    
    private BluetoothGattService RxService;
    
    private BluetoothGattService briefService;
    
    private BluetoothGattService otaService;
    
    public static final int SERVICETYPE_NULL = 0;
    
    public static final int SERVICETYPE_DATA = 1;
    
    public static final int SERVICETYPE_OTA = 2;
    
    // 当前的GATT连接状态, 0:连接中, 1:连接成功, 2:连接断开
    private volatile int connectState = STATE_BREAK_CONNECT_MANNUAL;
    
    /**
     * Receives failure codes for the running business: 903 for a lost or timed-out link, 907 when
     * re-pairing for detail search gives up, and 911 or 912 when a firmware transfer fails.
     */
    private IMsgCallBack businessCallBack;
    
    /**
     * One-shot success callback for the current connection attempt. onServicesDiscovered fires it
     * with 200 and then clears it.
     */
    private IMsgCallBack connectGattCallBack;
    
    /**
     * Gate against double reporting. Failure paths that test it clear it before calling
     * businessCallBack, so a later path in the same attempt stays silent.
     */
    private boolean isAllowCallBack;
    
    /**
     * Created once and reused by every connectGatt call. As a result, all links report into one
     * object, whose branches read the adapter's shared fields.
     */
    private IxvizoGattCallback ixvizoGattCallBack;
    
    // 0:连接中, 1:连接成功, 2:手动断连, 3:连接断开准备详细搜索, 4:连接断开直接重连
    public static final int STATE_CONNECTING = 0;
    
    public static final int STATE_CONNECTED = 1;
    
    /**
     * Quiet state: a drop event seen in this state only records the last device and cancels the
     * watchdog. getConnectState() also returns it whenever DeviceManager holds no device.
     */
    public static final int STATE_BREAK_CONNECT_MANNUAL = 2;
    
    /**
     * Set by callers before they close the link. The resulting drop event then restarts detail
     * search by pairing again with the last connected device.
     */
    public static final int STATE_BREAK_READY_FOR_DETAIL_SEARCH = 3;
    
    /**
     * Set by onConnectionStateChange when an unplanned drop starts one of the recovery paths.
     */
    public static final int STATE_BREAK_CONNECT_ACCIDENT = 4;
    
    /**
     * Device passed to connect(). It is handed back to DeviceManager when the link comes up, and
     * disConnect() clears it.
     */
    private BridgeDevice bridgeDevice;
    
    /**
     * Holds the firmware revision characteristic as last delivered to onCharacteristicRead.
     */
    private BluetoothGattCharacteristic firmwareRevisionChar;
    
    /**
     * Only checked for presence in gattOta; a missing device-information service stops the OTA
     * from starting.
     */
    private BluetoothGattService deviceInfo;
    
    /**
     * One-shot callback fired and cleared by onCharacteristicRead once the firmware revision
     * characteristic is read.
     */
    private IMsgCallBack readCharacteristicCallBack;
    
    /**
     * Read by the polling loop that beginCheckRssi() starts. disConnect() clears it and both
     * beginCheckRssi() and a new link set it again, so polls stay idle while no link is held.
     */
    private boolean isCheckRssiAble;
    
    /**
     * Thread that starts an OTA transfer. In no-wait mode it sends only the first package; later
     * packages go out from the write-confirmation callback.
     */
    private Thread otaThread;
    
    // OTA的发送方式, 0:60ms间隔, 1:写入回调后发下一包
    private int otaSendType = 0;
    
    /**
     * Selects how readyToSendOta paces packages. TYPE_OTA_NO_WAIT waits for each write
     * confirmation, while TYPE_OTA_60MS sends on a fixed 60 ms timer.
     */
    private static final int TYPE_OTA_60MS = 0;
    
    private static final int TYPE_OTA_NO_WAIT = 1;
    
    // OTA传输成功标志位
    private boolean otaTransSuccess;
    
    /**
     * Checked when the OTA thread begins. Clearing it through setOtaThreadCanRun() before then
     * cancels the transfer, and sendOtaPackage clears it once the link is gone.
     */
    private boolean otaThreadCanRun;
    
    // OTA传输发包计数
    private int sendOtaPackageNum;
    
    /**
     * Chain link for the no-wait OTA. It is set when package 0 goes out and cleared after the last
     * package or by connect(); while it is null, write confirmations send nothing.
     */
    private IMsgCallBack nextPackageCanWrightCallBack;
    
    /**
     * Start of the no-wait transfer, used only to log the total duration once the last package is
     * issued.
     */
    private long startTime;
    
    // 详细搜索失败重试次数,(未能连接时重试)
    private int detailPairRetryTimes;
    
    // 用于停止连发控制的
    private boolean stopSendCommandOneByOne = false;
    
    /**
     * Counts drops since the last connect(). A successful reconnect does not reset it, so with the
     * == 1 checks below only the first drop of a session gets a direct reconnect. In detail
     * search, the third drop gives up.
     */
    private int retryGattTimes = 0;
    
    /**
     * Counts drops that reach the general recovery branch; nothing in this class resets it.
     */
    public int testRetryGattTimes;
    
    // 顶层的回调
    private IMsgCallBack topCallBack;
    
    /**
     * Consecutive foreground readings below the RSSI threshold; see onReadRemoteRssi.
     */
    private int rssiNotEnoughTimes = 0;
    
    private OPGATTAdapter()
    {
        
    }
    
    /**
     * The repeating loops and the OTA checks read state through here, so a cleared DeviceManager
     * device makes them see a manual break even if the field still says connecting or connected.
     */
    public int getConnectState()
    {
        if (DeviceManager.getInstance().getConnectDevice() == null)
        {
            return STATE_BREAK_CONNECT_MANNUAL;
        }
        return connectState;
    }
    
    /**
     * i only tags the log line. A null callback is stored as well, without logging.
     */
    public void setTopCallBack(int i, IMsgCallBack topCallBack)
    {
        if (topCallBack != null)
        {
            LogUtils.d("Jas", i + "======================设定顶层回调为: " + topCallBack.hashCode());
        }
        this.topCallBack = topCallBack;
    }
    
    public IMsgCallBack getTopCallBack()
    {
        if (topCallBack != null)
        {
            LogUtils.d("Jas", "获取顶层回调为: " + topCallBack.hashCode());
        }
        return topCallBack;
    }
    
    /**
     * Double-checked locking: the unsynchronized test keeps later calls lock-free, and the second
     * test inside the lock stops two threads from both creating an adapter.
     */
    public static OPGATTAdapter getInstance()
    {
        if (opGattAdapter == null)
        {
            synchronized (OPGATTAdapter.class)
            {
                if (opGattAdapter == null)
                {
                    opGattAdapter = new OPGATTAdapter();
                }
            }
        }
        return opGattAdapter;
    }
    
    public void init(Context mContext)
    {
        this.mContext = mContext;
    }
    
    public void connect(BridgeDevice bridgeDevice, IMsgCallBack connectGattCallBack)
    {
        // Drops any OTA chain left from the previous link, so a late write confirmation cannot
        // push a package into the new one.
        nextPackageCanWrightCallBack = null;
        // Set before disConnect() so that the old link's drop event lands in the manual branch of
        // onConnectionStateChange, which only records the device and cancels the watchdog.
        connectState = STATE_BREAK_CONNECT_MANNUAL;
        // 禁止gatt重连
        disConnect();
        // Adds half a second after the close, on top of the 500 ms inside disConnect(). When a
        // link was open, the calling thread is therefore blocked for about a second before
        // connectGatt.
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            SystemClock.sleep(500);
        }
        this.connectGattCallBack = connectGattCallBack;
        // 放到临时变量,如果手动断连则后续用不到,如果是意外断连则要用到
        tempConnectGattCallBack = connectGattCallBack;
        this.bridgeDevice = bridgeDevice;
        connectDevice = BLEApplication.BLEadapter.getRemoteDevice(bridgeDevice.getLinkMac());
        if (ixvizoGattCallBack == null)
        {
            ixvizoGattCallBack = new IxvizoGattCallback();
        }
        // Closes any link still referenced before the field is overwritten, so its client is
        // released.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
        }
        // Above API 23 the transport is pinned to LE; older versions use the overload without a
        // transport argument. autoConnect is false in both cases, so a direct connection attempt
        // is made.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            mBluetoothGatt = connectDevice.connectGatt(BLEApplication.getInstance(), false, ixvizoGattCallBack, BluetoothDevice.TRANSPORT_LE);
        }
        else
        {
            mBluetoothGatt = connectDevice.connectGatt(BLEApplication.getInstance(), false, ixvizoGattCallBack);
        }
        // Registered before the result arrives, so during the attempt getConnectState() returns
        // the field value rather than the manual default.
        DeviceManager.getInstance().setConnectDevice(this.bridgeDevice);
        // connectGatt can return null. In that case connectState stays manual, and ten seconds
        // later the watchdog takes its manual branch and reports 903.
        if (mBluetoothGatt != null)
        {
            LogUtils.d("Jas", "开始GATT连接" + mBluetoothGatt.hashCode());
            connectState = STATE_CONNECTING;
        }
        // 重置连接次数
        retryGattTimes = 0;
        // 检查连接状态,如果连接一直没执行回调则直接将gatt彻底关闭
        checkGattConnectState();
    }
    
    // 持续判断rssi变化
    public void beginCheckRssi()
    {
        isCheckRssiAble = true;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; every tick then runs on that thread.
        final Handler handler = new Handler();
        handler.post(new Runnable()
        {
        
            @Override
            public void run()
            {
                if (isCheckRssiAble)
                {
                    if (mBluetoothGatt != null)
                    {
                        try
                        {
                            // Reads only in the foreground and on a fully connected link. The
                            // result arrives in onReadRemoteRssi, which decides whether to switch
                            // networks.
                            if (BLEApplication.isAppOnForeground() && getConnectState() == STATE_CONNECTED)
                            {
                                mBluetoothGatt.readRemoteRssi();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                // Reposted every second whatever the flag says, and the handler is local, so the
                // loop never ends. Clearing isCheckRssiAble only makes ticks idle, and each call
                // to this method starts one more loop.
                handler.postDelayed(this, 1000);
            }
        });
    }
    
    // 定时查询gatt连接情况
    public void beginCheckGatt()
    {
        // Like the RSSI loop, this binds to the calling thread's Looper, reposts itself on every
        // tick and has no way to be stopped.
        final  Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (OPScanAdapter.getInstance().getScanState() != 1) // 当前不在搜索
                {
                    // Any state other than connecting or connected triggers connectNewNet, and its
                    // result is ignored. This includes the manual state that getConnectState()
                    // reports when DeviceManager has no device.
                    if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING && OPGATTAdapter.getInstance()
                            .getConnectState() != OPGATTAdapter.STATE_CONNECTED)
                    {
                        
                        BusinessManager.getInstance().connectNewNet(new IMsgCallBack()
                        {
                            @Override
                            public void onSuccess(int command, String figerPrint, List<?> dataList)
                            {
                            }
                            
                            @Override
                            public void onFail(int command, String errorMessage, List<?> dataList)
                            {
                            }
                        }, true);
                    }
                }
                // Checks again every 30 seconds.
                handler.postDelayed(this,30000);
            }
        });
    }
    
    private void clearGattConnectStateCheckTask()
    {
        LogUtils.d("Jas", "检查gatt取消执行： connectState:" + connectState);
        // Nothing else in this class posts to mHandler, so removing everything on it cancels just
        // the pending watchdog.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    // 检查连接状态,如果连接一直没执行回调则直接将gatt彻底关闭
    private void checkGattConnectState()
    {
        LogUtils.d("Jas", "检查gatt准备执行： connectState:" + connectState);
        // Keeps at most one watchdog pending: earlier ones are dropped before the new ten-second
        // timer starts, so each reconnect gets the full wait again.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                LogUtils.d("Jas", "检查gatt即将执行： connectState:" + connectState);
                // Still connecting after ten seconds means the attempt is abandoned: the link is
                // closed, callbacks are disabled and 903 goes to businessCallBack without checking
                // isAllowCallBack.
                if (connectState == STATE_CONNECTING)
                {
                    LogUtils.d("Jas", "检查gatt执行");
                    connectState = STATE_BREAK_CONNECT_MANNUAL;
                    LogUtils.d("Jas", "56888");
                    disConnect();
                    setAllowCallBack(false);
                    LogUtils.d("Jas", "gatt连接错误903=====5 超时关闭");
                    businessCallBack.onFail(903, null, null);
                }
                else if (connectState == STATE_BREAK_CONNECT_MANNUAL)
                {
                    // A manual state at the deadline also ends with 903, for example when
                    // connectGatt returned null. The connected, accident and detail-search states
                    // pass without a report.
                    setAllowCallBack(false);
                    LogUtils.d("Jas", "gatt连接错误903=====6 主动断连");
                    businessCallBack.onFail(903, null, null);
                }
            }
        }, 10 * 1000);
    }
    
    /**
     * Keeps the caller's connect callback after onServicesDiscovered has cleared
     * connectGattCallBack. The accidental-drop path restores it so that a reconnect reports
     * success again.
     */
    private IMsgCallBack tempConnectGattCallBack;
    
    public void disConnect()
    {
        LogUtils.d("Jas", "手动关闭 GATT CLOSE============================");
        // With no link held it returns at once, leaving DeviceManager and detailPairRetryTimes
        // untouched. A second call in a row therefore does nothing.
        if (mBluetoothGatt != null)
        {
            // Stops RSSI polling first, so the one-second loop does not read from a closing link.
            isCheckRssiAble = false;
            try
            {
                // 更新上次连接设备
                DeviceManager.getInstance().setLastConnectDevice();
                // 供手动状态下关闭
                mBluetoothGatt.disconnect();
                // Waits 500 ms between disconnect() and close() on the caller's thread. If the
                // sleep is interrupted, it falls back to SystemClock.sleep, which ignores
                // interrupts and waits the full time again.
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    SystemClock.sleep(500);
                }
                // 彻底关闭
                if (mBluetoothGatt != null)
                {
                    LogUtils.d("Jas", BusinessManager.getInstance().getCurrentTarget() + " " + mBluetoothGatt.hashCode() + "  GATT CLOSE============================");
                    mBluetoothGatt.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Cleared even when disconnect or close threw. connectState is left as the caller set
            // it, and that value decides which branch a later drop event takes.
            mBluetoothGatt = null;
            connectDevice = null;
            bridgeDevice = null;
            // Done after setLastConnectDevice() above has run. From here on, getConnectState()
            // reports the manual state.
            DeviceManager.getInstance().setConnectDevice(null);
            detailPairRetryTimes = 0;
        }
    }
    
    // 等待后直接用原gatt重新连接
    private void reconnectByGatt(BluetoothGatt gatt)
    {
        // Called from onConnectionStateChange, so this half-second sleep holds up that callback.
        // It then reuses the same client with connect() instead of creating a new one, marks the
        // state connecting and rearms the ten-second watchdog.
        try
        {
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            SystemClock.sleep(500);
        }
        gatt.connect();
        connectState = STATE_CONNECTING;
        checkGattConnectState();
    }
    
    public IMsgCallBack getBusinessCallBack()
    {
        return businessCallBack;
    }
    
    public int getRetryGattTimes()
    {
        return retryGattTimes;
    }
    
    public boolean isAllowCallBack()
    {
        return isAllowCallBack;
    }
    
    /**
     * Every branch reads and writes the outer adapter's fields, so the reaction to an event
     * depends on connectState as callers left it.
     */
    class IxvizoGattCallback extends BluetoothGattCallback
    {
        // GATT连接状态处理
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.d("Jas", "GATT连接状态改变 " + gatt.hashCode() + " newState: " + newState + "  连接状态connectState:" + connectState + " status：" + status + " mac:" + gatt.getDevice()
                                                                                                                                           .getAddress());
            // On link up, services are discovered only if the state is not already connected.
            // connectState itself stays as it was until onServicesDiscovered succeeds, so the
            // watchdog still fires if discovery never completes.
            if (newState == BluetoothProfile.STATE_CONNECTED) // 连接成功
            {
                LogUtils.d("Jas", "GATT连接成功:" + gatt.hashCode());
                if (connectState != STATE_CONNECTED)
                {
                    DeviceManager.getInstance().setConnectDevice(bridgeDevice);
                    gatt.discoverServices();
                    isCheckRssiAble = true;
                }
            }
            else
            {
                // Any newState other than connected is handled as a drop, and the broadcast goes
                // out before a branch is chosen.
                Intent intent = new Intent("GATT_DISCONNECT");
                BroadCastManager.getInstance().sendBroadCast(intent);
                // Manual: the link was closed on purpose, so only the last device is recorded and
                // the watchdog cancelled.
                if (connectState == STATE_BREAK_CONNECT_MANNUAL)
                {
                    LogUtils.d("Jas", "GATT主动断连");
                    DeviceManager.getInstance().setLastConnectDevice();
                    clearGattConnectStateCheckTask();
                }
                else if (connectState == STATE_BREAK_READY_FOR_DETAIL_SEARCH)
                {
                    // Detail-search restart. It waits two seconds on the callback thread and
                    // closes the link, then pairs a fresh BridgeDevice copied from the last
                    // connected device's MAC, class and SKU.
                    clearGattConnectStateCheckTask();
                    LogUtils.d("Jas", "GATT断连准备详细搜索");
                    try
                    {
                        Thread.sleep(2 * 1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        SystemClock.sleep(2 * 1000);
                    }
                    disConnect();
                    final BridgeDevice bridgeDevice = new BridgeDevice();
                    BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_DETAIL_SEARCH);
                    Intent businessChangeIntent = new Intent("BUSINESS_CHANGE");
                    BroadCastManager.getInstance().sendBroadCast(businessChangeIntent);
                    BusinessManager.getInstance().setNetType(1);
                    bridgeDevice.setMac(DeviceManager.getInstance().getLastConnectedDevice().getMac());
                    bridgeDevice.setCls(DeviceManager.getInstance().getLastConnectedDevice().getCls());
                    bridgeDevice.setSku(DeviceManager.getInstance().getLastConnectedDevice().getSku());
                    LogUtils.d("jas", "========最后连接的mac:" + bridgeDevice.getMac());
                    bridgeDevice.pair(new IMsgCallBack()
                    {
                        
                        @Override
                        public void onSuccess(int code, String msg, List<?> data)
                        {
                            LogUtils.d("jas", "========配对成功");
                            LogUtils.d("Jas", "详细搜索登录成功");
                            Intent intent = new Intent("LOG_GET");
                            intent.putExtra("log", "详细搜索登录成功");
                            BroadCastManager.getInstance().sendBroadCast(intent);
                            bridgeDevice.setNowSendDetailDeviceNum(0);
                            bridgeDevice.setDetailSearchFailTimes(0);
                            detailPairRetryTimes = 0;
                            // On success, both the device's counters and detailPairRetryTimes go
                            // back to zero before the quick detail search restarts, so a later
                            // failure gets a full set of retries.
                            bridgeDevice.detailSearchQuick(true, null);
                        }
                        
                        @Override
                        public void onFail(int code, String msg, List<?> data)
                        {
                            LogUtils.d("jas", "========配对失败");
                            // Allows three pair attempts in total. Failures one and two retry with
                            // the password stored under newpwd (empty if none is stored), and the
                            // third failure gives up.
                            detailPairRetryTimes++;
                            if (detailPairRetryTimes < 3)
                            {
                                LogUtils.d("Jas", "详细搜索登录失败，重试 detailPairRetryTimes：" + detailPairRetryTimes);
                                String psd = (String)SPUtils.get("newpwd", "");
                                LogUtils.d("jas", "========配对失败");
                                BusinessManager.getInstance().setPsd(psd);
                                bridgeDevice.pair(this);
                            }
                            else
                            {
                                // Reports 907 only if no other path has reported yet. It then
                                // marks the state manual so that the drop caused by disConnect()
                                // stays quiet.
                                if (isAllowCallBack())
                                {
                                    setAllowCallBack(false);
                                    businessCallBack.onFail(907, msg, data);
                                }
                                setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                LogUtils.d("Jas", "3");
                                disConnect();
                            }
                        }
                    });
                }
                else
                {
                    LogUtils.d("Jas", "GATT意外断连 " + status);
                    // Restored so that the success callback fires again if a reconnect below
                    // reaches service discovery.
                    connectGattCallBack = tempConnectGattCallBack;
                    // In the background no recovery is tried: the link is closed as a manual
                    // break, and 903 is reported once if allowed.
                    if (!BLEApplication.isAppOnForeground())
                    {
                        setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                        clearGattConnectStateCheckTask();
                        disConnect();
                        if (isAllowCallBack() && businessCallBack != null)
                        {
                            LogUtils.d("Jas", "app在后台，允许回调");
                            setAllowCallBack(false);
                            LogUtils.d("jas", "gatt连接错误903=====7");
                            businessCallBack.onFail(903, null, null);
                        }
                        return;
                    }
                    else
                    {
                        if (connectState != STATE_BREAK_CONNECT_MANNUAL)
                        {
                            // The state becomes accident and the watchdog is cancelled. Each
                            // branch below either reconnects, which rearms the watchdog, or marks
                            // the state manual and closes the link.
                            connectState = STATE_BREAK_CONNECT_ACCIDENT;
                            clearGattConnectStateCheckTask();
                            gatt.discoverServices();
                            LogUtils.d("Jas", "当前的tag:" + BusinessManager.getInstance().getCurrentTarget());
                            // Smart-home OTA target. A drop during firmware sending is final and
                            // goes to topCallBack as 911. In any other business of this target,
                            // the first drop gets one direct reconnect and a second drop reports
                            // 901.
                            if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA)
                            {
                                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_OTA_SEND_FIREWARE)
                                {
                                    connectState = STATE_BREAK_CONNECT_MANNUAL;
                                    disConnect();
                                    setAllowCallBack(false);
                                    LogUtils.d("Jas", "businessCallBack 回调智家ota11 " + businessCallBack.hashCode());
                                    getInstance().getTopCallBack().onFail(911, "传输失败", null);
                                }
                                else
                                {
                                    retryGattTimes++;
                                    if (retryGattTimes == 1)
                                    {
                                        LogUtils.d("Jas", "智家直接重连666");
                                        reconnectByGatt(gatt);
                                    }
                                    else
                                    {
                                        connectState = STATE_BREAK_CONNECT_MANNUAL;
                                        disConnect();
                                        setAllowCallBack(false);
                                        LogUtils.d("Jas", "businessCallBack 回调智家ota22 " + businessCallBack.hashCode());
                                        getInstance().getTopCallBack().onFail(901, "智家直接重连失败", null);
                                    }
                                }
                            }
                            else if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA || BusinessManager.getInstance()
                                                                                                                .getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA)
                            {
                                // During the three OTA preparation stages, one direct reconnect is
                                // allowed. For example, retryGattTimes goes from 0 to 1 and
                                // reconnects; if that link drops too, it reaches 2 and 903 is
                                // reported if allowed.
                                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_OTA_READY_MESH_OTA || BusinessManager.getInstance()
                                                                                                              .getCurrentBusiness() == BusinessManager.BUSINESS_OTA_READY_CHECK_SINGLE_OTA_RESULT || BusinessManager.getInstance()
                                                                                                                                                            .getCurrentBusiness() == BusinessManager.BUSINESS_OTA_READY_TRANS_FW)
                                {
                                    retryGattTimes++;
                                    if (retryGattTimes == 1)
                                    {
                                        LogUtils.d("Jas", "直接重连777");
                                        reconnectByGatt(gatt);
                                    }
                                    else
                                    {
                                        if (isAllowCallBack() && businessCallBack != null)
                                        {
                                            setAllowCallBack(false);
                                            LogUtils.d("jas", "gatt连接错误903=====8");
                                            businessCallBack.onFail(903, null, null);
                                        }
                                        LogUtils.d("Jas", "778");
                                        setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                        disConnect();
                                    }
                                }
                                else
                                {
                                    // Outside those stages the drop is final and the counter is
                                    // reset. The report is 903 carrying the business id as text,
                                    // or, if firmware was being sent, 912 for mesh OTA and 911 for
                                    // single OTA.
                                    if (BusinessManager.getInstance().getCurrentBusiness() != BusinessManager.BUSINESS_OTA_SEND_FIREWARE)
                                    {
                                        retryGattTimes = 0;
                                        LogUtils.d("Jas", "5");
                                        connectState = STATE_BREAK_CONNECT_MANNUAL;
                                        disConnect();
                                        setAllowCallBack(false);
                                        LogUtils.d("jas", "gatt连接错误903=====9");
                                        businessCallBack.onFail(903, "" + BusinessManager.getInstance().getCurrentBusiness(), null);
                                        return;
                                    }
                                    retryGattTimes = 0;
                                    LogUtils.d("Jas", "21");
                                    connectState = STATE_BREAK_CONNECT_MANNUAL;
                                    disConnect();
                                    setAllowCallBack(false);
                                    LogUtils.d("Jas", "businessCallBack 回调 " + businessCallBack.hashCode());
                                    businessCallBack.onFail(BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA ? 912 : 911, null, null);
                                }
                            }
                            else if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_DETAIL_SEARCH)
                            {
                                // Detail search survives two drops in a session by pairing again
                                // with the last connected device, and each of those re-pairs gets
                                // up to three pair attempts. The third drop reports 903.
                                LogUtils.d("Jas", "详细搜索断连");
                                retryGattTimes++;
                                if (retryGattTimes < 3)
                                {
                                    detailPairRetryTimes = 0;
                                    setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                    final BridgeDevice bridgeDevice = new BridgeDevice();
                                    BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_DETAIL_SEARCH);
                                    Intent businessChangeIntent = new Intent("BUSINESS_CHANGE");
                                    BroadCastManager.getInstance().sendBroadCast(businessChangeIntent);
                                    // A last connected device is needed to rebuild the pair
                                    // target. Without one, the else branch reports 903 straight
                                    // away.
                                    if (DeviceManager.getInstance().getLastConnectedDevice() != null)
                                    {
                                        bridgeDevice.setMac(DeviceManager.getInstance().getLastConnectedDevice().getMac());
                                        bridgeDevice.setCls(DeviceManager.getInstance().getLastConnectedDevice().getCls());
                                        bridgeDevice.setSku(DeviceManager.getInstance().getLastConnectedDevice().getSku());
                                        disConnect();
                                        bridgeDevice.pair(new IMsgCallBack()
                                        {
                                            @Override
                                            public void onSuccess(int code, String msg, List<?> data)
                                            {
                                                LogUtils.d("Jas", "详细搜索重新登录成功");
                                                bridgeDevice.setNowSendDetailDeviceNum(0);
                                                bridgeDevice.setDetailSearchFailTimes(0);
                                                detailPairRetryTimes = 0;
                                                bridgeDevice.detailSearchQuick(true, null);
                                                
                                            }
                                            
                                            @Override
                                            public void onFail(int code, String msg, List<?> data)
                                            {
                                                // Same three-attempt rule as the detail-search
                                                // restart above, except that the counter is also
                                                // zeroed on giving up.
                                                detailPairRetryTimes++;
                                                if (detailPairRetryTimes < 3)
                                                {
                                                    LogUtils.d("Jas", "详细搜索重新登录失败，重试 detailPairRetryTimes：" + detailPairRetryTimes);
                                                    String psd = (String)SPUtils.get("newpwd", "");
                                                    BusinessManager.getInstance().setPsd(psd);
                                                    bridgeDevice.pair(this);
                                                }
                                                else
                                                {
                                                    detailPairRetryTimes = 0;
                                                    if (isAllowCallBack() && businessCallBack != null)
                                                    {
                                                        setAllowCallBack(false);
                                                        businessCallBack.onFail(907, null, null);
                                                    }
                                                    LogUtils.d("Jas", "8");
                                                    setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                                    disConnect();
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        if (isAllowCallBack() && businessCallBack != null)
                                        {
                                            setAllowCallBack(false);
                                            LogUtils.d("jas", "gatt连接错误903=====10");
                                            businessCallBack.onFail(903, null, null);
                                        }
                                        LogUtils.d("Jas", "9");
                                        setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                        disConnect();
                                    }
                                }
                                else
                                {
                                    if (isAllowCallBack() && businessCallBack != null)
                                    {
                                        setAllowCallBack(false);
                                        LogUtils.d("jas", "gatt连接错误903=====11");
                                        businessCallBack.onFail(903, null, null);
                                    }
                                    LogUtils.d("Jas", "122");
                                    setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                    disConnect();
                                }
                            }
                            else
                            {
                                // Any other business gets one direct reconnect per session and
                                // reports 903 on the next drop. Both netType branches below act
                                // the same and differ only in their log lines.
                                testRetryGattTimes++;
                                retryGattTimes++;
                                LogUtils.d("Jas", "GATT重连");
                                if (BusinessManager.getInstance().getNetType() == 1)
                                {
                                    if (retryGattTimes == 1)
                                    {
                                        LogUtils.d("Jas", "直接重连888");
                                        reconnectByGatt(gatt);
                                    }
                                    else
                                    {
                                        if (isAllowCallBack() && businessCallBack != null)
                                        {
                                            setAllowCallBack(false);
                                            LogUtils.d("jas", "gatt连接错误903=====12");
                                            businessCallBack.onFail(903, null, null);
                                        }
                                        LogUtils.d("Jas", "131422");
                                        setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                        disConnect();
                                    }
                                }
                                else
                                {
                                    if (retryGattTimes == 1)
                                    {
                                        LogUtils.d("Jas", "直接重连999");
                                        reconnectByGatt(gatt);
                                    }
                                    else
                                    {
                                        if (isAllowCallBack() && businessCallBack != null)
                                        {
                                            setAllowCallBack(false);
                                            LogUtils.d("jas", "gatt连接错误903=====13");
                                            businessCallBack.onFail(903, null, null);
                                        }
                                        LogUtils.d("Jas", "13113422");
                                        setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
                                        disConnect();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 查询到服务后直接调用业务的连接成功的逻辑
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery status is ignored and the state is left as it was. If it was
            // connecting, the watchdog reports 903 once its ten seconds run out.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                connectState = STATE_CONNECTED;
                LogUtils.d("Jas", "Service服务发现");
                // Fires once per attempt: the callback is cleared after use and comes back only
                // through an accidental drop or the next connect(). Repeated discoveries on a
                // stable link therefore report nothing.
                if (connectGattCallBack != null)
                {
                    clearGattConnectStateCheckTask();
                    connectGattCallBack.onSuccess(200, null, null);
                    connectGattCallBack = null;
                    DeviceManager.getInstance().setLastConnectDevice();
                }
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // 去处理发来的数据
            UUID curUUID = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            
            // Notify-data and brief-scan notifications go to BLEReceiver as raw bytes. All other
            // characteristics are first decoded by BLEPacketUtil.readData.
            if (curUUID.toString().equalsIgnoreCase(BLEUUID.NOTIFY_DATA_UUID.toString()))
            {
                LogUtils.d("Jas", curUUID.toString() + " 1收到设备返回源数据 " + ByteUtil.byteToHexStringNoBlank(value));
                BLEReceiver.getInstance().processNotifyPacket(value);
            }
            else if (curUUID.toString().equalsIgnoreCase(BLEUUID.BRIEF_SCAN_UUID.toString()))
            {
                LogUtils.d("Jas", curUUID.toString() + " 2收到设备返回源数据 " + ByteUtil.byteToHexStringNoBlank(value));
                BLEReceiver.getInstance().processBriefScanPacket(value);
            }
            else
            {
                final byte[] data = BLEPacketUtil.readData(value);
                // Decoded packets are processed under the class lock, one at a time. A null from
                // readData means the notification is dropped.
                synchronized (OPGATTAdapter.class)
                {
                    // 数据有效
                    if (data != null)
                    {
                        LogUtils.d("Jas", curUUID.toString() + " 3收到设备返回源数据 " + ByteUtil.byteToHexStringNoBlank(data));
                        BLEReceiver.getInstance().ProcessBLEPacket(data);
                    }
                }
            }
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            LogUtils.d("Jas", "读到firmwareRevisionChar");
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only the firmware revision characteristic is handled: it is kept, and a waiting read
            // callback fires once and is cleared. All other reads are ignored.
            if (characteristic.getUuid().toString().equalsIgnoreCase(BLEUUID.FIRMWARE_REVISION_UUID.toString()))
            {
                firmwareRevisionChar = characteristic;
                if (readCharacteristicCallBack != null)
                {
                    readCharacteristicCallBack.onSuccess(200, null, null);
                    readCharacteristicCallBack = null;
                }
            }
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Drives the no-wait OTA. Each successful write sends the next package. A write with
            // any other status ends the chain, and the OTA caller gets that status as a failure.
            if (otaSendType == TYPE_OTA_NO_WAIT)
            {
                if (nextPackageCanWrightCallBack != null)
                {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        nextPackageCanWrightCallBack.onSuccess(200, null, null);
                    }
                    else
                    {
                        LogUtils.d("Jas", "gatt 状态异常：" + status);
                        nextPackageCanWrightCallBack.onFail(status, null, null);
                    }
                }
            }
        }
        
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);
            // Only logs; the new MTU is neither stored nor passed to the packet splitting.
            LogUtils.d("Jas", "onMtuChanged: mtu = " + mtu);
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED)
            {
                // 信号太弱了,超出范围
                if (BLEApplication.isAppOnForeground())
                {
                    // The threshold comes from preferences under rssi_down, default -80, and must
                    // be stored as an int; readings of 0 or above never count. With the one-second
                    // poll, 11 consecutive weak readings (about eleven seconds) trigger a switch.
                    // A reading at or above the threshold resets the count, while background
                    // readings leave it untouched.
                    if (rssi < (int)SPUtils.get("rssi_down", -80) && rssi < 0)
                    {
                        rssiNotEnoughTimes++;
                        if (rssiNotEnoughTimes > 10)
                        {
                            rssiNotEnoughTimes = 0;
                            // 正在连接的时候不切换网络
                            if (getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING)
                            {
                                LogUtils.d("Jas", "当前业务: " + BusinessManager.getInstance().getCurrentBusiness());
                                if (BusinessManager.getInstance().isAllowProcessData() && getConnectState() == STATE_CONNECTED)
                                {
                                    // Marked manual before connectNewNet, so the drop it causes
                                    // does not start accidental-drop recovery.
                                    setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                                    BusinessManager.getInstance().connectNewNet(businessCallBack, false);
                                }
                            }
                        }
                    }
                    else
                    {
                        rssiNotEnoughTimes = 0;
                    }
                }
            }
        }
    }
    
    public void gattData(final byte[] data)
    {
        if (mBluetoothGatt != null)
        {
            // Splits the payload into chunks with BLEPacketUtil.unmountData; each chunk becomes
            // one characteristic write.
            final List<byte[]> sendBuffer = BLEPacketUtil.unmountData(data);
            // Unless servicetype is SERVICETYPE_DATA, the services are looked up again and
            // notification is enabled on the send, notify and (if present) brief-scan
            // characteristics. If the mesh service is missing, sendChar keeps what an earlier
            // lookup found.
            if (servicetype != SERVICETYPE_DATA)
            {
                RxService = mBluetoothGatt.getService(BLEUUID.MESH_SERVICE_UUID);
                briefService = mBluetoothGatt.getService(BLEUUID.BRIEF_SERVICE_UUID);
                if (RxService != null)
                {
                    notifyChar = RxService.getCharacteristic(BLEUUID.NOTIFY_DATA_UUID);
                    sendChar = RxService.getCharacteristic(BLEUUID.SEND_DATA_UUID);
                    mBluetoothGatt.setCharacteristicNotification(sendChar, true);
                    mBluetoothGatt.setCharacteristicNotification(notifyChar, true);
                    if (briefService != null)
                    {
                        briefChar = briefService.getCharacteristic(BLEUUID.BRIEF_SCAN_UUID);
                        mBluetoothGatt.setCharacteristicNotification(briefChar, true);
                    }
                }
            }
            else
            {
                LogUtils.d("Jas", "servicetype不正确");
            }
            // Writes run on the shared pool, so the caller is not blocked. Chunks go out without
            // response, 50 ms apart; three chunks, for example, take about 150 ms. The gatt field
            // is checked before each write because a disconnect on another thread can clear it
            // mid-loop.
            if (sendChar != null)
            {
                BLEApplication.getOPThreadPool().execute(new Runnable()
                {
                
                    @Override
                    public void run()
                    {
                        for (final byte[] buffer : sendBuffer)
                        {
                            sendChar.setValue(buffer);
                            LogUtils.d("Jas", "开始发送数据" + ByteUtil.byteToHexStringNoBlank(buffer));
                            sendChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            if (mBluetoothGatt != null)
                            {
                                if (sendChar != null)
                                {
                                    mBluetoothGatt.writeCharacteristic(sendChar);
                                }
                            }
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                                SystemClock.sleep(50);
                                LogUtils.d(TAG, "发送蓝牙数据线程休眠被打断");
                            }
                        }
                    }
                });
            }
            else
            {
                LogUtils.d("Jas", "sendChar = null ");
            }
        }
        else
        {
            LogUtils.d("Jas", "mBluetoothGatt = null ");
        }
    }
    
    public void gattLightDemoData(final byte[] data)
    {
        // Sends only on a fully connected link; in any other state the call returns without
        // sending.
        if (mBluetoothGatt != null && connectState == STATE_CONNECTED)
        {
            final List<byte[]> sendBuffer = BLEPacketUtil.unmountData(data);
            if (servicetype != SERVICETYPE_DATA)
            {
                // Points the shared RxService and sendChar at the light demo service. A later
                // gattData call replaces them only if it finds the mesh service.
                RxService = mBluetoothGatt.getService(BLEUUID.LIGHT_DEMO_SERVICE_UUID);
                if (RxService != null)
                {
                    sendChar = RxService.getCharacteristic(BLEUUID.LIGHT_DEMO_CHARA_UUID);
                    mBluetoothGatt.setCharacteristicNotification(sendChar, true);
                }
            }
            if (RxService != null)
            {
                BLEApplication.getOPThreadPool().execute(new Runnable()
                {
                
                    @Override
                    public void run()
                    {
                        for (final byte[] buffer : sendBuffer)
                        {
                            sendChar.setValue(buffer);
                            sendChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            // Copied to a local once per chunk, so the null check and the write
                            // use the same object even if a disconnect clears the field between
                            // them.
                            BluetoothGatt gatt = mBluetoothGatt;
                            if (gatt != null)
                            {
                                gatt.writeCharacteristic(sendChar);
                            }
                            // Chunks here are spaced 20 ms apart, against 50 ms in gattData.
                            try
                            {
                                Thread.sleep(20);
                            }
                            catch (InterruptedException e)
                            {
                                SystemClock.sleep(20);
                            }
                        }
                    }
                });
            }
        }
    }
    
    public void gattInnoDemoData(final byte[] data)
    {
        // Writes the payload as a single unsplit write-without-response to the mesh send
        // characteristic. Unlike gattData, it enables notification on the send characteristic
        // only.
        if (mBluetoothGatt != null && connectState == STATE_CONNECTED)
        {
            if (servicetype != SERVICETYPE_DATA)
            {
                RxService = mBluetoothGatt.getService(BLEUUID.MESH_SERVICE_UUID);
                if (RxService != null)
                {
                    sendChar = RxService.getCharacteristic(BLEUUID.SEND_DATA_UUID);
                    mBluetoothGatt.setCharacteristicNotification(sendChar, true);
                }
            }
            if (RxService != null)
            {
                BLEApplication.getOPThreadPool().execute(new Runnable()
                {
                
                    @Override
                    public void run()
                    {
                        sendChar.setValue(data);
                        sendChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (gatt != null)
                        {
                            gatt.writeCharacteristic(sendChar);
                        }
                    }
                });
            }
        }
    }
    
    public void gattOta(final byte[] data, IMsgCallBack callBack)
    {
        // Needs a connected link. Every rejected case only logs, so callBack hears nothing then.
        if (mBluetoothGatt != null && connectState == STATE_CONNECTED)
        {
            // 拆包
            final List<byte[]> sendBuffer = BLEPacketUtil.unmountOTAData(data);
            if (servicetype != SERVICETYPE_OTA)
            {
                otaService = mBluetoothGatt.getService(BLEUUID.OTA_SERVICE_UUID);
                deviceInfo = mBluetoothGatt.getService(BLEUUID.DEVICE_INFO_UUID);
                // Both the OTA and device-information services must be present before sending
                // starts, although only the OTA data characteristic is written.
                if (otaService != null && deviceInfo != null)
                {
                    OTAChar = otaService.getCharacteristic(BLEUUID.OTA_DATA_UUID);
                    mBluetoothGatt.setCharacteristicNotification(OTAChar, true);
                    readyToSendOta(callBack, sendBuffer);
                }
                else
                {
                    LogUtils.d("Jasota", "otaService is null");
                }
            }
            else
            {
                LogUtils.d("Jasota", "serviceType not SERVICETYPE_OTA");
            }
        }
        else
        {
            LogUtils.d("Jasota", " not mBluetoothGatt != null && connectState == STATE_CONNECTED");
        }
    }
    
    private void readyToSendOta(final IMsgCallBack callBack, final List<byte[]> sendBuffer)
    {
        if (OTAChar != null)
        {
            int properties = OTAChar.getProperties();
            LogUtils.d("Jas", "properties = " + properties);
            // Write type follows the characteristic: write-without-response when its properties
            // allow it, otherwise the default acknowledged write.
            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
            {
                OTAChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            else
            {
                OTAChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            // Always picks the no-wait mode, so pacing comes from write confirmations rather than
            // from a timer.
            otaSendType = TYPE_OTA_NO_WAIT;
            otaTransSuccess = false;
            // Interrupting an earlier OTA thread can only reach it during its wait before package
            // 0. Its catch then starts a full SystemClock.sleep, which ignores interrupts.
            if (otaThread != null)
            {
                otaThread.interrupt();
            }
            otaThreadCanRun = true;
            otaThread = new Thread(new Runnable()
            {
            
                @Override
                public void run()
                {
                    sendOtaPackageNum = 0;
                    // A setOtaThreadCanRun(false) between start() and this check cancels the
                    // transfer before anything is written.
                    if (!otaThreadCanRun)
                    {
                        return;
                    }
                    if (otaSendType == TYPE_OTA_NO_WAIT)
                    {
                        startTime = System.currentTimeMillis();
                        // Only package 0 goes out on this thread. Each successful write
                        // confirmation calls onSuccess below, which advances the shared counter
                        // and sends the next package from the GATT callback thread; a failed write
                        // passes its status to callBack as the failure code.
                        sendOtaPackage(sendOtaPackageNum, sendBuffer, callBack, new IMsgCallBack()
                        {
                            @Override
                            public void onSuccess(int command, String figerPrint, List<?> dataList)
                            {
                                sendOtaPackageNum++;
                                sendOtaPackage(sendOtaPackageNum, sendBuffer, callBack, this);
                            }
                            
                            @Override
                            public void onFail(int command, String errorMessage, List<?> dataList)
                            {
                                callBack.onFail(command, errorMessage, dataList);
                            }
                        });
                    }
                    else if (otaSendType == TYPE_OTA_60MS)
                    {
                        // Timer-paced mode: one package every 60 ms, stopping as soon as the link
                        // is gone or no longer connected.
                        for (int i = 0; i < sendBuffer.size(); i++)
                        {
                            sendOtaPackage(i, sendBuffer, callBack, null);
                            try
                            {
                                Thread.sleep(60);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                                SystemClock.sleep(60);
                            }
                            if (mBluetoothGatt == null || getConnectState() != STATE_CONNECTED)
                            {
                                return;
                            }
                        }
                    }
                }
            });
            otaThread.start();
        }
        else
        {
            LogUtils.d("Jas", "OTACHAR is null");
        }
    }
    
    private void sendOtaPackage(final int index, final List<byte[]> sendBuffer, IMsgCallBack callBack, IMsgCallBack nextPackageCanWrightCallBack)
    {
        // Package 0 registers the chain callback so that onCharacteristicWrite can find it; later
        // packages leave the field alone.
        if (index == 0)
        {
            this.nextPackageCanWrightCallBack = nextPackageCanWrightCallBack;
        }
        final byte[] sendByteBuffer = sendBuffer.get(index);
        // Progress as a fraction. For example, index 30 of 120 packages gives 31/120 ≈ 0.258,
        // which is broadcast as 25 after truncation.
        double total = (double)((double)(index + 1) / (double)sendBuffer.size());
        OTAChar.setValue(sendByteBuffer);
        if (mBluetoothGatt != null && getConnectState() == STATE_CONNECTED)
        {
            // Broadcasts progress on every 30th package and on the last. For 100 packages that is
            // indices 0, 30, 60, 90 and 99, reporting 1, 31, 61, 91 and 100 percent.
            if ((index % 30 == 0) || index == sendBuffer.size() - 1)
            {
                Intent intent = new Intent("OTA_TRANS_FIREWARE");
                intent.putExtra("progress", (int)(total * 100));
                BroadCastManager.getInstance().sendBroadCast(intent);
            }
            // Waits two seconds before the first package and 300 ms before the second. Both waits
            // block the current thread, which is the OTA thread for package 0 and the GATT
            // callback thread for package 1.
            if (index == 0)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    SystemClock.sleep(2000);
                }
            }
            if (index == 1)
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    SystemClock.sleep(300);
                }
            }
            if (mBluetoothGatt != null)
            {
                mBluetoothGatt.writeCharacteristic(OTAChar);
            }
            // Success is reported as soon as the last write is issued, not when it is confirmed.
            // Clearing the chain field then stops confirmations from sending more packages. With a
            // single package, index 0 is both first and last: it registers, waits two seconds,
            // writes and reports.
            if (index == sendBuffer.size() - 1)
            {
                LogUtils.d("Jas", "包发完  回调 总用时：" + (System.currentTimeMillis() - startTime) / 1000.0 + "秒");
                callBack.onSuccess(200, null, null);
                this.nextPackageCanWrightCallBack = null;
            }
        }
        else
        {
            // Link gone mid-transfer: the state is marked manual so the drop stays quiet, the link
            // is closed and the thread is told to stop. callBack gets no failure from this path.
            LogUtils.d("Jas", "12");
            setGattConnectStateType(STATE_BREAK_CONNECT_MANNUAL);
            disConnect();
            otaThread.interrupt();
            otaThreadCanRun = false;
        }
    }
    
    public void setRetryGattTimes(int retryGattTimes)
    {
        this.retryGattTimes = retryGattTimes;
    }
    
    /**
     * Cleared by failure paths before they report. The paths that test it report only while it is
     * set.
     */
    public void setAllowCallBack(boolean isallowCallBack)
    {
        isAllowCallBack = isallowCallBack;
    }
    
    public void setBusinessCallBack(IMsgCallBack businessCallBack)
    {
        this.businessCallBack = businessCallBack;
    }
    
    public void setConnectState(int connectState)
    {
        this.connectState = connectState;
    }
    
    /**
     * Reset to false by readyToSendOta when a transfer starts; within this class, only this setter
     * can set it to true.
     */
    public void setOTATransSuccess(boolean otaTransSuccess)
    {
        this.otaTransSuccess = otaTransSuccess;
    }
    
    public boolean isOtaTransSuccess()
    {
        return otaTransSuccess;
    }
    
    public void setOtaThreadCanRun(boolean otaThreadCanRun)
    {
        this.otaThreadCanRun = otaThreadCanRun;
    }
    
    /**
     * Same effect as setConnectState. Callers use it before disConnect() to choose the branch the
     * coming drop event takes.
     */
    public void setGattConnectStateType(int gattDisconnectType)
    {
        this.connectState = gattDisconnectType;
    }
    
    /**
     * Main-looper handler that carries only the connection watchdog, so the watchdog's timeout
     * always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    
    public boolean isStopSendCommandOneByOne()
    {
        return stopSendCommandOneByOne;
    }
    
    public void setStopSendCommandOneByOne(boolean stopSendCommandOneByOne)
    {
        this.stopSendCommandOneByOne = stopSendCommandOneByOne;
    }
}
