/*
 * Listens for account-added, account-removed and user-switch broadcasts and turns each into a
 * start or stop call on the NotificationService it was built with. A removed account stops the
 * subscription and an added one starts it. A user switch stops it for a child profile and starts
 * it for any other profile. getIntentFilter supplies the three actions the receiver has to be
 * registered for, and any other action is ignored.
 */
package com.amazon.whisperlink.activityview.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.android.util.MultipleProfilesUtil;
import com.amazon.whisperlink.util.Log;

public class RegistrationEventHandler extends BroadcastReceiver {

    private static final String TAG = "ActViewRegistrationEventHandler";

    private final NotificationService notificationService;

    public RegistrationEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, such as a null intent or an exception from the service, is logged and
        // swallowed, so onReceive never throws.
        try {
            String action = intent.getAction();
            Log.debug(TAG, "intent action=" + action);
            if (isAccountRemoved(action)) {
                notificationService.stopSubscription();
            } else if (isAccountAdded(action)) {
                notificationService.startSubscription();
            } else if ("android.intent.action.USER_SWITCHED".equals(action)) {
                // -1 is read when the extra is absent; whether that id counts as a child profile
                // is decided by MultipleProfilesUtil.
                int currentProfileId = intent.getIntExtra("android.intent.extra.user_handle", -1);
                Log.debug(TAG, "User switched to profile id: " + currentProfileId);
                if (MultipleProfilesUtil.isChildProfile(context, currentProfileId)) {
                    notificationService.stopSubscription();
                } else {
                    notificationService.startSubscription();
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Exception handling onReceive event", e);
        }
    }

    protected IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.identity.auth.account.added.on.device");
        filter.addAction("com.amazon.identity.auth.account.removed.on.device");
        filter.addAction("android.intent.action.USER_SWITCHED");
        return filter;
    }

    private boolean isAccountAdded(String action) {
        return "com.amazon.identity.auth.account.added.on.device".equals(action);
    }

    private boolean isAccountRemoved(String action) {
        return "com.amazon.identity.auth.account.removed.on.device".equals(action);
    }
}
