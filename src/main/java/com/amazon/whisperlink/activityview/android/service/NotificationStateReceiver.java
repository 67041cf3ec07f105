/*
 * Broadcast receiver that passes notification-state broadcasts to
 * ActivityView.setNotificationState, taking the service id and the enable flag from the intent
 * extras. NotificationService registers it with the filter built here.
 */
package com.amazon.whisperlink.activityview.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.util.Log;

public class NotificationStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationStateReceiver";

    private ActivityView activityView;

    /*
     * Sets the activity view whose notification state this receiver updates.
     */
    public NotificationStateReceiver(ActivityView activityView) {
        this.activityView = activityView;
    }

    /*
     * Returns the intent filter for the broadcast receiver.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(ActivityViewConstants.NOTIFICATION_STATE_INTENT);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug(TAG, "onReceive" + intent.getAction());
        // Both keys must be present, so a missing enable flag is never read as the default false.
        if (intent.getExtras() == null
                || !intent.getExtras().containsKey(ActivityViewConstants.PARAM_ENABLE)
                || !intent.getExtras().containsKey(ActivityViewConstants.PARAM_SERVICE_ID)) {
            Log.debug(TAG, "onReceive: no op, intent has no extras or no valid param");
            return;
        }
        // Bundle.getString gives null if the extra holds a non-string value.
        String sid = intent.getExtras().getString(ActivityViewConstants.PARAM_SERVICE_ID);
        boolean enabled = intent.getExtras().getBoolean(ActivityViewConstants.PARAM_ENABLE);

        Log.info(TAG, "setNotificationState:" + sid + ":" + enabled);
        activityView.setNotificationState(sid, enabled);
    }

}
