/*
 * Posts a high-priority notification that asks the user to arm the alarm, in a charger variant and
 * an earphones variant. Each variant offers two actions that start NotificationService with an
 * action string and the notification's id. Tapping the body opens MainActivity on top of its
 * parent back stack. Each post first cancels every notification the app has shown, so only the
 * newest prompt stays. Only the charger variant creates a notification channel on O and later.
 */
package app.anti.theft.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class NotificationHelper {

    public static void showChargerNotification(Context context) {
            Intent appIntent = new Intent(context, MainActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppUtils.logDebug("alarm5","buildNotificationForInteraction5");
            // A sound Uri that points to the notification file in this package's raw resources.
            Uri defaultRingtoneUri = Uri.parse("android.resource://" +
                    context.getPackageName() + "/" + R.raw.notification);

            // The id is the current time in seconds cast to int; it is used for notify and sent as
            // an extra with both actions.
            int notificationId = (int) AppUtils.getTimestampSeconds();

            Intent chargerIntent = new Intent(context, NotificationService.class);
            chargerIntent.setAction("ACTION_CHARGER");
            chargerIntent.putExtra("notificationId", notificationId);
            // Both PendingIntents use request code 0 but carry different actions, so the system
            // keeps them apart. FLAG_UPDATE_CURRENT puts the new notificationId into a matching
            // one that already exists.
            PendingIntent chargerPendingIntent = PendingIntent.getService(context, 0, chargerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent chargerAndMotionIntent = new Intent(context, NotificationService.class);
            chargerAndMotionIntent.setAction("ACTION_CHARGER_AND_MOTION");
            chargerAndMotionIntent.putExtra("notificationId", notificationId);
            PendingIntent chargerAndMotionPendingIntent = PendingIntent.getService(context, 0, chargerAndMotionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // Priority and sound here govern delivery before O; from O on, the channel's
            // importance and sound apply. Icon 0 on each action means the button has no icon.
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setSound(defaultRingtoneUri)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setWhen(0L)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(context.getResources().getString(R.string.notification_activate_alarm)))
                    .setContentText(context.getResources().getString(R.string.notification_activate_alarm))
                    .addAction(0, context.getResources().getString(R.string.notification_charger), chargerPendingIntent)
                    .addAction(0, context.getResources().getString(R.string.notification_charger_and_motion), chargerAndMotionPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            // Notification channel for Android O and later
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O) {
                // Creating a channel with an existing id does not change its sound or importance,
                // so these settings take effect only the first time.
                String id = "notification";
                CharSequence name = "Notification";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel =
                        new NotificationChannel(id, name, importance);
                channel.enableLights(true);
                channel.enableVibration(true);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                channel.setSound(defaultRingtoneUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder =
                        notificationBuilder
                                .setChannelId(id);
            }

        // The back stack holds MainActivity's declared parents followed by MainActivity;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this one.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(appIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        );

        notificationBuilder.setContentIntent(resultPendingIntent);

        // Removes all of this app's notifications, including an unanswered earlier prompt, before
        // posting the new one.
        notificationManager.cancelAll();
        Notification notification = notificationBuilder.build();
        // Assignment replaces every flag the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(
                    notificationId,
                    notification
                );
    }

    public static void showEarphonesNotification(Context context) {

        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Uri defaultRingtoneUri = Uri.parse("android.resource://" +
                    context.getPackageName() + "/" + R.raw.notification);

            // Same scheme as the charger prompt: seconds-based id, sent with both action intents.
            int notificationId = (int) AppUtils.getTimestampSeconds();

            Intent earphonesIntent = new Intent(context, NotificationService.class);
            earphonesIntent.setAction("ACTION_EARPHONES");
            earphonesIntent.putExtra("notificationId", notificationId);
            // Action names keep the two request-code-0 PendingIntents distinct, and
            // FLAG_UPDATE_CURRENT refreshes the id extra in a matching one.
            PendingIntent earphonesPendingIntent = PendingIntent.getService(context, 0, earphonesIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent earphonesAndMotionIntent = new Intent(context, NotificationService.class);
            earphonesAndMotionIntent.setAction("ACTION_EARPHONES_AND_MOTION");
            earphonesAndMotionIntent.putExtra("notificationId", notificationId);
            PendingIntent earphonesAndMotionPendingIntent = PendingIntent.getService(context, 0, earphonesAndMotionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


        // No channel id is set on this builder.
        NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true)
                            .setSound(defaultRingtoneUri)
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setWhen(0L)
                            .setContentText(context.getResources().getString(R.string.notification_activate_alarm))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(context.getResources().getString(R.string.notification_activate_alarm)))
                            .addAction(0, context.getResources().getString(R.string.notification_earphones), earphonesPendingIntent)
                            .addAction(0, context.getResources().getString(R.string.notification_earphones_and_motion), earphonesAndMotionPendingIntent);

        // The tap target is attached only on Jelly Bean and later; on older versions tapping opens
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(appIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                            );

                notificationBuilder.setContentIntent(resultPendingIntent);
        }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Clears any earlier prompt so this one is the only notification shown.
            notificationManager.cancelAll();
        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(notificationId, notification);

    }
}
