package com.amazon.whisperlink.activityview.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receives the screen on/off events and, after a short delay, hands the
 * latest one to the NotificationService. A newer event cancels the pending
 * one.
 */
public class StartServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "StartServiceReceiver";

    /**
     * Time to wait in millis before the event is handed to the service.
     */
    private static final long WAIT_TIME_IN_MILLIS = 1000;

    /**
     * A single thread, so delayed hand-offs run one at a time.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    private ScheduledFuture<?> scheduledTask = null;

    private NotificationService notificationService;

    public StartServiceReceiver(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.debug(TAG, "onReceive" + intent.getAction());
        // Cancel if any other task is already scheduled to run.
        if (scheduledTask != null) {
            // cancel(false) lets a run that has already started finish and drops only a pending
            // one. For example, ON then OFF within 1000 ms hands only OFF to the service.
            scheduledTask.cancel(false);
        }
        // The broadcast's own intent is captured and passed to handleCommand after the delay.
        scheduledTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                Log.info(TAG, "invoking start service");
                notificationService.handleCommand(intent);
            }
        }, WAIT_TIME_IN_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the given service class with the given action.
     */
    public static void startService(Context context, String action, Class<?> notificationService) {
        Intent service = new Intent(context, notificationService);
        service.setAction(action);
        context.startService(service);
    }
}
