/*
 * Gathers the keys and codes used by the push-message code: field names read from push payloads
 * and intent extras, the alarm/normal flag, message-type codes and invite-type codes, and a
 * broadcast action string. ShowMessageUtils reads payload fields by these names and switches on
 * the integer codes. HandlerInviteMessageActivity gets its payload through INVITE_MESSAGE_KEY.
 */
package com.ixvizo.smarthome.pushmessage.common;

/**
 * 推送消息常量
 */
public class Constant {
    //msg key
    public static String KEY_MESSAGE_BODY = "pushMessage";

    //intent key
    public static final String HAND_MESSAGE = "PromptMessage";
    public static final String DEVICE_NAME = "DeviceName";
    public static final String ROOM_NAME = "GpName";
    public static final String PROJECT_NAME = "ProjectName";
    public static final String PROJECT_CODE = "ProjectCode";
    public static final String PROMPT_TYPE = "PromptType";
    public static final String DEVICE = "device";
    public static final String NEED_GET_DATA = "needGetData";
    public static final String KEY_BACK = "back";
    public static final String USERNAME = "SendMessageBy";

    //推送消息类型
    public static final int ALARM_MESSAGE = 1;
    public static final int NORMAL_MESSAGE = 0;

    //推送消息类型值
    public static final int MESSAGE_TYPE_DEVICE_ALARM = 0;
    /**
     * showInviteDialog reads these values from the same InviteType field as the invite codes
     * below. Values 4 to 9 stay clear of 1 to 3, so each case in that switch is distinct.
     */
    public static final int MESSAGE_TYPE_INVITE_SHARE = 5;
    /**
     * Shares the value 1 with MESSAGE_RECEIVE_SHARE. In the InviteType switch, 1 is handled as a
     * received-invite response.
     */
    public static final int MESSAGE_TYPE_SHARE = 1;
    public static final int MESSAGE_TYPE_REVOKE_SHARE = 4;
    public static final int MESSAGE_TYPE_TRANSFER = 6;
    public static final int MESSAGE_TYPE_TRANSFER_ACCEPT = 7;
    public static final int MESSAGE_TYPE_TRANSFER_REFUSE = 8;
    public static final int MESSAGE_TYPE_TRANSFER_REVOKE = 9;
    //邀请类型
    public static final int MESSAGE_RECEIVE_SHARE = 1;  //接收邀请
    public static final int MESSAGE_REJECT_SHARE = 2;   //拒绝邀请
    /**
     * showInviteDialog defaults a missing InviteType to 0. No case matches 0, so no dialog is
     * shown.
     */
    public static final int MESSAGE_OWE_SHARE = 0;
    public static final int MESSAGE_EXIT_FAMILY = 3;    //退出家庭
    public static final String INVITE_TYPE = "InviteType";
    /**
     * Intent extra that carries the whole push payload, serialized by Gson, from the invite dialog
     * to HandlerInviteMessageActivity.
     */
    public static final String INVITE_MESSAGE_KEY = "InviteMessage";
    public static final String U_CLOUD_ID = "UCloudId";

    //广播推送
    public static final String PUSH_MESSAGE = "com.ixvizo.push.message.body";
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String PUSH_TYPE = "PushType";

    //告警子信息 值
    public static final String PUSH_TYPE_CAT_EYE_ALARM = "0x01019002";

}
