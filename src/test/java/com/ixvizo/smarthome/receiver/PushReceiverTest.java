/*
 * Sends push messages through JPushLocalServer to this app's registration ID and follows what the
 * app does: the posted notification, the tap on its content intent, the dialog shown, and the
 * events JS receives as recorded by JSStandIn. setUp resets push state, runs initPush, wires a
 * ReactApplicationContext holding OPRNPushNativeModule and calls registerNotificationManager from
 * JS. It then clears recorded events so each test sees only its own. Login is simulated by writing
 * the token and user id to SPUtils. A message whose UCloudId differs is dropped, and one tapped
 * while logged out is stored under a preference key for OPMainActivity to show later.
 */
package com.ixvizo.smarthome.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixvizo.framework.push.PushNotificationMessage;
import com.ixvizo.framework.push.PushTestSupport;
import com.ixvizo.sdk.util.JsonUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.login.OPLaunchActivity;
import com.ixvizo.smarthome.main.OPMainActivity;
import com.ixvizo.smarthome.pushmessage.HandlerInviteMessageActivity;
import com.ixvizo.smarthome.rn2native.OPRNPushNativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushLocalServer;

/** Messages sent through the JPush stand-in, as the app takes them: notification, tap, dialogs, JS. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private HomeLightingApplication app;
    private ReactApplicationContext react;

    @Before
    public void setUp() throws Exception {
        app = (HomeLightingApplication) RuntimeEnvironment.getApplication();
        PushTestSupport.reset(app);
        HomeLightingApplication.initPush(app);
        react = new ReactApplicationContext(app);
        react.initializeWithInstance(new CatalystInstance(Collections.singletonList(new OPRNPushNativeModule(react))));
        // JS registers for push handling before any message is sent; idling lets that registration
        // and initPush finish first.
        JSStandIn.call(react, "OPRNPushNativeModule", "registerNotificationManager", "[]");
        idle();
        // Clearing after setup drops the events setup itself produced, so the event lists read in
        // tests start empty.
        JSStandIn.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String extras) {
        // Every message goes to the registration ID JPush gave this app with the same title and
        // text; only the extras JSON differs, and idling delivers it.
        JPushLocalServer.sendNotification(app, JPushInterface.getRegistrationID(app), "Payload title", "Payload text", extras);
        idle();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void tap(Notification n) throws Exception {
        // Sending the content intent does what a tap on the notification does; idling lets the
        // resulting activity start or dialog show.
        n.contentIntent.send();
        idle();
    }

    private void logIn(String uCloudId) {
        SPUtils.put("smartHome_login_token", "tok");
        SPUtils.put("smartHome_user_uCloudId", uCloudId);
    }

    /**
     * Builds alarm extras with MessageType 0, project P1 and a fixed PushType, for the given user,
     * message ID and device name.
     */
    private static String alarmExtras(String uCloudId, int messageId, String device) {
        return "{\"MessageType\":0,\"UCloudId\":\"" + uCloudId + "\",\"MessageId\":" + messageId
                + ",\"ProjectCode\":\"P1\",\"PushType\":\"0x01010001\",\"DeviceName\":\"" + device + "\"}";
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one is no longer showing, so tests can assert
        // that nothing is on screen.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void arrivedMessagePostsNotificationFromPushKeyAndTellsJs() {
        // The title and text come from the PushKey template filled with PushValues, not from the
        // payload title and text, which reach JS only in the arrived event.
        send("{\"PushKey\":\"msg_h_device_fumes\",\"PushValues\":[\"Kitchen sensor\"]}");
        Notification n = posted().get(0);
        assertEquals("Smoke alarm", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kitchen sensor detected smoke.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("JPUSH", n.getChannelId());
        String event = (String) JSStandIn.events("com.ixvizo.smarthome.push.event").get(0);
        assertTrue(event.contains("com.ixvizo.smarthome.push.arrived"));
        assertTrue(event.contains("Payload title"));
    }

    @Test
    public void tapWhileLoggedInShowsTheAlarmAtOnce() throws Exception {
        logIn("u1");
        // A plain Activity resumed as the React host gives the app a foreground screen on which
        // the alarm dialog can open at once.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(home);
        send(alarmExtras("u1", 9, "Door sensor"));
        tap(posted().get(0));
        assertEquals("Alarm from Door sensor", dialogText(R.id.alarm_device_name));
        // The message ID reaches JS as the double 9.0, so the expected list holds a Double rather
        // than an int.
        assertEquals(Collections.singletonList(9.0), JSStandIn.events("com.ixvizo.smarthome.push.messageRead"));
        assertTrue(JSStandIn.events("com.ixvizo.smarthome.push.event").toString().contains("push.clicked"));
    }

    @Test
    public void tapLoggedOutKeepsMessageForTheHomeScreen() throws Exception {
        // No one is logged in here, so the tap opens OPLaunchActivity and keeps the message under
        // com.ixvizo.push.message.body.
        send(alarmExtras("u1", 11, "Smoke sensor"));
        tap(posted().get(0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OPLaunchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(SPUtils.contains("com.ixvizo.push.message.body"));

        logIn("u1");
        // Creating OPMainActivity after login reads the kept message, shows its alarm, reports it
        // read to JS and deletes the key.
        Robolectric.buildActivity(OPMainActivity.class).setup();
        assertEquals("Alarm from Smoke sensor", dialogText(R.id.alarm_device_name));
        assertEquals(Collections.singletonList(11.0), JSStandIn.events("com.ixvizo.smarthome.push.messageRead"));
        assertFalse(SPUtils.contains("com.ixvizo.push.message.body"));
    }

    @Test
    public void inviteAndCatEyeDialogsLeadOn() throws Exception {
        logIn("u1");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(home);
        send("{\"MessageType\":1,\"UCloudId\":\"u1\",\"MessageId\":3,\"ProjectCode\":\"P2\",\"InviteType\":5,"
                + "\"SendMessageBy\":\"Ann\",\"ProjectName\":\"Home\"}");
        tap(posted().get(0));
        // MessageType 1 is handled as an invite; the dialog text is built from SendMessageBy and
        // ProjectName.
        assertEquals("Ann invited you to join the family Home", dialogText(R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming the invite dialog starts HandlerInviteMessageActivity through the
        // application.
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(HandlerInviteMessageActivity.class.getName(), invite.getComponent().getClassName());
        // an invite of an unknown type shows nothing and leaves the screen open
        send("{\"MessageType\":1,\"UCloudId\":\"u1\",\"MessageId\":5,\"ProjectCode\":\"P2\",\"InviteType\":99,"
                + "\"SendMessageBy\":\"Ann\",\"ProjectName\":\"Home\"}");
        tap(posted().get(1));
        assertFalse(home.isFinishing());

        // The stored project code matches the message's P1; the dialog's look button then sends
        // notificationOpen to JS carrying that project code.
        SPUtils.put("smartHome_project_code", "P1");
        send("{\"MessageType\":0,\"UCloudId\":\"u1\",\"MessageId\":4,\"ProjectCode\":\"P1\",\"PushType\":\"0x01019002\"}");
        // Index 2 is the third notification of this test, since the earlier ones stay posted in
        // the notification manager.
        tap(posted().get(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_look).performClick();
        String open = (String) JSStandIn.events("com.ixvizo.smarthome.push.notificationOpen").get(0);
        assertTrue(open.contains("\"ProjectCode\":\"P1\""));
    }

    @Test
    public void messageForAnotherUserIsIgnored() throws Exception {
        logIn("u1");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(home);
        send(alarmExtras("someone-else", 12, "Door sensor"));
        tap(posted().get(0));
        // With a mismatched UCloudId the tap shows no alarm dialog and sends no messageRead event.
        assertNull(dialogText(R.id.alarm_device_name));
        assertTrue(JSStandIn.events("com.ixvizo.smarthome.push.messageRead").isEmpty());

        PushNotificationMessage kept = new PushNotificationMessage();
        kept.notificationExtras = alarmExtras("someone-else", 13, "X");
        // A kept message for another user is written straight into the store; OPMainActivity must
        // delete it without showing it.
        SPUtils.put("com.ixvizo.push.message.body", JsonUtils.EntityToJson(kept));
        Robolectric.buildActivity(OPMainActivity.class).setup();
        assertNull(dialogText(R.id.alarm_device_name));
        assertFalse(SPUtils.contains("com.ixvizo.push.message.body"));
    }

    @Test
    public void eachNotificationTapOpensItsOwnMessage() throws Exception {
        logIn("u1");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        react.onHostResume(home);
        send(alarmExtras("u1", 21, "First"));
        send(alarmExtras("u1", 22, "Second"));
        // Tapping the second of two notifications must open message 22, so each notification's
        // intent carries its own message rather than the latest one.
        tap(posted().get(1));
        assertEquals("Alarm from Second", dialogText(R.id.alarm_device_name));
    }
}
