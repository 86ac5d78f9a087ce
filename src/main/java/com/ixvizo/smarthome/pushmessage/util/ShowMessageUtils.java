/*
 * Builds bottom-sheet dialogs for push payloads: a device alarm, a family share or transfer
 * notice, and a cat-eye alarm with an extra look button. Each show method reads fields from the
 * Gson JsonObject, using fallback text for most of them, fills a BottomDialog layout, registers
 * click handlers, then builds and shows the dialog. Callers reach the one instance through
 * getInstance(). The isFinish flag lets a button also finish the host activity. Invite
 * confirmations hand the payload JSON to HandlerInviteMessageActivity, which routes it to a React
 * Native screen.
 */
package com.ixvizo.smarthome.pushmessage.util;

import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_EXIT_FAMILY;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_RECEIVE_SHARE;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_REJECT_SHARE;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_INVITE_SHARE;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_REVOKE_SHARE;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_TRANSFER;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_TRANSFER_ACCEPT;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_TRANSFER_REFUSE;
import static com.ixvizo.smarthome.pushmessage.common.Constant.MESSAGE_TYPE_TRANSFER_REVOKE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.base.activity.OPRNHomeBaseActivity;
import com.ixvizo.smarthome.pushmessage.HandlerInviteMessageActivity;
import com.ixvizo.smarthome.pushmessage.common.Constant;
import com.ixvizo.smarthome.rn2native.OPRNPushNativeModule;
import com.ixvizo.smarthome.widget.dialog.BottomDialog;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 展示通知栏消息
 */
public class ShowMessageUtils {

    /**
     * Every show call overwrites these fields. Each dialog's buttons dismiss that dialog, not the
     * one held here.
     */
    private Dialog inviteDialog = null;
    /**
     * Written by both showAlarmDialog and showCatEyeAlarmDialog, so it holds whichever alarm
     * dialog was built last.
     */
    private Dialog alarmDialog = null;
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance() as the
     * only way to reach it.
     */
    private static final ShowMessageUtils instance = new ShowMessageUtils();

