// Stand-in for the device OS's internal helper: keeps the notification panel's reveal and collapse
// intents, which the system UI sends.
package android.amazon.res;

import android.app.PendingIntent;

public final class AmazonInternalHelper {
    private AmazonInternalHelper() {
    }

    public static final class NotificationManager {
        private static PendingIntent panelRevealedIntent;

        private static PendingIntent panelCollapsedIntent;

        private NotificationManager() {
        }

        public static synchronized void registerPanelRevealedIntent(
                android.app.NotificationManager manager, PendingIntent intent) {
            panelRevealedIntent = intent;
        }

        public static synchronized void registerPanelCollapsedIntent(
                android.app.NotificationManager manager, PendingIntent intent) {
            panelCollapsedIntent = intent;
        }

        public static synchronized void unregisterPanelRevealedIntent(
                android.app.NotificationManager manager) {
            panelRevealedIntent = null;
        }

        public static synchronized void unregisterPanelCollapsedIntent(
                android.app.NotificationManager manager) {
            panelCollapsedIntent = null;
        }
    }
}
