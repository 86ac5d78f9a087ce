/*
 * Robolectric tests of the push layer. Two tests open the vendor click activity with a
 * notification payload and read what it broadcasts to the hub: a valid payload is passed on as an
 * opened notification, and a broken one sends nothing. In both cases the activity finishes. A
 * third test checks that a registration id becomes the push token and that a message's status
 * field maps to its read flag. setUp points the process-wide push singletons at this test's
 * application before each test.
 */
package com.ixvizo.framework.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvizo.framework.push.base.CenterManager;
import com.ixvizo.framework.push.base.IxvizoPushMessageActivity;
import com.ixvizo.framework.push.base.bean.PushMessage;
import com.ixvizo.sdk.util.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class PushHubTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons keep the state of earlier tests in the same JVM, so they are reset before
        // any receiver is registered or activity is started.
        PushTestSupport.reset(app);
    }

    @Test
    public void vendorClickIsHandedOnAsOpened() {
        // The capture receiver is registered before the activity is created, so the broadcast sent
        // while it is created is caught.
        List<Intent> hub = PushTestSupport.captureHub(app);
        // n_extras is itself a JSON string inside the payload, hence the double escaping. The test
        // expects it to be passed on as that string, unparsed.
        Intent click = new Intent(app, IxvizoPushMessageActivity.class).putExtra("JMessageExtra",
                "{\"n_title\":\"T\",\"n_content\":\"C\",\"n_extras\":\"{\\\"MessageId\\\":5}\",\"notification_id\":42}");
        IxvizoPushMessageActivity activity = Robolectric.buildActivity(IxvizoPushMessageActivity.class, click).create().get();
        // Broadcasts are delivered on the main looper, so it must be idled before the captured
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("onNotifyMessageOpened", hub.get(0).getStringExtra("actionType"));
        PushNotificationMessage m = hub.get(0).getParcelableExtra("pushNotificationMessage");
        assertEquals("C", m.notificationContent);
        assertEquals("{\"MessageId\":5}", m.notificationExtras);
        // notification_id from the payload becomes the message's notificationId.
        assertEquals(42, m.notificationId);
    }

    @Test
    public void vendorClickWithBrokenPayloadSendsNothing() {
        List<Intent> hub = PushTestSupport.captureHub(app);
        // The payload is not valid JSON.
        Intent click = new Intent(app, IxvizoPushMessageActivity.class).putExtra("JMessageExtra", "{not json");
        IxvizoPushMessageActivity activity = Robolectric.buildActivity(IxvizoPushMessageActivity.class, click).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Even with the broken payload, the activity still finishes. Only the broadcast is left
        // out.
        assertTrue(hub.isEmpty());
    }

    @Test
    public void serverBeansAndStoreKeepWhatTheirCallersPut() {
        // A registration id stored under the JPush type is what getPushToken returns.
        CenterManager.getInstance().initRegisterId(CenterManager.TYPE_JPUSH, "reg-1");
        assertEquals("reg-1", CenterManager.getInstance().getPushToken());
        PushMessage read = JsonUtils.parseToEntity("{\"msgId\":7,\"title\":\"T\",\"status\":1}", PushMessage.class);
        PushMessage unread = JsonUtils.parseToEntity("{\"msgId\":8}", PushMessage.class);
        // status 1 reads as read. A message without a status field reads as unread.
        assertTrue(read.isReaded());
        assertFalse(unread.isReaded());
    }
}
