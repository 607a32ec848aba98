/*
 * Static helpers for the Wi-Fi auto-login flow. They post and cancel a single result notification
 * under id 1, and schedule recheck and reconnect alarms that deliver intents to
 * WifiConnectService. They also start or stop the foreground service, read app-private files, and
 * show an About dialog whose links leave the app through ExternalLinkClient. buildNotification
 * fills a NotificationBuilder with legacy Notification fields first, then copies them onto a
 * platform Notification.Builder, branching on the SDK level. Service PendingIntents share request
 * code 0 and are told apart only by their action string.
 */
package app.wifi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import compat.ActionBuilderApi31;

import com.veldevia.macauwifi.ForegroundService;
import com.veldevia.macauwifi.MainActivity;
import com.veldevia.macauwifi.R;
import com.veldevia.macauwifi.WifiConnectReceiver;
import com.veldevia.macauwifi.WifiConnectService;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import notify.BigTextNotificationStyle;
import notify.NotificationAction;
import notify.NotificationBuilder;
import notify.NotificationPeople;
import notify.NotificationPerson;
import notify.NotificationStyle;

import prefs.RingtoneDefaults;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

public final class NotificationHelper {

    /**
     * Removes whatever notification showNotification last posted, since both use id 1.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    public static PendingIntent getRecheckPendingIntent(Context context) {
        Intent intent = new Intent(context, WifiConnectService.class);
        // The package-qualified ".recheck" action makes this PendingIntent distinct from the
        // ".reconnect" one, even though both use request code 0.
        intent.setAction(context.getPackageName() + ".recheck");
        // FLAG_CANCEL_CURRENT cancels any earlier recheck PendingIntent and issues a fresh one.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * One flag drives both sound and yellow LED, so a failed login posts a silent notification
     * without the yellow light. Tapping it opens MainActivity, and each call replaces the previous
     * notification because the id is always 1.
     */
    public static void showNotification(Context context, boolean success, String wifiName, String message) {
        Notification mainNotification = buildNotification(context, success, success, wifiName, message, new Intent(context, MainActivity.class));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mainNotification);
    }

    /**
     * doQuack decides whether a sound is attached and which channel is used, and yellowLed colours
     * the LED after the build. Title and text are passed through limitLength, and the intent
     * becomes the tap action.
     */
    public static Notification buildNotification(Context context, boolean doQuack, boolean yellowLed, String title, String contentText, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationBuilder builder = new NotificationBuilder(context);
        // FLAG_UPDATE_CURRENT keeps one activity PendingIntent with request code 0 for the newest
        // intent, so earlier notifications' taps keep working. FLAG_IMMUTABLE is required when
        // targeting API 31 and above.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.contentIntent = mPendingIntent;
        // Read back through setAutoCancel below, so tapping the notification dismisses it.
        builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        builder.notification.when = System.currentTimeMillis();
        builder.notification.tickerText = NotificationBuilder.limitLength(contentText);
        // drawable resource used as the small and large notification icon
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(contentText);
        // Below API 27 an oversized large icon is shrunk to the dimension limits while keeping its
        // aspect ratio. Example: with limits of 64x64 and a 128x96 bitmap the ratio is min(0.5,
        // 0.667) = 0.5, giving 64x48. Math.max(1, …) keeps a zero-sized bitmap from dividing by
        // zero, and Math.ceil keeps each side at least 1 pixel.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification);
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources resources = builder.context.getResources();
                int mLargeIconWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
                int mLargeIconHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
                if (bitmap.getWidth() > mLargeIconWidth || bitmap.getHeight() > mLargeIconHeight) {
                    double shrinkRatio = Math.min(
                            (double)mLargeIconWidth / Math.max(1, bitmap.getWidth()),
                            (double)mLargeIconHeight / Math.max(1, bitmap.getHeight())
                    );
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            (int)Math.ceil(shrinkRatio * bitmap.getWidth()),
                            (int)Math.ceil(shrinkRatio * bitmap.getHeight()),
                            true);
                }
            }
        }
        builder.largeIcon = bitmap;
        BigTextNotificationStyle style = new BigTextNotificationStyle();
        style.bigText = NotificationBuilder.limitLength(contentText);
        builder.setStyle(style);
        // Stays null when doQuack is false, and that null is later handed to setSound.
        Uri mSound = null;
        if (doQuack) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);    
            boolean enableAppSound = sharedPref.getBoolean("enable_appsound", true);
            if (enableAppSound) {
                // Points at the bundled quack sound by its numeric raw resource id.
                mSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.quack);
            } else {
                // Uses the user's chosen ringtone URI string, or RingtoneDefaults.DEFAULT_RINGTONE
                // when the preference was never set.
                String ringtoneFile = sharedPref.getString("ringtone", RingtoneDefaults.DEFAULT_RINGTONE);
                mSound = Uri.parse(ringtoneFile);
            }
            builder.notification.sound = mSound;
            // These legacy stream and attribute fields only take effect before API 26; from then
            // on the channel settings below govern playback.
            builder.notification.audioStreamType = Notification.STREAM_DEFAULT;
            builder.notification.audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        // From API 26 the channel's sound decides what plays. Once a channel exists, creating it
        // again does not change its sound, so each sound gets its own channel whose id carries
        // it, and notifications without a sound go on the silent "AutoLogin" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            if (doQuack) {
                // Appends a space and the sound URI, so switching between the quack sound and a
                // ringtone creates a new channel instead of reusing one whose sound is fixed. All
                // these channels show the app name as their visible name.
                builder.channelId += " " + mSound;
            }
            NotificationChannel channel = new NotificationChannel(builder.channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);         
            if (doQuack) {
                channel.setSound(mSound, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build()
                );
            } else {
                channel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(channel);
        }
        int version = Build.VERSION.SDK_INT;
        List<String> people = new ArrayList<>();
        Bundle extras = new Bundle();
        Notification.Builder platformBuilder;
        if (version >= Build.VERSION_CODES.O) {
            // The channel id must be given to the constructor on API 26 and later, or the
            // notification is not shown there.
            platformBuilder = new Notification.Builder(builder.context, builder.channelId);
        } else {
            platformBuilder = new Notification.Builder(builder.context);
        }        
        Notification n = builder.notification;
        // Copies the legacy Notification fields onto the platform builder.
        platformBuilder.setWhen(n.when).setSmallIcon(n.icon, n.iconLevel).setContent(n.contentView).setTicker(n.tickerText, null).setVibrate(n.vibrate).setLights(n.ledARGB, n.ledOnMS, n.ledOffMS).setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(n.defaults).setContentTitle(builder.contentTitle).setContentText(builder.contentText).setContentInfo(null).setContentIntent(builder.contentIntent).setDeleteIntent(n.deleteIntent).setFullScreenIntent(null, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(builder.largeIcon).setNumber(0).setProgress(0, 0, false);
        // Priority 0 is PRIORITY_DEFAULT.
        platformBuilder.setSubText(null).setUsesChronometer(false).setPriority(0);
        // Each action is rebuilt with a null icon, title and intent, and its extras mirror the
        // support-library keys with generated replies, semantic action and shows-UI all turned
        // off. Setters are gated by API level because they do not exist on older platforms.
        for (NotificationAction action : builder.actions) {
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, null, null);
            Bundle actionExtras = new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            actionBuilder.setAllowGeneratedReplies(false);
            actionExtras.putInt("android.support.action.semanticAction", 0);
            if (version >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(0);
            }
            if (version >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false);
            }
            if (version >= Build.VERSION_CODES.S) {
                ActionBuilderApi31.apply(actionBuilder);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", false);
            actionBuilder.addExtras(actionExtras);
            platformBuilder.addAction(actionBuilder.build());
        }
        if (builder.extras != null) {
            extras.putAll(builder.extras);
        }
        platformBuilder.setShowWhen(builder.showWhen);
        platformBuilder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        platformBuilder.setCategory(null).setColor(0).setVisibility(0).setPublicVersion(null).setSound(n.sound, n.audioAttributes);
        // Below API 28 the platform only accepts people as strings, so persons are converted and
        // merged with the plain list. From API 28 they are added as Person objects further down
        // instead.
        if (version < Build.VERSION_CODES.P) {
            people = NotificationPeople.combine(NotificationPeople.fromPersons(builder.persons), builder.people);
        } else {
            people = builder.people;
        }
        if (people != null && !people.isEmpty()) {
            for (String person : people) {
                platformBuilder.addPerson(person);
            }
        }
        // Invisible actions go into the "android.car.EXTENSIONS" bundle under index keys "0", "1",
        // and so on. Copying the bundle before adding to it lets the builder's extras and the
        // local extras each receive their own instance.
        if (builder.invisibleActions.size() > 0) {
            Bundle carExtensions = builder.getExtras().getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActions = new Bundle();
            for (int index = 0; index < builder.invisibleActions.size(); index++) {
                String key = Integer.toString(index);
                Bundle actionBundle = new Bundle();
                actionBundle.putInt("icon", 0);
                actionBundle.putCharSequence("title", null);
                actionBundle.putParcelable("actionIntent", null);
                Bundle actionExtras = new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", false);
                actionBundle.putInt("semanticAction", 0);
                invisibleActions.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleActions);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActions);
            builder.getExtras().putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        // The platform builder receives builder.extras, which now includes the car-extension
        // bundle written back above.
        platformBuilder.setExtras(builder.extras).setRemoteInputHistory((CharSequence[]) null);
        if (version >= Build.VERSION_CODES.O) {
            platformBuilder.setBadgeIconType(0).setSettingsText(null).setShortcutId(null).setTimeoutAfter(0L).setGroupAlertBehavior(0);
            // When a channel id is present, the channel controls sound, lights and vibration, so
            // the per-notification values copied earlier are cleared.
            if (!TextUtils.isEmpty(builder.channelId)) {
                platformBuilder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (version >= Build.VERSION_CODES.P) {
            for (NotificationPerson person : builder.persons) {
                platformBuilder.addPerson(NotificationPerson.Converter.toPlatformPerson(person));
            }
        }
        if (version >= Build.VERSION_CODES.Q) {
            platformBuilder.setAllowSystemGeneratedContextualActions(builder.allowContextualActions);
            platformBuilder.setBubbleMetadata(null);
        }
        NotificationStyle builderStyle = builder.style;
        if (builderStyle != null) {
            // The cast holds because the only style set in this method is the
            // BigTextNotificationStyle from above.
            BigTextNotificationStyle bigTextStyle = (BigTextNotificationStyle) builderStyle;
            // Constructing the platform BigTextStyle with the builder attaches it, so no return
            // value needs to be kept.
            new Notification.BigTextStyle(platformBuilder).setBigContentTitle(null).bigText(bigTextStyle.bigText);
        }
        Notification mNotification = platformBuilder.build();
        // Tags the built notification with the compat template name that the support library would
        // write for a big-text style.
        if (builderStyle != null && (extras = mNotification.extras) != null) {
            extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$BigTextStyle");
        }
        // Set on the built Notification after the build, so it is applied even though the builder
        // cleared lights on API 26 and later.
        if (yellowLed) {
            mNotification.ledARGB = Color.YELLOW;
        }
        return mNotification;
    }

    /**
     * Enabling starts ForegroundService and then triggers the connect handling. Disabling stops
     * the service and then triggers the disconnect handling. On API 26 and later,
     * startForegroundService requires the service to call startForeground shortly after it starts.
     */
    public static void setAutoLoginService(Context context, boolean enabled) {
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ForegroundService.class));
            } else {
                context.startService(new Intent(context, ForegroundService.class));
            }
            WifiConnectReceiver.handleConnect(context);
        } else {
            context.stopService(new Intent(context, ForegroundService.class));
            WifiConnectReceiver.handleDisconnect(context);
        }
    }

    /**
     * Fires about 3 minutes (180000 ms) from now. RTC does not wake the device, so the recheck may
     * run later if the device is asleep.
     */
    public static void scheduleRecheck(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 180000L, getRecheckPendingIntent(context));
    }

    /**
     * interval is in minutes, and values of 1 or less schedule nothing. Example: interval 5 gives
     * now + 300000 ms, and RTC_WAKEUP wakes the device to deliver it.
     */
    public static void scheduleReconnect(Context context, int interval) {
        if (interval > 1) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The long constant keeps the multiplication from overflowing int for large intervals.
            long wakeUpTime = System.currentTimeMillis() + (60000L * interval);
            
            Intent intent = new Intent(context, WifiConnectService.class);
            intent.setAction(context.getPackageName() + ".reconnect");
            
            PendingIntent reconnectPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime, reconnectPendingIntent);
        }
    }

    /**
     * Any failure, including a file that does not exist, is caught and ignored, so callers see no
     * error.
     */
    public static void readFileLines(Context context, String fileName) {
        try {
            FileInputStream inputStream = context.openFileInput(fileName);
            BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));

            // Reads the file line by line; the lines are discarded.
            String line;
            do {
                // Searches the whole remaining stream, pulling data into the buffer until a
                // newline is found or the source is exhausted.
                long newlineIndex = bufferedSource.indexOf((byte) '\n', 0L, Long.MAX_VALUE);
                if (newlineIndex == -1L) {
                    // With no newline left, whatever is buffered is the final line without a
                    // terminator. An empty buffer means end of file, and the null stops the loop.
                    long size = bufferedSource.getBuffer().size();
                    if (size != 0L) {
                        bufferedSource.require(size);
                        Buffer buffer = bufferedSource.getBuffer();
                        line = buffer.readString(size, StandardCharsets.UTF_8);
                    } else {
                        line = null;
                    }
                } else {
                    // Consumes the line together with its newline, so the next search starts after
                    // it.
                    line = bufferedSource.getBuffer().readUtf8Line();
                }
            } while (line != null);

            // Closing the buffered source also closes the underlying FileInputStream.
            bufferedSource.close();

        } catch (Exception e) {

        }
    }

    public static void showAboutDialog(MainActivity activity, String url) {
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.about_dialog, null, false);
        WebView aboutContentView = dialogLayout.findViewById(R.id.about_content);
        // Routes every link clicked inside the About page to an external app.
        aboutContentView.setWebViewClient(new ExternalLinkClient(activity));
        aboutContentView.loadUrl(url);
        // The OK button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.Base_Theme_AppCompat_Dialog_MinWidth)
                .setCustomTitle(null)
                .setPositiveButton(android.R.string.ok, null)
                .setView(dialogLayout).create().show();
    }
}
