/*
 * Describes one Bluetooth mesh device as a mutable holder of scan data, provisioning keys,
 * addresses, network flags and feature states, and lets it travel between Android components as a
 * Parcelable. Values go in through the setters and come back through the getters. writeToParcel
 * and the Parcel constructor move every field in one fixed order, and CREATOR ties that
 * constructor to the platform's unparceling. getMeshMac turns the stored 12-character mac into
 * colon-separated form, and toString dumps most fields for logging.
 */
package com.ixvizo.sig.oppleblesiglib.opplebean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BridgeDevice implements Parcelable {

    /**
     * Marker for an unknown value; both ServerAddress and MeshType start at it rather than at 0.
     */
    public static final int TYPE_NOT_KNOWN  = -1;
    /**
     * Mesh type value that can be stored in the int field MeshType, in place of the TYPE_NOT_KNOWN
     * default.
     */
    public static final int TYPE_MESH_SIGMESH = 3;

    public static final byte SUPPORT_FAST = 0x01;

    private int FireWareLength;
    private int OtaRetryTimes;
    private boolean IsPair;//是否已配对
    private int BroadGetCount;
    private long FirstBroadGetTime;
    private int FirmVersion;
    private boolean IsIxvizo;
    private int ReProvisioningCnt;
    private int ReConnectCnt;

    /**
     * Starts as an empty string rather than null, so an unset key prints as empty in toString.
     */
    private String NetKey = "";
    private int UnicastAddress;
    /**
     * Stays at TYPE_NOT_KNOWN (-1) until setServerAddress or the Parcel constructor gives it a
     * real value.
     */
    private int ServerAddress = TYPE_NOT_KNOWN;
    private int NetWorkKeyIndex;
    private byte IvUpdateFlag;
    private byte KeyRefreshFlag;
    private int IvIndex;
    private String AuthValue;
    private String DeviceKey;
    private String rootCert;//设备根证书
    private short Cls;
    private short Sku;
    private String ClassSku;
    private String DeviceUUID;
    /**
     *从广播包中获取的mac
     */
    private String Mac = "";
    private int rssi;
    /**
     * 中断上报的名称
     */
    public String DeviceName;
    //认证状态
    private int ProvisionStatus;//-1:初始化状态,0:已入网设备 ,1:认证中，2，信任的设备(可控)
    /**
     * 广播包处理节点获取的设备类型
     */
    protected int MeshType = TYPE_NOT_KNOWN;
    /**
     * 中断上报模组类型
     */
    private int[] Models;
    /**
     * Protected like MeshType, so subclasses can set it directly; it is carried through the parcel
     * as a single byte.
     */
    protected boolean  IsWindow ;
    //绑定的APPKey值
    private int AppKeyIndex;
    /**
     * 节点包含的元素个数
     */
    private int ElementCount;
    /**
     * 用与显示页面只显示重复4位mac
     */
    private String ShowMac;
    /**
     * 设备是否支持快速模式
     */
    private byte SupportFast;

    /**
     * 是否为低功耗节点  0 普通节点 1 低功耗节点
     */
    private int IsLowPower;
    /**
     * 是否支持通过其它节点转发网络包（即转发功能的状态）OFF 0x00 开 ON 0x01
     */
    private int IsRelay;
    /**
     * 是否支持为其他普通节点提供proxy service(即连接网络和bearer) OFF 0x00 开 ON 0x01节点特征状态
     */
    private int IsCanProxy;
    /**
     * 是否支持低功耗的普通节点，作为其朋友节点； OFF 0x00 开 ON 0x01 是否支持proxy客户端的状态
     */
    private int IsFriend;


    /**
     * Leaves every field at its declared default: Mac and NetKey empty, ServerAddress and MeshType
     * at -1, numbers zero, booleans false, and other references null.
     */
    public BridgeDevice(){

    }

    /**
     * Rebuilds a device by reading fields in exactly the order writeToParcel writes them. The
     * Parcel carries no field names, so adding, removing or reordering a field on one side without
     * the other shifts every later value onto the wrong field.
     */
    protected BridgeDevice(Parcel in) {
        ClassSku = in.readString();
        // Sku and Cls travel as ints and are narrowed back to short. A written short such as -2 is
        // widened to the int -2 and narrows back to -2, so the value survives the round trip.
        Sku = (short) in.readInt();
        Cls = (short) in.readInt();
        // Booleans are stored as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        IsWindow = in.readByte() !=0;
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
        // createIntArray reads the length prefix written by writeIntArray, so a null Models array
        // comes back as null and an empty one comes back as empty.
        Models = in.createIntArray();
        AppKeyIndex = in.readInt();
        ProvisionStatus = in.readInt();
        DeviceName = in.readString();
        ElementCount = in.readInt();
        ShowMac = in.readString();
        SupportFast = in.readByte();

        // The four feature-state ints come last on both sides, and their relative order must match
        // writeToParcel exactly.
        IsLowPower = in.readInt();
        IsRelay = in.readInt();
        IsCanProxy = in.readInt();
        IsFriend = in.readInt();
    }

    /**
     * Android uses this to rebuild BridgeDevice objects and arrays from a Parcel; it must be
     * public, static and named CREATOR for the platform to find it.
     */
    public static final Creator<BridgeDevice> CREATOR = new Creator<BridgeDevice>() {
        @Override
        public BridgeDevice createFromParcel(Parcel in) {
            return new BridgeDevice(in);
        }

        @Override
        public BridgeDevice[] newArray(int size) {
            return new BridgeDevice[size];
        }
    };

    public void otaSingleDevice(short Sno, short SummitVersion, short Size) {
    }

    /**
     * Formats Mac as six colon-separated pairs only when it has exactly 12 characters, so
     * "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Any other length, including the default empty
     * string, yields an empty string.
     */
    public String getMeshMac() {
        StringBuffer meshMac = new StringBuffer();
        if (Mac.length() == 12){
            meshMac.append(Mac.substring(0, 2)).append(":").append(Mac.substring(2, 4))
                    .append(":").append(Mac.substring(4, 6)).append(":").append(Mac.substring(6, 8))
                    .append(":").append(Mac.substring(8, 10)).append(":").append(Mac.substring(10, 12));
        }
        return meshMac.toString();
    }

    @Override
    public String toString() {
        // Labels MeshType as DeviceType and leaves out ShowMac, so the names in log output do not
        // all match the field names.
        return "BridgeDevice{" +
                "ClassSku='" + ClassSku + '\'' +
                ", Sku=" + Sku +
                ", Cls=" + Cls +
                ", IsWindow="+IsWindow+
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
                ", Models="+ Arrays.toString(Models)+
                ", AppKeyIndex="+ AppKeyIndex+
                ", ElementCount="+ ElementCount+
                ", SupportFast="+ SupportFast+

                ", IsLowPower="+ IsLowPower+
                ", IsRelay="+ IsRelay+
                ", IsCanProxy="+ IsCanProxy+
                ", IsFriend="+ IsFriend+
                '}';
    }

    /**
     * Returns 0 because none of the parcelled fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in the exact sequence the Parcel constructor reads them; flags is not
        // consulted.
        dest.writeString(ClassSku);
        // Sku and Cls are widened to int so they can use writeInt; the constructor narrows them
        // back to short.
        dest.writeInt(Sku);
        dest.writeInt(Cls);
        // Each boolean goes out as a single byte, 1 or 0.
        dest.writeByte((byte) (IsWindow ? 1:0));
        dest.writeInt(FireWareLength);
        dest.writeInt(OtaRetryTimes);
        dest.writeByte((byte) (IsPair ? 1 : 0));
        dest.writeInt(BroadGetCount);
        dest.writeLong(FirstBroadGetTime);
        dest.writeInt(FirmVersion);
        dest.writeByte((byte) (IsIxvizo ? 1:0));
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
        // writeIntArray writes the length before the elements, or a negative length for null, and
        // createIntArray in the constructor relies on that prefix.
        dest.writeIntArray(Models);
        dest.writeInt(AppKeyIndex);
        dest.writeInt(ProvisionStatus);
        dest.writeString(DeviceName);
        dest.writeInt(ElementCount);
        dest.writeString(ShowMac);
        dest.writeByte(SupportFast);

        dest.writeInt(IsLowPower);
        dest.writeInt(IsRelay);
        dest.writeInt(IsCanProxy);
        dest.writeInt(IsFriend);
    }

    public int getAppKeyIndex() {
        return AppKeyIndex;
    }

    public String getAuthValue() {
        return AuthValue;
    }

    public int getBroadGetCount() {
        return BroadGetCount;
    }

    public String getClassSku() {
        return ClassSku;
    }

    public short getCls() {
        return Cls;
    }

    public String getDeviceKey() {
        return DeviceKey;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getDeviceUUID() {
        return DeviceUUID;
    }

    public int getElementCount() {
        return ElementCount;
    }

    public int getFireWareLength() {
        return FireWareLength;
    }

    public int getFirmVersion() {
        return FirmVersion;
    }

    public long getFirstBroadGetTime() {
        return FirstBroadGetTime;
    }

    /**
     * Returns the raw int state, 0 for off and 1 for on per the field's comment, not a boolean;
     * the same holds for IsFriend, IsLowPower and IsRelay.
     */
    public int getIsCanProxy() {
        return IsCanProxy;
    }

    public int getIsFriend() {
        return IsFriend;
    }

    public int getIsLowPower() {
        return IsLowPower;
    }

    public int getIsRelay() {
        return IsRelay;
    }

    public int getIvIndex() {
        return IvIndex;
    }

    public byte getIvUpdateFlag() {
        return IvUpdateFlag;
    }

    public byte getKeyRefreshFlag() {
        return KeyRefreshFlag;
    }

    public String getMac() {
        return Mac;
    }

    public int getMeshType() {
        return MeshType;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it alter this device's
     * Models.
     */
    public int[] getModels() {
        return Models;
    }

    public String getNetKey() {
        return NetKey;
    }

    public int getNetWorkKeyIndex() {
        return NetWorkKeyIndex;
    }

    public int getOtaRetryTimes() {
        return OtaRetryTimes;
    }

    public int getProvisionStatus() {
        return ProvisionStatus;
    }

    public int getReConnectCnt() {
        return ReConnectCnt;
    }

    public int getReProvisioningCnt() {
        return ReProvisioningCnt;
    }

    public String getRootCert() {
        return rootCert;
    }

    public int getRssi() {
        return rssi;
    }

    public int getServerAddress() {
        return ServerAddress;
    }

    public String getShowMac() {
        return ShowMac;
    }

    public short getSku() {
        return Sku;
    }

    public byte getSupportFast() {
        return SupportFast;
    }

    public int getUnicastAddress() {
        return UnicastAddress;
    }

    public boolean isIxvizo() {
        return IsIxvizo;
    }

    public boolean isPair() {
        return IsPair;
    }

    public boolean isWindow() {
        return IsWindow;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        AppKeyIndex = appKeyIndex;
    }

    public void setAuthValue(String authValue) {
        AuthValue = authValue;
    }

    public void setBroadGetCount(int broadGetCount) {
        BroadGetCount = broadGetCount;
    }

    public void setClassSku(String classSku) {
        ClassSku = classSku;
    }

    public void setCls(short cls) {
        Cls = cls;
    }

    public void setDeviceKey(String deviceKey) {
        DeviceKey = deviceKey;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setDeviceUUID(String deviceUUID) {
        DeviceUUID = deviceUUID;
    }

    public void setElementCount(int elementCount) {
        ElementCount = elementCount;
    }

    public void setFireWareLength(int fireWareLength) {
        FireWareLength = fireWareLength;
    }

    public void setFirmVersion(int firmVersion) {
        FirmVersion = firmVersion;
    }

    public void setFirstBroadGetTime(long firstBroadGetTime) {
        FirstBroadGetTime = firstBroadGetTime;
    }

    public void setIsCanProxy(int isCanProxy) {
        IsCanProxy = isCanProxy;
    }

    public void setIsFriend(int isFriend) {
        IsFriend = isFriend;
    }

    public void setIsLowPower(int isLowPower) {
        IsLowPower = isLowPower;
    }

    public void setIsRelay(int isRelay) {
        IsRelay = isRelay;
    }

    public void setIvIndex(int ivIndex) {
        IvIndex = ivIndex;
    }

    public void setIvUpdateFlag(byte ivUpdateFlag) {
        IvUpdateFlag = ivUpdateFlag;
    }

    public void setKeyRefreshFlag(byte keyRefreshFlag) {
        KeyRefreshFlag = keyRefreshFlag;
    }

    /**
     * A value that is not exactly 12 characters long makes getMeshMac return an empty string.
     */
    public void setMac(String mac) {
        Mac = mac;
    }

    /**
     * Subclasses can also write MeshType directly, since the field is protected.
     */
    public void setMeshType(int meshType) {
        MeshType = meshType;
    }

    /**
     * Stores the given array reference without copying it.
     */
    public void setModels(int[] models) {
        Models = models;
    }

    public void setNetKey(String netKey) {
        NetKey = netKey;
    }

    public void setNetWorkKeyIndex(int netWorkKeyIndex) {
        NetWorkKeyIndex = netWorkKeyIndex;
    }

    public void setIxvizo(boolean ixvizo) {
        IsIxvizo = ixvizo;
    }

    public void setOtaRetryTimes(int otaRetryTimes) {
        OtaRetryTimes = otaRetryTimes;
    }

    public void setPair(boolean pair) {
        IsPair = pair;
    }

    public void setProvisionStatus(int provisionStatus) {
        ProvisionStatus = provisionStatus;
    }

    public void setReConnectCnt(int reConnectCnt) {
        ReConnectCnt = reConnectCnt;
    }

    public void setReProvisioningCnt(int reProvisioningCnt) {
        ReProvisioningCnt = reProvisioningCnt;
    }

    public void setRootCert(String rootCert) {
        this.rootCert = rootCert;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Passing TYPE_NOT_KNOWN marks the address as unknown again.
     */
    public void setServerAddress(int serverAddress) {
        ServerAddress = serverAddress;
    }

    public void setShowMac(String showMac) {
        ShowMac = showMac;
    }

    public void setSku(short sku) {
        Sku = sku;
    }

    public void setSupportFast(byte supportFast) {
        SupportFast = supportFast;
    }

    public void setUnicastAddress(int unicastAddress) {
        UnicastAddress = unicastAddress;
    }

    public void setWindow(boolean window) {
        IsWindow = window;
    }
}
