/*
 * A mutable holder for a notification's title, text, icon, intent, actions, people, style and
 * extras, all public fields that callers set directly. Its only logic trims overlong text and
 * creates the extras bundle on first use.
 */
package notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The notification's parts, gathered before NotificationHelper copies them onto a platform
 * Notification.Builder.
 */
public final class NotificationBuilder {
    public final Context context;
    public final Notification notification = new Notification();
    public PendingIntent contentIntent;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public Bitmap largeIcon;
    public final ArrayList<NotificationAction> actions = new ArrayList<NotificationAction>();
    public final ArrayList<NotificationAction> invisibleActions = new ArrayList<NotificationAction>();
    public Bundle extras;
    /**
     * True by default, so the timestamp is requested unless a caller clears it.
     */
    public boolean showWhen = true;
    public final ArrayList<NotificationPerson> persons = new ArrayList<NotificationPerson>();
    public final ArrayList<String> people = new ArrayList<String>();
    /** The channel that NotificationHelper.buildNotification creates; it appends the sound. */
    public String channelId = "AutoLogin";
    public NotificationStyle style;
    public boolean allowContextualActions;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * Cuts a text at 5120 characters.
     */
    public static CharSequence limitLength(CharSequence text) {
        // A 6000-character text comes back as its first 5120 characters; null and shorter texts
        // are returned as the same object.
        if (text != null && text.length() > 5120)
            return text.subSequence(0, 5120);
        return text;
    }

    public final void setStyle(NotificationStyle style) {
        this.style = style;
    }

    public final Bundle getExtras() {
        // The bundle is created lazily, so extras stays null until first asked for, and later
        // calls get the same bundle.
        if (extras == null)
            extras = new Bundle();
        return extras;
    }
}
