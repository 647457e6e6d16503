/*
 * Foreground service that cannot be bound. Every start command creates its notification channel
 * and promotes itself to the foreground with an empty-text notification, declaring the location
 * type where the platform supports it. If promotion throws SecurityException, it logs the failure
 * and stops itself. The system is not asked to recreate it after killing it.
 */
package com.norsaro.speedometer.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norsaro.speedometergps.R;

public class MyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same channel id is passed to the builder below, so the notification is posted on
        // this channel.
        NotificationChannel channel = new NotificationChannel(
                "my_channel_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle("").setContentText("").build();
        try {
            // The three-argument startForeground that declares a service type exists only from API
            // 29; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        } catch (SecurityException e) {
            Log.e("MyService", "Unable to start location foreground service", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs here, leaving the default task-removal handling to the superclass.
        Log.d("taskremoved", "task removed; skipping forced MyService restart");
        super.onTaskRemoved(rootIntent);
    }
}