    /**
     * Builds the device-alarm sheet with a single confirm button. Confirm dismisses this dialog,
     * finishes context if isFinish is set, then reports the click to Sensors Data.
     */
    public void showAlarmDialog(Activity context, JsonObject pushContent, boolean isFinish) {
        // has() only tests that the key exists. A key present with a JSON null value still reaches
        // getAsString(), and Gson's JsonNull throws there. When ProjectName is absent, "XXX" fills
        // the template instead.
        String familyName = pushContent.has(Constant.PROJECT_NAME) ?
                String.format(context.getResources().getString(R.string.params_family_name), pushContent.get(Constant.PROJECT_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_family_name), "XXX");
        String roomName = pushContent.has(Constant.ROOM_NAME) ?
                String.format(context.getResources().getString(R.string.params_family_name), pushContent.get(Constant.ROOM_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_family_name), "X房间");
        String alarmDeviceName = pushContent.has(Constant.DEVICE_NAME) ?
                String.format(context.getResources().getString(R.string.params_alarm_info), pushContent.get(Constant.DEVICE_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_alarm_info), "X设备");
        // The prompt text is shown as sent; only the fallback comes from resources.
        String handMessage = pushContent.has(Constant.HAND_MESSAGE) ?
                pushContent.get(Constant.HAND_MESSAGE).getAsString() :
                context.getResources().getString(R.string.please_look_and_hand);
        String title = context.getResources().getString(R.string.alarm_hint);

        // The lambda reads its own dialog only when clicked, and by then builder() has assigned it.
        final Dialog[] shownAlarm = new Dialog[1];
        // Each setText fills a view in the layout before builder() creates the Dialog. The click
        // handler is registered on the builder, so it can only reach the Dialog through the array.
        alarmDialog = new BottomDialog(context, R.layout.layout_device_alarm).setStyle(BottomDialog.STYLE_BOTTOM)
                .setViewGone(R.id.dialog_icon, false)
                .setText(R.id.dialog_title, title)
                .setText(R.id.family_name, familyName)
                .setText(R.id.room_name, roomName)
                .setText(R.id.alarm_device_name, alarmDeviceName)
                .setText(R.id.hand_message, handMessage)
                .setOnclickListener(R.id.confirm_button, view -> {
                    shownAlarm[0].dismiss();
                    if (isFinish) {
                        context.finish();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }).builder();
        // Lambdas capture only effectively final locals, and the Dialog exists only after
        // builder() returns, so it is stored in the captured array here, before show() makes any
        // click possible.
        shownAlarm[0] = alarmDialog;
        alarmDialog.setCanceledOnTouchOutside(true);
        // Closing the dialog with back or an outside touch does not run the confirm handler, so
        // context is not finished on that path.
        alarmDialog.setCancelable(true);
        alarmDialog.show();

    }

    /**
     * Picks the title, message and button labels from InviteType, colors the sender name, and
     * shows a sheet with confirm and cancel buttons. Confirm either opens family management for an
     * accepted transfer of the current project, or opens HandlerInviteMessageActivity with the
     * payload. Both buttons finish context when isFinish is set.
     */
    public void showInviteDialog(Activity context, JsonObject pushContent, boolean isFinish) {
        // A missing sender defaults to "XXX", and a missing project name falls back to the sender,
        // so both texts are never null.
        String username = pushContent.has(Constant.USERNAME) ? pushContent.get(Constant.USERNAME).getAsString() : "XXX";
        String projectName = pushContent.has(Constant.PROJECT_NAME) ? pushContent.get(Constant.PROJECT_NAME).getAsString() : username;
        // A missing InviteType becomes 0, which the switch sends to the default branch.
        final int inviteType = pushContent.has(Constant.INVITE_TYPE) ? pushContent.get(Constant.INVITE_TYPE).getAsInt() : 0;
        String title = context.getResources().getString(R.string.family_invite_info);

        String content = "";
        String positive = "";
        String negative = "";
        // The payload must carry ProjectCode. Unlike the fields above, it is read without has(),
        // and get() returns null for a missing key, so this line throws before any dialog is
        // built.
        String inviteProjectCode = pushContent.get(Constant.PROJECT_CODE).getAsString();
        // Read through SPUtils with an empty default. Comparing it to the payload's code tells
        // whether an accepted transfer concerns the project currently open on this device.
        final String currentProjectCode = (String) SPUtils.get("smartHome_project_code", "");
        // Cases 1 to 3 are responses to an invite; cases 4 to 9 are share and transfer events. Any
        // other value returns without building a dialog.
        switch (inviteType) {
            case MESSAGE_RECEIVE_SHARE:
            case MESSAGE_REJECT_SHARE:
            case MESSAGE_EXIT_FAMILY:
                // Invite responses share their button labels and differ only in the message
                // template.
                positive = context.getResources().getString(R.string.go_to_look);
                negative = context.getResources().getString(R.string.i_know);
                if (inviteType == MESSAGE_RECEIVE_SHARE) { //接收邀请
                    content = String.format(context.getResources().getString(R.string.receive_invite), projectName);
                } else if (inviteType == MESSAGE_REJECT_SHARE) {  //拒绝邀请
                    content = String.format(context.getResources().getString(R.string.reject_invite), projectName);
                } else {  //退出家庭
                    content = String.format(context.getResources().getString(R.string.exit_family), projectName);
                }
                break;
            case MESSAGE_TYPE_INVITE_SHARE: //邀请共享
                content = String.format(context.getResources().getString(R.string.invite_you), projectName);
                positive = context.getResources().getString(R.string.go_to_hand);
                negative = context.getResources().getString(R.string.i_know);
                break;
            case MESSAGE_TYPE_REVOKE_SHARE: //撤销共享
                content = String.format(context.getResources().getString(R.string.revoke_invite), projectName);
                positive = context.getResources().getString(R.string.go_to_look);
                negative = context.getResources().getString(R.string.i_know);
                break;
            case MESSAGE_TYPE_TRANSFER: //转让家庭
                content = String.format(context.getResources().getString(R.string.text_transfer), projectName);
                title = context.getResources().getString(R.string.text_transfer_hint);
                positive = context.getResources().getString(R.string.go_to_hand);
                negative = context.getResources().getString(R.string.i_know);
                break;
            case MESSAGE_TYPE_TRANSFER_ACCEPT:  //同意转让共享
            case MESSAGE_TYPE_TRANSFER_REFUSE:  //拒绝转让共享
                title = context.getResources().getString(R.string.text_transfer_hint);
                if (inviteType == MESSAGE_TYPE_TRANSFER_ACCEPT) {
                    positive = context.getResources().getString(R.string.certain);
                    negative = context.getResources().getString(R.string.i_know);
                    // Both templates take projectName then username. Which one is used depends
                    // only on whether the transferred project matches the stored current project.
                    if (TextUtils.equals(inviteProjectCode, currentProjectCode)) {   //转让成功后，在某个设备上打开的消息一样
                        content = String.format(context.getResources().getString(R.string.family_transfer_agree2), projectName, username);
                    } else {    //转让成功后，其他设备上打开的消息一样
                        content = String.format(context.getResources().getString(R.string.family_transfer_agree1), projectName, username);
                    }
                } else {
                    positive = context.getResources().getString(R.string.go_to_look);
                    negative = context.getResources().getString(R.string.i_know);
                    content = String.format(context.getResources().getString(R.string.text_transfer_refuse), projectName);
                }
                break;
            case MESSAGE_TYPE_TRANSFER_REVOKE:  //撤销转让共享
                content = String.format(context.getResources().getString(R.string.text_transfer_revoke), projectName);
                positive = context.getResources().getString(R.string.go_to_look);
                title = context.getResources().getString(R.string.text_transfer_hint);
                negative = context.getResources().getString(R.string.i_know);
                break;
            default:
                // An unknown type shows no dialog; the host is finished only when isFinish asks
                // for it.
                if (isFinish) {
                    context.finish();
                }
                return;
        }


        // The sender name is prepended to the message, so the colored span covers characters 0 up
        // to username.length(). For example, with username "Ann" the span covers [0, 3).
        SpannableString spannableString = new SpannableString(username + content);
        ForegroundColorSpan usernameColor = new ForegroundColorSpan(context.getResources().getColor(R.color.color_489ff8));
        spannableString.setSpan(usernameColor, 0, username.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        //同意转让特殊显示username
        if (inviteType == MESSAGE_TYPE_TRANSFER_ACCEPT) {
            // For an accepted transfer the template already includes the username, so the text is
            // rebuilt from content alone. The first match of username is colored. If the template
            // text did not contain the name, indexOf would return -1 and setSpan would reject that
            // start.
            spannableString = new SpannableString(content);
            int userIndex = content.indexOf(username);
            spannableString.setSpan(usernameColor, userIndex, (userIndex + username.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        // Holder read by both click handlers. It is filled only after builder() returns.
        final Dialog[] shownInvite = new Dialog[1];
        BottomDialog dialog = new BottomDialog(context, R.layout.layout_family_share).setStyle(BottomDialog.STYLE_BOTTOM)
                .setText(R.id.tv_title, title)
                .setText(R.id.tv_content, spannableString)
                .setText(R.id.confirm_button, positive)
                .setText(R.id.cancel_button, negative)
                .setOnclickListener(R.id.confirm_button, view -> {
                    if (shownInvite[0] != null) {
                        shownInvite[0].dismiss();
                    }

                    //同意转让家庭：默认打开家庭管理界面
                    if (inviteType == MESSAGE_TYPE_TRANSFER_ACCEPT) {
                        if (TextUtils.equals(inviteProjectCode, currentProjectCode)) {  //某一台设备同步成功，需要在这台设备上打开家庭管理
                            // Only an accepted transfer of the current project opens family
                            // management. The launch starts from the React context's current
                            // activity rather than from context. An accepted transfer of another
                            // project only dismisses the dialog and, when isFinish is set,
                            // finishes context.
                            Intent intent = new Intent(OPRNPushNativeModule.getReactContext().getCurrentActivity(), OPRNHomeBaseActivity.class);
                            intent.putExtra("routerName", "FamilyManageRouter");
                            // NEW_TASK with CLEAR_TASK removes the existing back stack, so the
                            // family-manage screen becomes the root of the task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            OPRNPushNativeModule.getReactContext().getCurrentActivity().startActivity(intent);
                        }
                    } else {
                        // Every other handled type sends the whole payload, serialized to JSON,
                        // under INVITE_MESSAGE_KEY; HandlerInviteMessageActivity reads it back
                        // from that key.
                        Intent intent = new Intent(context, HandlerInviteMessageActivity.class);
                        intent.putExtra(Constant.INVITE_MESSAGE_KEY, new Gson().toJson(pushContent));
                        context.startActivity(intent);
                    }

                    // Finishing comes after the startActivity call above, so the new screen is
                    // launched before the host closes.
                    if (isFinish) {
                        context.finish();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }).setOnclickListener(R.id.cancel_button, view -> {
                    if (shownInvite[0] != null) {
                        shownInvite[0].dismiss();
                    }
                    if (isFinish) {
                        context.finish();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                });

        // An accepted transfer keeps only the confirm button, labelled with certain. A revoked
        // share calls setViewGone on confirm_button instead, leaving cancel, labelled with i_know.
        if (inviteType == MESSAGE_TYPE_TRANSFER_ACCEPT) {  //转让成功按钮只有一个
            dialog.setViewGone(R.id.cancel_button);
        } else if (inviteType == MESSAGE_TYPE_REVOKE_SHARE) {
            dialog.setViewGone(R.id.confirm_button,true);
        }
        // The listeners are registered before this assignment. They null-check because they read
        // their own dialog at click time.
        inviteDialog = dialog.builder();
        shownInvite[0] = inviteDialog;
        // As with the alarm sheet, back or an outside touch closes the dialog without running
        // either handler, so context is not finished that way.
        inviteDialog.setCancelable(true);
        inviteDialog.setCanceledOnTouchOutside(true);
        inviteDialog.show();
    }

    /**
     * Builds the same alarm text as showAlarmDialog, but also shows the bt_look button and reports
     * clicks to clickListener instead of finishing an activity. confirm_button calls onCancel and
     * bt_look calls onConfirm. Each handler dismisses this dialog first, and a null listener is
     * allowed.
     */
    public void showCatEyeAlarmDialog(Activity context, JsonObject pushContent, DialogClickListener clickListener) {
        String familyName = pushContent.has(Constant.PROJECT_NAME) ?
                String.format(context.getResources().getString(R.string.params_family_name), pushContent.get(Constant.PROJECT_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_family_name), "XXX");
        String roomName = pushContent.has(Constant.ROOM_NAME) ?
                String.format(context.getResources().getString(R.string.params_family_name), pushContent.get(Constant.ROOM_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_family_name), "X房间");
        String alarmDeviceName = pushContent.has(Constant.DEVICE_NAME) ?
                String.format(context.getResources().getString(R.string.params_alarm_info), pushContent.get(Constant.DEVICE_NAME).getAsString()) :
                String.format(context.getResources().getString(R.string.params_alarm_info), "X设备");
        String handMessage = pushContent.has(Constant.HAND_MESSAGE) ?
                pushContent.get(Constant.HAND_MESSAGE).getAsString() :
                context.getResources().getString(R.string.please_look_and_hand);
        String title = context.getResources().getString(R.string.alarm_hint);

        final Dialog[] shownAlarm = new Dialog[1];
        // This also overwrites the shared alarmDialog field, replacing any dialog showAlarmDialog
        // stored there.
        alarmDialog = new BottomDialog(context, R.layout.layout_device_alarm).setStyle(BottomDialog.STYLE_BOTTOM)
                .setViewGone(R.id.dialog_icon, false)
                .setText(R.id.dialog_title, title)
                .setText(R.id.family_name, familyName)
                .setText(R.id.room_name, roomName)
                .setText(R.id.alarm_device_name, alarmDeviceName)
                .setText(R.id.hand_message, handMessage)
                .setViewVisible(R.id.bt_look)
                .setOnclickListener(R.id.confirm_button, view -> {
                    shownAlarm[0].dismiss();
                    if (clickListener != null) {
                        clickListener.onCancel();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }).setOnclickListener(R.id.bt_look, view -> {
                    shownAlarm[0].dismiss();
                    if (clickListener != null) {
                        clickListener.onConfirm();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }).builder();
        // Filled before show(), so both handlers find this dialog in the array when clicked.
        shownAlarm[0] = alarmDialog;
        alarmDialog.setCanceledOnTouchOutside(true);
        alarmDialog.setCancelable(true);
        alarmDialog.show();

    }

    /**
     * Callback for showCatEyeAlarmDialog: onCancel fires from confirm_button and onConfirm from
     * bt_look, each after the dialog is dismissed.
     */
    public interface DialogClickListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * Returns the eagerly created instance, so every caller shares the same dialog fields.
     */
    public static ShowMessageUtils getInstance() {
        return instance;
    }

    /**
     * Private, so getInstance() is the only way to obtain the class.
     */
    private ShowMessageUtils() {
    }
}
