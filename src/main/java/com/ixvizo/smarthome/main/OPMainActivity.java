/*
 * Main tabbed screen with four React Native tabs (family, room, find, mine), which also shows a
 * push message saved earlier in SPUtils. Only one instance is kept: creating a new one finishes
 * the instance recorded in HomeLightingApplication.opMainActivity and records itself. onDestroy
 * clears that record only if it still points here. On each resume, a saved push for the current
 * user is reported read through a React Native event, then shown as an invite, a
 * showCatEyeAlarmDialog dialog or a standard alarm dialog.
 */
package com.ixvizo.smarthome.main;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.oprnbase.module.OPRNFragmentParamsModule;
import com.ixvizo.oprnbase.module.OPRNRouterViewParams;
import com.ixvizo.sdk.util.JsonUtils;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;
import com.ixvizo.smarthome.base.activity.OPRNHomeTabLayoutActivity;
import com.ixvizo.smarthome.pushmessage.bean.Message;
import com.ixvizo.smarthome.pushmessage.util.ShowMessageUtils;
import com.ixvizo.smarthome.rn2native.OPRNPushNativeModule;

import java.util.ArrayList;

/**
 * 功能描述: OPMainActivity 主页面
 */
public class OPMainActivity extends OPRNHomeTabLayoutActivity {

  private static final String TAG=OPMainActivity.class.getSimpleName();

  /**
   * Initial list capacity, matching the four tabs added below.
   */
  private static final int TAB_NUM = 4;

  @Override public ArrayList<OPRNFragmentParamsModule> getFragmentParamsModules() {
    ArrayList<OPRNFragmentParamsModule> tabArr = new ArrayList<>(TAB_NUM);
    tabArr.add(
        new OPRNFragmentParamsModule(getString(R.string.home_family), R.drawable.svg_tab_main_select,
            R.drawable.svg_tab_main,
            new OPRNRouterViewParams("FamilyRouter", null)));
    tabArr.add(
        new OPRNFragmentParamsModule(getString(R.string.home_room), R.drawable.svg_tab_door_select,
            R.drawable.svg_tab_door,
            new OPRNRouterViewParams("RoomRouter", null)));
    tabArr.add(
        new OPRNFragmentParamsModule(getString(R.string.Find), R.drawable.ic_discover_sel,
            R.drawable.ic_discover_nor,
            new OPRNRouterViewParams("FindRouter", null)));
    tabArr.add(
        new OPRNFragmentParamsModule(getString(R.string.home_mine),
            R.drawable.svg_tab_mine_select, R.drawable.svg_tab_mine,
            new OPRNRouterViewParams("MineRouter", null)));
    return tabArr;
  }

  @Override protected void onCreate(Bundle bundle) {
    if(HomeLightingApplication.opMainActivity!=null){
      HomeLightingApplication.opMainActivity.finish();
    }
    HomeLightingApplication.opMainActivity=this;
    // Passes null instead of the saved bundle, so the base class gets no saved state to restore.
    super.onCreate(null);
  }

  @Override protected void onDestroy() {
    // A newer instance may already have replaced the record in its onCreate. Clearing the record
    // only when it still points here keeps that newer instance registered.
    if (HomeLightingApplication.opMainActivity == this) {
      HomeLightingApplication.opMainActivity = null;
    }
    super.onDestroy();
  }

  @Override public Class getPushRNContainerActivityClass() {
    return OPRNHomeBaseActivity.class;
  }

  /**
   * Handles at most one pending push stored under com.ixvizo.push.message.body. The finally block
   * removes it whether it was shown, skipped or failed, so it is handled only once.
   */
  @Override protected void onResume() {
    super.onResume();
    String jsonString = (String) SPUtils.get("com.ixvizo.push.message.body", "");
    if (!TextUtils.isEmpty(jsonString)) {
      try {
        PushNotificationMessage pushMsg =
            JsonUtils.parseToEntity(jsonString, PushNotificationMessage.class);

        if (pushMsg == null || TextUtils.isEmpty(pushMsg.notificationExtras)) return;

        JsonObject msgBodyObj =
            JsonUtils.parseToEntity(pushMsg.notificationExtras, JsonObject.class);

        // get returns null when UCloudId is missing, so getAsString throws and the catch logs it.
        // The same holds for MessageId, MessageType and PushType.
        String pushUCloudId = msgBodyObj.get("UCloudId").getAsString();
        String myUCloudId = (String) SPUtils.get("smartHome_user_uCloudId", "");

        // Both ids must be non-empty and equal. For example, with no stored
        // smartHome_user_uCloudId, every push is skipped and then removed.
        if (TextUtils.isEmpty(myUCloudId) || TextUtils.isEmpty(pushUCloudId) ||
            !pushUCloudId.equals(myUCloudId)) {
          //不是自己的推送消息，不处理
          return;
        }
        LogUtils.d(TAG,myUCloudId+"---------"+pushUCloudId);
        int messageId = msgBodyObj.get("MessageId").getAsInt();

        // getReactContext is a static call on the push module. If it returns null, this line
        // throws and nothing is emitted or shown.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            OPRNPushNativeModule.getReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        // The messageRead event goes out before any dialog, whatever the user then does with it.
        emitter.emit("com.ixvizo.smarthome.push.messageRead", messageId);

        // Type 1 is shown as an invite; any other type is routed by PushType.
        final int messageType = msgBodyObj.get("MessageType").getAsInt();
        if (messageType == 1) {
          // 跳转邀请
          ShowMessageUtils.getInstance().showInviteDialog(this, msgBodyObj, false);
        } else {
          String pushType = msgBodyObj.get("PushType").getAsString();
          if (TextUtils.equals(pushType, "0x01019002")) {
            // 猫眼
            LogUtils.d(TAG,"推送 首页 弹窗");
            ShowMessageUtils.getInstance()
                .showCatEyeAlarmDialog(this, msgBodyObj, new ShowMessageUtils.DialogClickListener() {
                  // Runs later, when the user taps, with msgBodyObj and messageType captured. A
                  // missing ProjectCode throws here, outside the surrounding try.
                  @Override public void onConfirm() {
                    LogUtils.d(TAG,"推送 首页 点击查看");
                    Message bean = new Message();
                    String projectCode = msgBodyObj.get("ProjectCode").getAsString();
                    bean.setMessageType(messageType);
                    bean.setProjectCode(projectCode);
                    bean.setPushContent(msgBodyObj);
                    // The Message bean is sent to React Native as a JSON string built by Gson.
                    emitter.emit("com.ixvizo.smarthome.push.notificationOpen", new Gson().toJson(bean));
                  }

                  @Override public void onCancel() {

                  }
                });
          } else {

            LogUtils.d(TAG,msgBodyObj.toString());
            // 跳转标准告警
            ShowMessageUtils.getInstance().showAlarmDialog(this, msgBodyObj, false);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        LogUtils.d(TAG, "处理推送消息出错:" + ex.getLocalizedMessage());
      } finally {
        SPUtils.remove("com.ixvizo.push.message.body");
      }
    }
  }
}
