/*
 * Holds everything known about one Bluetooth mesh device found by scanning: identity (SKU, class,
 * MAC, UUID, name, signal strength), scan bookkeeping (broadcast count, first-seen time), mesh
 * provisioning data (keys, addresses, IV index and flags, models, element count) and retry
 * counters. The object is a plain mutable bean filled through setters after the no-argument
 * constructor. It can be passed between Android components as a Parcelable. writeToParcel writes
 * the fields in one fixed sequence, and CREATOR rebuilds the object through the Parcel
 * constructor, which reads them back in that same sequence. getMeshMac derives a colon-separated
 * form of the stored MAC string.
 */
package com.ixvizo.sig.oppleblesiglib.opplebean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ScanDevice implements Parcelable {

    /**
     * Only the lowest bit is set, so the constant equals 1.
     */
    public static final byte SUPPORT_FAST = 0b0000_0001;
    /**
     * MeshType starts at this value, so a device built with the no-argument constructor reports -1
     * until setMeshType is called.
     */
    public static final int TYPE_NOT_KNOWN = -1;
    public static final int TYPE_MESH_SIGMESH = 3;

    private String ClassSku;
    /**
     * Sku and Cls are shorts but travel through the Parcel as ints. writeInt sign-extends them and
     * the constructor casts back with (short), so every short survives the round trip. For
     * example, -2 is written as 0xFFFFFFFE and read back as -2.
     */
    private short Sku;
    private short Cls;
    /**
     * Protected, so subclasses may assign it directly. It is parceled as a single byte, 1 for true
     * and 0 for false.
     */
    protected boolean IsWindow;
    private int FireWareLength;/* 固件长度 */
    private int OtaRetryTimes;/* OTA重试次数 */
    private boolean IsPair;/* 是否需要连接 */
    private int BroadGetCount;/* 被广播数量 */

    private long FirstBroadGetTime;/* 第一次被广播获取时间 */
    private int FirmVersion;
    private boolean IsIxvizo;
    private int ReProvisioningCnt;
    private int ReConnectCnt;/* 重连接数 */
    private String NetKey;
    private int UnicastAddress;
    private int ServerAddress;
    private int NetWorkKeyIndex;
    /**
     * IvUpdateFlag and KeyRefreshFlag are kept as raw bytes and parceled with writeByte/readByte,
     * so any byte value, not just 0 or 1, is preserved.
     */
    private byte IvUpdateFlag;
    private byte KeyRefreshFlag;
    private int IvIndex;
    private String AuthValue;
    private String DeviceKey;
    private String rootCert;
    private String DeviceUUID;
    private String Mac;
    private int rssi;
    public String DeviceName;

    private int ProvisionStatus;
    /**
     * This initial value applies only to the no-argument constructor. The Parcel constructor
     * overwrites it with whatever value was written.
     */
    protected int MeshType = TYPE_NOT_KNOWN;
    /**
     * May be null. writeIntArray and createIntArray carry null through the Parcel as null, and a
     * non-null array as its length followed by its elements.
     */
    private int[] Models;
    private int AppKeyIndex;
    private int ElementCount;
    private String ShowMac;
    private byte SupportFast;
    private BluetoothDevice bluetoothDevice;
    public int isLower;



    /**
     * Leaves every field at its Java default except MeshType, which becomes TYPE_NOT_KNOWN.
     * Callers populate the rest through the setters.
     */
    public ScanDevice() {
    }


    /**
     * Must read fields in exactly the order writeToParcel writes them. A Parcel stores no field
     * names, so a missing or swapped read shifts every later value into the wrong field. A new
     * field therefore needs a matching write and read at the same position. Booleans are decoded
     * as true for any nonzero byte.
     */
    protected ScanDevice(Parcel in) {
        ClassSku = in.readString();
        Sku = (short) in.readInt();
        Cls = (short) in.readInt();
        IsWindow = in.readByte() != 0;
        FireWareLength = in.readInt();
        OtaRetryTimes = in.readInt();
        IsPair = in.readByte() != 0;
        BroadGetCount = in.readInt();
        FirstBroadGetTime = in.readLong();
        FirmVersion = in.readInt();
        IsIxvizo = in.readByte() != 0;
        ReProvisioningCnt = in.readInt();
        ReConnectCnt = in.readInt();
        NetKey = in.readString();
        UnicastAddress = in.readInt();
        ServerAddress = in.readInt();
        NetWorkKeyIndex = in.readInt();
        IvUpdateFlag = in.readByte();
        KeyRefreshFlag = in.readByte();
        IvIndex = in.readInt();
        AuthValue = in.readString();
        DeviceKey = in.readString();
        rootCert = in.readString();
        DeviceUUID = in.readString();
        Mac = in.readString();
        rssi = in.readInt();
        MeshType = in.readInt();
        Models = in.createIntArray();
        AppKeyIndex = in.readInt();
        ProvisionStatus = in.readInt();
        DeviceName = in.readString();
        ElementCount = in.readInt();
        ShowMac = in.readString();
        SupportFast = in.readByte();
    }

    /**
     * Android looks up a Parcelable's factory through this exact public static field name when
     * unparceling, so it must keep that name and signature.
     */
    public static final Creator<ScanDevice> CREATOR = new Creator<ScanDevice>() {
        @Override
        public ScanDevice createFromParcel(Parcel in) {
            return new ScanDevice(in);
        }

        @Override
        public ScanDevice[] newArray(int size) {
            // Returns an array of the requested size filled with nulls; the framework fills the
            // slots when unparceling a typed array.
            return new ScanDevice[size];
        }
    };

    public String getAuthValue() {
        return AuthValue;
    }

    public void setAuthValue(String authValue) {
        AuthValue = authValue;
    }

    public int getAppKeyIndex() {
        return AppKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        AppKeyIndex = appKeyIndex;
    }

    public int getMeshType() {
        return MeshType;
    }

    public void setMeshType(int meshType) {
        MeshType = meshType;
    }

    public String getClassSku() {
        return ClassSku;
    }

    public void setClassSku(String classSku) {
        ClassSku = classSku;
    }

    public short getSku() {
        return Sku;
    }

    public void setSku(short sku) {
        Sku = sku;
    }

    public short getCls() {
        return Cls;
    }

    public void setCls(short cls) {
        Cls = cls;
    }

    public boolean isWindow() {
        return IsWindow;
    }

    public void setWindow(boolean window) {
        IsWindow = window;
    }

    public int getFireWareLength() {
        return FireWareLength;
    }

    public void setFireWareLength(int fireWareLength) {
        FireWareLength = fireWareLength;
    }

    public boolean isPair() {
        return IsPair;
    }

    public void setPair(boolean pair) {
        IsPair = pair;
    }

    public int getBroadGetCount() {
        return BroadGetCount;
    }

    public void setBroadGetCount(int broadGetCount) {
        BroadGetCount = broadGetCount;
    }

    public long getFirstBroadGetTime() {
        return FirstBroadGetTime;
    }

    public void setFirstBroadGetTime(long firstBroadGetTime) {
        FirstBroadGetTime = firstBroadGetTime;
    }

    public int getFirmVersion() {
        return FirmVersion;
    }

    public void setFirmVersion(int firmVersion) {
        FirmVersion = firmVersion;
    }

    public boolean isIxvizo() {
        return IsIxvizo;
    }

    public void setIxvizo(boolean ixvizo) {
        IsIxvizo = ixvizo;
    }

    public int getReProvisioningCnt() {
        return ReProvisioningCnt;
    }

    public void setReProvisioningCnt(int reProvisioningCnt) {
        ReProvisioningCnt = reProvisioningCnt;
    }

    public int getReConnectCnt() {
        return ReConnectCnt;
    }

    public void setReConnectCnt(int reConnectCnt) {
        ReConnectCnt = reConnectCnt;
    }

    public String getNetKey() {
        return NetKey;
    }

    public void setNetKey(String netKey) {
        NetKey = netKey;
    }

    public int getUnicastAddress() {
        return UnicastAddress;
    }

    public void setUnicastAddress(int unicastAddress) {
        UnicastAddress = unicastAddress;
    }

    public int getServerAddress() {
        return ServerAddress;
    }

    public void setServerAddress(int serverAddress) {
        ServerAddress = serverAddress;
    }

    public int getNetWorkKeyIndex() {
        return NetWorkKeyIndex;
    }

    public void setNetWorkKeyIndex(int netWorkKeyIndex) {
        NetWorkKeyIndex = netWorkKeyIndex;
    }

    public byte getIvUpdateFlag() {
        return IvUpdateFlag;
    }

    public void setIvUpdateFlag(byte ivUpdateFlag) {
        IvUpdateFlag = ivUpdateFlag;
    }

    public byte getKeyRefreshFlag() {
        return KeyRefreshFlag;
    }

    public void setKeyRefreshFlag(byte keyRefreshFlag) {
        KeyRefreshFlag = keyRefreshFlag;
    }

    public int getIvIndex() {
        return IvIndex;
    }

    public void setIvIndex(int ivIndex) {
        IvIndex = ivIndex;
    }

    public String getDeviceKey() {
        return DeviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        DeviceKey = deviceKey;
    }

    public void setRootCert(String rootCert) {
        this.rootCert = rootCert;
    }

    public String getDeviceUUID() {
        return DeviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        DeviceUUID = deviceUUID;
    }

    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }


    /**
     * Zero means the parceled data contains no file descriptors needing special handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format that the Parcel constructor depends on. Any
     * reordering or insertion must be mirrored there, or objects rebuilt from a Parcel get
     * misaligned fields. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ClassSku);
        // writeInt widens the short Sku; the constructor narrows it back with a cast.
        dest.writeInt(Sku);
        dest.writeInt(Cls);
        // Booleans are encoded as a single byte, 1 or 0, because they are written with writeByte.
        dest.writeByte((byte) (IsWindow ? 1 : 0));
        dest.writeInt(FireWareLength);
        dest.writeInt(OtaRetryTimes);
        dest.writeByte((byte) (IsPair ? 1 : 0));
        dest.writeInt(BroadGetCount);
        dest.writeLong(FirstBroadGetTime);
        dest.writeInt(FirmVersion);
        dest.writeByte((byte) (IsIxvizo ? 1 : 0));
        dest.writeInt(ReProvisioningCnt);
        dest.writeInt(ReConnectCnt);
        dest.writeString(NetKey);
        dest.writeInt(UnicastAddress);
        dest.writeInt(ServerAddress);
        dest.writeInt(NetWorkKeyIndex);
        dest.writeByte(IvUpdateFlag);
        dest.writeByte(KeyRefreshFlag);
        dest.writeInt(IvIndex);
        dest.writeString(AuthValue);
        dest.writeString(DeviceKey);
        dest.writeString(rootCert);
        dest.writeString(DeviceUUID);
        dest.writeString(Mac);
        dest.writeInt(rssi);
        dest.writeInt(MeshType);
        // A null Models array is written as a null marker rather than a length, and createIntArray
        // returns null for it.
        dest.writeIntArray(Models);
        dest.writeInt(AppKeyIndex);
        dest.writeInt(ProvisionStatus);
        dest.writeString(DeviceName);
        dest.writeInt(ElementCount);
        dest.writeString(ShowMac);
        dest.writeByte(SupportFast);
    }

    /**
     * Inserts a colon after every two characters, but only when Mac is exactly 12 characters long.
     * For example, "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Any other length returns an empty
     * string, and a null Mac throws NullPointerException from the length call. The string's
     * characters are not checked to be hexadecimal.
     */
    public String getMeshMac() {
        StringBuffer sb = new StringBuffer();
        // With 12 characters, the six substring ranges 0-2 through 10-12 each take two characters
        // and together cover the whole string.
        if (Mac.length() == 12) {
            sb.append(Mac.substring(0, 2)).append(":")
                    .append(Mac.substring(2, 4)).append(":")
                    .append(Mac.substring(4, 6)).append(":")
                    .append(Mac.substring(6, 8)).append(":")
                    .append(Mac.substring(8, 10)).append(":")
                    .append(Mac.substring(10, 12));
        }
        return sb.toString();
    }



    /**
     * Builds a one-line dump of the fields for logging. Models is printed through Arrays.toString,
     * giving "[1, 2]" or "null" instead of an array identity hash. MeshType appears under the
     * label DeviceType.
     */
    @Override
    public String toString() {
        return "BridgeDevice{" +
                "ClassSku='" + ClassSku + '\'' +
                ", Sku=" + Sku +
                ", Cls=" + Cls +
                ", IsWindow=" + IsWindow +
                ", FireWareLength=" + FireWareLength +
                ", OtaRetryTimes=" + OtaRetryTimes +
                ", IsPair=" + IsPair +
                ", BroadGetCount=" + BroadGetCount +
                ", FirstBroadGetTime=" + FirstBroadGetTime +
                ", FirmVersion='" + FirmVersion + '\'' +
                ", IsIxvizo=" + IsIxvizo +
                ", ReProvisioningCnt=" + ReProvisioningCnt +
                ", ReConnectCnt=" + ReConnectCnt +
                ", NetKey='" + NetKey + '\'' +
                ", UnicastAddress=" + UnicastAddress +
                ", ServerAddress=" + ServerAddress +
                ", NetWorkKeyIndex=" + NetWorkKeyIndex +
                ", IvUpdateFlag=" + IvUpdateFlag +
                ", KeyRefreshFlag=" + KeyRefreshFlag +
                ", IvIndex=" + IvIndex +
                ", AuthValue='" + AuthValue + '\'' +
                ", DeviceKey='" + DeviceKey + '\'' +
                ", rootCert='" + rootCert + '\'' +
                ", DeviceUUID='" + DeviceUUID + '\'' +
                ", Mac='" + Mac + '\'' +
                ", rssi=" + rssi +
                ", DeviceName='" + DeviceName + '\'' +
                ", ProvisionStatus=" + ProvisionStatus +
                ", DeviceType=" + MeshType +
                ", Models=" + Arrays.toString(Models) +
                ", AppKeyIndex=" + AppKeyIndex +
                ", ElementCount=" + ElementCount +
                ", SupportFast=" + SupportFast +
                '}';
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public int getProvisionStatus() {
        return ProvisionStatus;
    }

    public void setProvisionStatus(int provisionStatus) {
        ProvisionStatus = provisionStatus;
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes to its elements are
     * visible in this object and are parceled later.
     */
    public int[] getModels() {
        return Models;
    }

    /**
     * Stores the given reference without copying, so the caller and this object share one array
     * afterwards.
     */
    public void setModels(int[] models) {
        Models = models;
    }

    /**
     * Setting the element count does not resize or check the Models array; the two values are
     * stored independently.
     */
    public void setElementCount(int elementCount) {
        ElementCount = elementCount;
    }

    public int getElementCount() {
        return ElementCount;
    }

    public int getOtaRetryTimes() {
        return OtaRetryTimes;
    }

    public void setOtaRetryTimes(int otaRetryTimes) {
        OtaRetryTimes = otaRetryTimes;
    }

    public String getRootCert() {
        return rootCert;
    }

    public String getShowMac() {
        return ShowMac;
    }

    public void setShowMac(String showMac) {
        ShowMac = showMac;
    }

    /**
     * Returns the raw stored byte; callers can test individual capabilities by masking it, for
     * example with SUPPORT_FAST.
     */
    public byte getSupportFast() {
        return SupportFast;
    }

    public void setSupportFast(byte supportFast) {
        SupportFast = supportFast;
    }

    public void otaSingleDevice(short vendorId, short length, short appKeyIndex){

    }


    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
