package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.User;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's facade: user, cloud sync requests, rule commands and stop commands to the bridge.
 */
public class PublicManager {

    /** The signed-in user, from the preferences User.CREATE_OR_UPDATE_USER wrote. */
    public User GET_CUR_USER() {
        User user = new User();
        user.setIxvizoId((String) SPUtils.get("oppid", ""));
        user.setIxvizoToken((String) SPUtils.get("token", ""));
        user.setLevel((int) SPUtils.get("user_type", User.TYPE_INSTALLER));
        user.setEmail((String) SPUtils.get("user_email", ""));
        user.setInstallerId((String) SPUtils.get("installer_oppid", ""));
        return user;
    }

    public InterFaceManager IDOWNLOAD_ALL_ROOMS(IHttpCallBack callBack, boolean checkDownload) {
        InterFaceManager interFaceManager = new InterFaceManager();
        interFaceManager.downloadAllRooms(callBack, checkDownload);
        return interFaceManager;
    }

    public InterFaceManager IDOWNLOAD_ALL_DEVICE(IHttpCallBack callBack, boolean checkDownload) {
        InterFaceManager interFaceManager = new InterFaceManager();
        interFaceManager.downloadAllDevice(callBack, checkDownload);
        return interFaceManager;
    }

    public InterFaceManager IDOWNLOAD_ALL_IFTTTS(IHttpCallBack callBack, boolean checkDownload) {
        InterFaceManager interFaceManager = new InterFaceManager();
        interFaceManager.downloadAllIfttts(callBack, checkDownload);
        return interFaceManager;
    }

    public InterFaceManager IDOWNLOAD_ALL_DEVICEIFTTTS(IHttpCallBack callBack, boolean checkDownload) {
        InterFaceManager interFaceManager = new InterFaceManager();
        interFaceManager.downloadAllDeviceIfttts(callBack, checkDownload);
        return interFaceManager;
    }

    public InterFaceManager IGET_ALL_MANAGERS(IHttpCallBack callBack, boolean checkDownload) {
        InterFaceManager interFaceManager = new InterFaceManager();
        interFaceManager.downloadAllManagers(callBack, checkDownload);
        return interFaceManager;
    }

    public void IUPDATE_ALL_DEVICES(IHttpCallBack callBack) {
        new InterFaceManager().uploadAllDevice(callBack);
    }

    public void IUPDATE_ALL_ROOMS(IHttpCallBack callBack) {
        new InterFaceManager().updateAllRooms(callBack);
    }

    public void IUPDATE_ALL_IFTTTS(IHttpCallBack callBack) {
        new InterFaceManager().updateAllIfttts(callBack);
    }

    public void IUPDATE_ALL_DEVICESIFTTTS(IHttpCallBack callBack) {
        new InterFaceManager().updateAllDeviceIfttts(callBack);
    }

    /** Removes the button's rule from every light of the room that holds it. */
    public void SEND_DELETE_IFTTT(ButtonCanEnable button, Room room, IMsgCallBack callBack) {
        List<DeviceIfttt> links = DataBaseUtil.getBaseControlDeviceIftttByRuleId(button.getRuleInstID());
        List<BaseControlDevice> candidates = room != null ? room.getDevices(Light.class) : DeviceManager.getInstance().getBleList(false);
        List<BaseControlDevice> lights = new ArrayList<>();
        List<Integer> ruleIds = new ArrayList<>();
        for (BaseControlDevice device : candidates) {
            for (DeviceIfttt link : links) {
                if (device instanceof Light && link.getDeviceShortId() == device.getShortID()) {
                    lights.add(device);
                    ruleIds.add(link.getRuleInstID());
                    break;
                }
            }
        }
        BusinessManager.getInstance().deleteIfttt(lights, (short) button.getGpNo(), ruleIds, callBack);
    }

    public void SEND_GROUP_ENABLE_DISABLE_IFTTT(ButtonCanEnable button, Room room, boolean enable, IMsgCallBack callBack) {
        BusinessManager.getInstance().groupEnableDisableIFTTT((short) button.getGpNo(), button.getRuleInstID(), enable, callBack);
    }

    /** Tells the mesh to stop its search. */
    public void SEND_STOP_SCAN() {
        BridgeDevice bridge = DeviceManager.getInstance().getConnectDevice();
        if (bridge != null) {
            bridge.stopMesh();
        }
    }

    /** Asks the connected bridge to drop the GATT link. */
    public void SEND_STOP_GATT() {
        BridgeDevice bridge = DeviceManager.getInstance().getConnectDevice();
        if (bridge != null) {
            bridge.gattBreak(null);
        }
    }

    /** Cloud firmware version of each source type of a class/SKU, as "0x" and four hex digits. */
    public Map<Short, String> GET_SKU_CLOUD_VERSION_ALL_SOURTCETYPE_HEX(short cls, short sku) {
        Map<Short, String> versions = new HashMap<>();
        for (Short sourceType : OTAMaganer.getInstance().getAllSourceType(cls, sku)) {
            int version = OTAMaganer.getInstance().getSkuCloudVersion(cls, sku, sourceType);
            versions.put(sourceType, String.format("0x%04X", version & 0xFFFF));
        }
        return versions;
    }
}
