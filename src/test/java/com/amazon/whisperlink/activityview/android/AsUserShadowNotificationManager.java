package com.amazon.whisperlink.activityview.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric has one user: posting as another user posts for it, so ShadowNotificationManager
 * shows what was posted.
 */
@Implements(NotificationManager.class)
public class AsUserShadowNotificationManager extends ShadowNotificationManager {

    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        notify(tag, id, notification);
    }

    @Implementation
    protected void cancelAsUser(String tag, int id, UserHandle user) {
        cancel(tag, id);
    }
}
