/*
 * Receives push events from the base push receiver and passes each to the React Native listener on
 * OPRNPushNativeModule when one is set. Arrived notifications are shown locally through
 * NotifycationHelp. When a notification is opened with no saved login token or no open app
 * activity, the launch screen starts and the message is saved as JSON through SPUtils. Otherwise
 * the app is brought forward and showAlert shows an in-app dialog and emits events to JavaScript.
 */
package com.ixvizo.smarthome.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixvizo.framework.push.IxvizoBasePushReceiver;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.base.utils.PushUtil;
import com.ixvizo.sdk.util.JsonUtils;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.login.OPLaunchActivity;
import com.ixvizo.smarthome.main.OPMainActivity;
import com.ixvizo.smarthome.pushmessage.bean.Message;
import com.ixvizo.smarthome.pushmessage.util.ShowMessageUtils;
import com.ixvizo.smarthome.rn2native.OPRNPushNativeModule;

/**
 * 推送消息广播接收
 */
public class SmartHomeReceiver extends IxvizoBasePushReceiver {
    private static final String TAG = SmartHomeReceiver.class.getSimpleName();


    @Override
    public void onMessage(Context context, PushNotificationMessage msg) {
        super.onMessage(context, msg);
        LogUtils.d(TAG, "onMessage:" + msg.toString());
        // The listener is a static field and may be null, for example before the React Native
        // module exists; then the message is only logged.
        if (OPRNPushNativeModule.handNotificationListener != null) {
            OPRNPushNativeModule.handNotificationListener.onMessage(msg);
        }
    }


    @Override
    public void onNotifyMessageArrived(Context context, PushNotificationMessage msg) {
        super.onNotifyMessageArrived(context, msg);
        LogUtils.d(TAG, "onNotifyMessageArrived:" + msg.toString());
        if (OPRNPushNativeModule.handNotificationListener != null) {
            OPRNPushNativeModule.handNotificationListener.onMessageArrived(msg);
        }
        //处理通知消息
        NotifycationHelp.showNotifycation(context,msg);
    }

