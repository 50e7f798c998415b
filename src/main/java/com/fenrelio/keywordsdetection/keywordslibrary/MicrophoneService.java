/*
 * Runs as a started foreground service of the microphone type, posting an ongoing low-importance
 * notification so recording can go on while the app is in the background. Detectors join a static
 * set through registerDetector. Because the set holds them weakly, registering does not keep a
 * detector alive and needs no unregister call. When the service is destroyed, it snapshots the set
 * under its lock and asks each remaining detector to stop listening.
 */
package com.fenrelio.keywordsdetection.keywordslibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Foreground service (type microphone) that keeps listening alive while the app is in the
 * background. Detectors register themselves; they are held weakly and stop listening when the
 * service is destroyed.
 */
public class MicrophoneService extends Service {

    private static final String CHANNEL_ID = "keywords_microphone";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The set is backed by a WeakHashMap, which is not thread-safe, so every access synchronises
     * on the set itself.
     */
    private static final Set<KeyWordsDetection> DETECTORS =
            Collections.newSetFromMap(new WeakHashMap<KeyWordsDetection, Boolean>());

    public static void registerDetector(KeyWordsDetection detection) {
        synchronized (DETECTORS) {
            DETECTORS.add(detection);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist only from API 26. Re-creating a channel that already exists
        // leaves it in place, so doing this on every start command is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Microphone", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Listening for keywords")
                .setContentText("The microphone is in use")
                .setOngoing(true)
                .build();
        // From API 29 the three-argument startForeground declares the microphone service type for
        // this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // may then get a null intent, which this code never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ArrayList<KeyWordsDetection> detectors;
        synchronized (DETECTORS) {
            // The copy lets the stopListening calls run without holding the set's lock.
            detectors = new ArrayList<>(DETECTORS);
        }
        for (KeyWordsDetection detection : detectors) {
            detection.stopListening();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
