/*
 * Stand-in for the JPush SDK (push service): a notification message. The receiver fills in the
 * context on delivery.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    public String msgId;
    public transient Context context;
    public String notificationContent;
    public String notificationTitle;
    public String notificationSmallIcon;
    public String notificationLargeIcon;
    public int notificationBuilderId;
    public String notificationBigText;
    public String notificationBigPicPath;
    public String notificationInbox;
    public int notificationPriority;
    public String notificationCategory;
    public int notificationId;
    public int notificationType;
    public String notificationChannelId;
    public String _webPagePath;
    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{msgId='" + msgId + "', notificationId=" + notificationId + ", notificationTitle='"
                + notificationTitle + "', notificationContent='" + notificationContent + "', notificationExtras='" + notificationExtras + "'}";
    }
}