    @Override
    public void onNotifyMessageOpened(Context context, PushNotificationMessage msg) {
        super.onNotifyMessageOpened(context, msg);
        LogUtils.d(TAG, "onNotifyMessageOpened:" + msg.toString());
        if (OPRNPushNativeModule.handNotificationListener != null) {
            OPRNPushNativeModule.handNotificationListener.onMessageClicked(msg);
        }
        //处理通知点击
        String saveToken = (String) SPUtils.get("smartHome_login_token", "");
        LogUtils.d(TAG, "ixvizo token:" + saveToken);
        // Cold path: there is no token or no app activity open. A receiver's Context is not an
        // Activity, so NEW_TASK is needed to start the launch screen, and the message is stored
        // under "com.ixvizo.push.message.body".
        if (TextUtils.isEmpty(saveToken) || !PushUtil.appActivityIsOpen()) {
            Intent intent = new Intent(context, OPLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            SPUtils.put("com.ixvizo.push.message.body", JsonUtils.EntityToJson(msg));
            Log.d(TAG, "推送 保存消息至SP");
        } else {
            //已登录且存在Activity，直接弹窗
            if (PushUtil.isAppAlive()) {
                //存在Activity，则移动到栈顶
                PushUtil.moveToFront();
            }
            // Runs whether or not moveToFront was called, so the dialog goes to whatever activity
            // the React context reports as current.
            showAlert(msg);
        }
    }


    /**
     * @desc  收到推送后，弹窗显示提示
     * @param pushMessage 推送的消息
     */
    private void showAlert(PushNotificationMessage pushMessage) {
        // A missing JSON key makes get return null, and a null React context also fails; either
        // way the exception is swallowed here, so no dialog appears and no event is sent.
        try {
            Message message = new Message();

            // The extras must contain MessageType, UCloudId, MessageId and ProjectCode; PushType
            // is read only for non-invite messages.
            JsonObject jsonObject = JsonUtils.parseToEntity(pushMessage.notificationExtras, JsonObject.class);

            int messageType = jsonObject.get("MessageType").getAsInt();

            final String ucloudId = jsonObject.get("UCloudId").getAsString();

            // Compared with the message's UCloudId, so only the logged-in user's messages produce
            // dialogs or events.
            String localUCloudId = (String) SPUtils.get("smartHome_user_uCloudId", "");

            int msgId = jsonObject.get("MessageId").getAsInt();

            final String projectCode = jsonObject.get("ProjectCode").getAsString();

            // Fetched before the user check, so a missing React context aborts even messages that
            // belong to another user.
            DeviceEventManagerModule.RCTDeviceEventEmitter reactEvent = OPRNPushNativeModule.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

            //判断消息是否属于登陆的用户
            LogUtils.d(TAG,"UCloudId:"+ucloudId+",localUCloudId:"+localUCloudId+",jsonObject:"+jsonObject.toString());
            Log.d("PushMessageContentActivity---->111233333---", localUCloudId+"---------"+ucloudId+"------"+messageType);
            // Dialogs and the read mark only when both ids are non-empty and equal.
            if (!TextUtils.isEmpty(localUCloudId)&&!TextUtils.isEmpty(ucloudId)&&ucloudId.equals(localUCloudId)) {
                // The message id is emitted as read before any dialog appears, whatever the user
                // does next.
                reactEvent.emit("com.ixvizo.smarthome.push.messageRead", msgId);
                Log.d("PushMessageContentActivity---->1113333---", jsonObject.toString());
                // Example: MessageType 1 shows the invite dialog. Any other type with PushType
                // "0x01019002" shows the doorbell dialog with a confirm handler, and everything
                // else shows the plain alarm dialog.
                if (messageType == 1) {
                    //家庭邀请消息弹窗
                    ShowMessageUtils.getInstance().showInviteDialog(OPRNPushNativeModule.getReactContext().getCurrentActivity(), jsonObject, false);
                } else {
                    //告警弹窗
                    if (TextUtils.equals(jsonObject.get("PushType").getAsString(), "0x01019002")) {
                        // Read when the dialog opens; on confirm it is compared with the message's
                        // ProjectCode.
                        final String localProjectCode = (String) SPUtils.get("smartHome_project_code", "");
                        Log.d(TAG, "推送 弹窗");
                        // 猫眼门铃弹窗
                        ShowMessageUtils.getInstance().showCatEyeAlarmDialog(OPRNPushNativeModule.getReactContext().getCurrentActivity(), jsonObject, new ShowMessageUtils.DialogClickListener() {
                            @Override
                            public void onConfirm() {
                                Log.d(TAG, "推送 点击查看");
                                //不同项目
                                if (!TextUtils.equals(localProjectCode, projectCode)) {
                                    //重启应用首页
                                    Log.d(TAG, "推送 重启首页");
                                    // Example: local project "A" and message project "B" start
                                    // OPMainActivity from the current activity first; the event
                                    // below is still emitted.
                                    Intent intent = new Intent(OPRNPushNativeModule.getReactContext().getCurrentActivity(), OPMainActivity.class);
                                    OPRNPushNativeModule.getReactContext().getCurrentActivity().startActivity(intent);
                                }
                                // The Message is filled only on confirm, then sent to JavaScript
                                // as a Gson JSON string on the notificationOpen event.
                                message.setMessageType(messageType);
                                message.setProjectCode(projectCode);
                                message.setPushContent(jsonObject);
                                Log.d(TAG, "推送 向RN发消息");
                                reactEvent.emit("com.ixvizo.smarthome.push.notificationOpen", new Gson().toJson(message));
                            }

                            // Cancelling sends no event; the read mark was already emitted.
                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // Non-doorbell alarms show a dialog with no confirm handler here, so only
                        // the earlier read event reaches JavaScript.
                        ShowMessageUtils.getInstance().showAlarmDialog(OPRNPushNativeModule.getReactContext().getCurrentActivity(), jsonObject, false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
