/*
 * Chooses which notification renderer handles an activity, and whether a property change concerns
 * that renderer. A startup notification always goes to the install renderer. Otherwise, the
 * service config's layout choice for the sid selects either the custom-layout renderer or the
 * default one. Both methods repeat this same branching, so they must be kept in step when a layout
 * kind is added.
 */
package com.amazon.whisperlink.activityview.android.ui;

import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;

import java.util.Arrays;

public class NotificationFactory {
    public static BaseNotification getInstance(ServiceConfig serviceConfig, String sid,
            boolean isStartupNotification) {

        if (isStartupNotification) {
            return InstallNotification.getInstance();
        }

        // Any choice other than the custom-layout constant, including null, selects the default
        // notification.
        String layoutName = serviceConfig.getChoice(sid);
        return ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT.equals(layoutName) ?
                CustomLayoutNotification.getInstance() : DefaultNotification.getInstance();
    }

    /**
     * When the custom layout is chosen, key must be non-null because key.equals is called on it
     * directly.
     */
    public static boolean isPropertyDisplayed(ServiceConfig serviceConfig, String sid, String key,
            boolean isStartupNotification) {
        // return true if we are interested in the property associated with key
        if (isStartupNotification) {
            // Matches the key against the install renderer's fixed list; for example "title" is
            // displayed but "status" is not.
            return Arrays.asList(InstallNotification.UPDATE_PROPERTIES).contains(key);
        } else {
            String layoutName = serviceConfig.getChoice(sid);
            if (ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT.equals(layoutName)) {

                // status needs a registered playing resource, prev/next buttons are always handled,
                // other properties need a registered resource
                return (key.equals("status") && serviceConfig.getResourceId(sid,
                        ActivityViewConstants.ACT_VIEW_KEY_STATUS_PLAYING) > 0)
                        || key.equals("show_prev_next_buttons")
                        || serviceConfig.getResourceId(sid, key) > 0;
            } else {
                // default notification
                return Arrays.asList(DefaultNotification.UPDATE_PROPERTIES).contains(key);
            }
        }
    }
}
