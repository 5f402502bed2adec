/*
 * Builds and posts the watch-list "Item ending soon!" notification when an alarm broadcast
 * arrives. The broadcast carries NOTIFICATION_ID, TITLE and, optionally, ITEM as marshalled parcel
 * bytes. When an item is present, it is rebuilt and wrapped in a one-shot PendingIntent that opens
 * ItemViewActivity. Tone and vibration are read from WatchListManager when the alarm is delivered,
 * so settings changed after scheduling still apply.
 */
package com.drarivia.app.classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.drarivia.app.R;
import com.drarivia.app.activities.ItemViewActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //Acquire the lock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean screenOn;
        // isInteractive exists only from API 20 (KITKAT_WATCH); older devices fall back to
        // isScreenOn.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }

        if (!screenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "WatchListNotificationsWakeLock"
            );
            // The partial wake lock keeps the CPU awake for at most 10000 ms while the
            // notification is posted; it is not released explicitly, so the timeout ends it.
            wl.acquire(10000);
        }

        NotificationManager mNotificationManager =
                DrariViaApplication.getNotificationManager();
        // Defaults to -1 when the extra is missing; the same ID serves as the notification ID and
        // as the PendingIntent request code.
        int notificationID = intent.getIntExtra("NOTIFICATION_ID", -1);
        String alarmTitle = intent.getStringExtra("TITLE");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(alarmTitle)
                        .setContentTitle("Item ending soon!")
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setTicker("Item ends soon")
                        .setPriority(Notification.PRIORITY_MAX)
                        .setLights(Color.MAGENTA, 3000, 3000);


        byte[] bytes = intent.getByteArrayExtra("ITEM");
        if (bytes != null) {
            Parcel parcel = ParcelableUtil.unmarshall(bytes);
            EbayItem ebayItem = new EbayItem(parcel);
            Intent resultIntent = new Intent(context, ItemViewActivity.class);
            resultIntent.putExtra("NOTIFICATION_ID", notificationID);
            resultIntent.putExtra("WATCH_LIST_ITEM", true);
            resultIntent.putExtra("ITEM", ebayItem);
            // The action is set to the item ID so that intents for different items stay distinct
            // when PendingIntents are matched, because that matching ignores extras.
            resultIntent.setAction(ebayItem.itemId);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            notificationID,
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
        }

        String alert = WatchListManager.getInstance().getNotificationsTone();
        // A sound is set only when a tone URI is stored; null or empty leaves no sound on the
        // builder.
        if (alert != null && !alert.isEmpty()) {
            mBuilder.setSound(Uri.parse(alert));
        }
        if (WatchListManager.getInstance().isWatchListNotificationsVibrate()) {
            // Waits 0 ms, vibrates 500 ms, pauses 250 ms, then vibrates 500 ms.
            mBuilder.setVibrate(new long[]{0, 500, 250, 500});
        }
        mNotificationManager.notify(notificationID, mBuilder.build());
    }
}
