// Stand-in for the device OS's internal helper: the notification panel hooks. The system UI that
// would send the registered reveal and collapse intents is not here, so registering keeps nothing;
// a host sends the panel actions itself.
package android.amazon.res;

import android.app.PendingIntent;

public final class AmazonInternalHelper {
    private AmazonInternalHelper() {
    }

    public static final class NotificationManager {
        private NotificationManager() {
        }

        public static void registerPanelRevealedIntent(android.app.NotificationManager manager,
                PendingIntent intent) {
        }

        public static void registerPanelCollapsedIntent(android.app.NotificationManager manager,
                PendingIntent intent) {
        }

        public static void unregisterPanelRevealedIntent(android.app.NotificationManager manager) {
        }

        public static void unregisterPanelCollapsedIntent(
                android.app.NotificationManager manager) {
        }
    }
}
