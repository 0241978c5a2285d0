/*
 * Handles a broadcast and, unless the popup flag kept by WallpaperUtils is set, posts a
 * high-priority notification that opens MainActivity. When the flag is set, it is cleared and
 * nothing is shown, so that broadcast is skipped and the next one notifies. An exception while
 * building or posting the notification is printed instead of leaving onReceive.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galderia.mahadevmahakalwallpaper.MainActivity;
import com.galderia.mahadevmahakalwallpaper.R;

public class DailyPopup extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new WallpaperUtils(context);
        if (WallpaperUtils.isPopup()){
            WallpaperUtils.setPopup(false);
        }else {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent mainIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity in its task when
                // the notification is tapped.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Notification channels exist only from Android 8.0. The builder below uses the
                // same "default" id, so on those versions the notification goes to this channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription("Channel description");
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                builder.setSmallIcon(R.drawable.ic_daily_popup);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setContentText("Set wallpaper using "+ context.getResources().getString(R.string.app_name)+" app");
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(true);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();

                // Because the id is fixed at 101, each later notification replaces the earlier one
                // instead of adding another.
                notificationManager.notify(101, notification);
            }catch (Exception x){
                x.printStackTrace();
            }
        }

    }
}
