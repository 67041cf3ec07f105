/*
 * Handles media-control broadcasts raised from activity notifications, each on a worker thread.
 * CONTROL_INTENT closes the notification tray and starts a companion activity named in the extras.
 * The other actions are sent to a device's media service through a MediaServiceWrapper. One
 * wrapper, keyed by device uuid, is cached in static fields shared by all instances and guarded by
 * CONNECTION_LOCK. It is reused while the uuid stays the same and replaced when a different uuid
 * arrives. A failed action closes the connection and is retried once with a fresh wrapper.
 */
package com.amazon.whisperlink.activityview.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.UserHandle;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.MediaServiceWrapper;
import com.amazon.whisperlink.activityview.android.util.Utils;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.Log.LogHandler.Metrics;
import com.amazon.whisperlink.util.Log.LogHandler.PerfIndicator;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class DefaultActionReceiver extends BroadcastReceiver {
    private final static String TAG = "DefaultActionReceiver";
    private final ActivityView activityView;
    private static MediaServiceWrapper currentWrapper = null;
    /**
     * NULL_UUID marks that no connection is open. The code keeps currentUuid equal to it whenever
     * currentWrapper is null.
     */
    private static String currentUuid = "null_uuid";
    private static final String NULL_UUID = "null_uuid";
    /** Guards currentUuid and currentWrapper; currentUuid itself is reassigned. */
    private static final Object CONNECTION_LOCK = new Object();

    /**
     * This is static, so any caller can drop the shared connection, and it does nothing when no
     * wrapper is open. getMediaServiceWrapper calls it while already holding CONNECTION_LOCK,
     * which works because Java monitors are reentrant.
     */
    public static void closeConnection() {
        synchronized (CONNECTION_LOCK) {
            Log.debug(TAG, "closeConnection: uuid=" + currentUuid);
            if (currentWrapper!=null){
                currentWrapper.close();
                currentWrapper = null;
                currentUuid = NULL_UUID;
            }
        }
    }

    public DefaultActionReceiver(ActivityView activityView) {
        this.activityView = activityView;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActivityViewConstants.PLAY_INTENT);
        intentFilter.addAction(ActivityViewConstants.PAUSE_INTENT);
        intentFilter.addAction(ActivityViewConstants.NEXT_INTENT);
        intentFilter.addAction(ActivityViewConstants.PREVIOUS_INTENT);
        intentFilter.addAction(ActivityViewConstants.CONTROL_INTENT);
        return intentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // START is logged on the receiving thread, but END is logged in the worker only when
        // handling completes without an exception.
        Log.perf(TAG, "ActView_Action", "Perf Logging", PerfIndicator.START);
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = intent.getAction();
                    // An intent without extras throws here. The catch below then logs it and also
                    // closes any open connection.
                    BasicActivityKey actKey = (BasicActivityKey) intent.getExtras().get("activityKey");
                    final String uuid = intent.getExtras().getString(ActivityViewConstants.PARAM_UUID);
                    Log.debug(TAG, "received " + intent.getAction() + ";uuid=" + uuid + "; activityKey=" + actKey);
                    
                    if (ActivityViewConstants.CONTROL_INTENT.equals(action)) {
                        // A null activityKey throws here, before the tray is closed.
                        Log.metric(null, "ACTIVITY_VIEW_SECOND_SCREEN_" + actKey.serviceId, Metrics.COUNTER, 1.0);
                        closeNotificationTray(context);
                        redirectIntentToSecondScreen(context, intent.getExtras());
                    } else {
                        // handleOnReceive returns false both for an unknown device and when
                        // invokeAction throws. Example: a stale cached wrapper for uuid U throws,
                        // closeConnection resets currentUuid to NULL_UUID, and the second call
                        // sees a mismatch and builds a new wrapper for U.
                        if (!handleOnReceive(actKey, uuid, action)) {
                            // retry once; a failed attempt has already closed the connection
                        	handleOnReceive(actKey, uuid, action);
                        }
                    }
                    Log.perf(TAG, "ActView_Action", "Perf Logging", PerfIndicator.END);
                } catch (Exception e) {
                    Log.error(TAG, "error handling onReceive", e);
                    closeConnection();
                }
            }
        });
    }

    private static final int CURRENT_USER_HANDLE = -2;
    private void redirectIntentToSecondScreen(final Context context, final Bundle extras){
        final Intent start = new Intent(ActivityViewConstants.CONTROL_INTENT);
        String companionPkgName = extras.getString(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_PKG);
        String companionActName = extras.getString(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_ACT);
        Log.debug(TAG, "invokeSecondScreen: " + companionPkgName + ":" + companionActName);

        // The companion keys are removed before the remaining extras are copied into the new
        // intent, so they only select the target component.
        extras.remove(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_PKG);
        extras.remove(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_ACT);
        start.putExtras(extras);
        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName component = new ComponentName(companionPkgName, companionActName);
        // Only activities that are exported and require no permission are started. Otherwise the
        // method logs and returns without launching anything.
        if (!isPubliclyLaunchable(context, component)) {
            Log.error(TAG, "invokeSecondScreen: activity not launchable: " + component);
            return;
        }
        start.setComponent(component);

        MultipleProfileHelper.startActivityForProfile(context, start, null, CURRENT_USER_HANDLE);
    }

    private boolean isPubliclyLaunchable(Context context, ComponentName component) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, 0);
            // An unknown package or activity yields false instead of an exception.
            return info != null && info.exported && info.permission == null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    private void closeNotificationTray(Context context){
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Without a handle, the close broadcast is sent as the calling user. Otherwise it is sent
        // as the returned user.
        UserHandle currentProfileUserHandle = Utils.getAllUserHandle();
        if (currentProfileUserHandle == null) {
            context.sendBroadcast(it);
        } else {
            context.sendBroadcastAsUser(it, currentProfileUserHandle);
        }
    }

    /**
     * Returns true only when the action was invoked. Any exception from connecting or invoking
     * closes the shared connection so the next call reconnects.
     */
    private boolean handleOnReceive(BasicActivityKey actKey, String uuid, String action) {
        try {
            MediaServiceWrapper mediaWrapper = getMediaServiceWrapper(actKey.getServiceId(), uuid);
            if (mediaWrapper != null) {
                mediaWrapper.invokeAction(activityView, actKey, action);
                return true;
            }
        } catch (Exception e) {
            Log.debug(TAG, "Exception when handling intent", e);
            closeConnection();
        }
        return false;
    }

    private MediaServiceWrapper getMediaServiceWrapper(String sid, String uuid) {
        MediaServiceWrapper wrapper = null;
        synchronized(CONNECTION_LOCK){
            // A different uuid, including the first one after NULL_UUID, drops the old connection
            // before a new one is opened.
            if (!currentUuid.equals(uuid)) {
                closeConnection();
                // If the device is not found, the method returns null and leaves currentUuid at
                // NULL_UUID, so the retry looks the device up again.
                Device d = WhisperLinkUtil.getDevice(uuid);
                if (d != null) {
                    try {
                        // currentWrapper and currentUuid are set only after construction succeeds,
                        // so a failed connect leaves both in the closed state.
                        wrapper = new MediaServiceWrapper(sid, d);
                        currentWrapper = wrapper;
                        currentUuid = uuid;
                    } catch (Exception e) {
                        Log.debug(TAG, "Exception during connection", e);
                        wrapper = null;
                    }
                }
            } else
                wrapper = currentWrapper;
        }
        return wrapper;
    }
}
