/*
 * Carries one push message from a channel to the app's receivers and, as a Parcelable, can be put
 * in an Intent or Bundle. writeToParcel writes sixteen values, and the Parcel constructor, reached
 * through CREATOR, reads them back in exactly the same sequence. Adding, removing or reordering a
 * field on one side only shifts every later value, and an int read where a string was written
 * garbles the rest of the message.
 */
package com.ixvizo.framework.push;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push message as the app's receivers see it, whatever channel brought it. The context is
 * transient: it is left out of parcels and JSON.
 */
public class PushNotificationMessage implements Parcelable {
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
    public String webPagePath;
    public String notificationExtras;

    /**
     * Empty message for a channel to fill field by field; ints start at 0 and strings at null.
     */
    public PushNotificationMessage() {
    }

    /**
     * Parcel values carry no names, so the order alone maps each value to its field and must match
     * writeToParcel line for line. A null string written by writeString comes back as null from
     * readString.
     */
    protected PushNotificationMessage(Parcel in) {
        msgId = in.readString();
        notificationContent = in.readString();
        notificationTitle = in.readString();
        notificationSmallIcon = in.readString();
        notificationLargeIcon = in.readString();
        notificationBuilderId = in.readInt();
        notificationBigText = in.readString();
        notificationBigPicPath = in.readString();
        notificationInbox = in.readString();
        notificationPriority = in.readInt();
        notificationCategory = in.readString();
        notificationId = in.readInt();
        notificationType = in.readInt();
        notificationChannelId = in.readString();
        webPagePath = in.readString();
        notificationExtras = in.readString();
    }

    /**
     * The context is not written, so a message rebuilt from a parcel always has a null context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(notificationContent);
        dest.writeString(notificationTitle);
        dest.writeString(notificationSmallIcon);
        dest.writeString(notificationLargeIcon);
        dest.writeInt(notificationBuilderId);
        dest.writeString(notificationBigText);
        dest.writeString(notificationBigPicPath);
        dest.writeString(notificationInbox);
        dest.writeInt(notificationPriority);
        dest.writeString(notificationCategory);
        dest.writeInt(notificationId);
        dest.writeInt(notificationType);
        dest.writeString(notificationChannelId);
        dest.writeString(webPagePath);
        dest.writeString(notificationExtras);
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds a Parcelable's factory through this public static field named CREATOR;
     * newArray lets typed arrays of messages be unparcelled.
     */
    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            return new PushNotificationMessage(in);
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };

    /**
     * Logs only the id, title, content, channel and extras; the other fields are left out.
     */
    @Override
    public String toString() {
        return "PushNotificationMessage{msgId='" + msgId + "', notificationId=" + notificationId
                + ", notificationTitle='" + notificationTitle + "', notificationContent='" + notificationContent
                + "', notificationChannelId='" + notificationChannelId + "', notificationExtras='" + notificationExtras + "'}";
    }
}
