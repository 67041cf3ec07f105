/*
 * Starts NotificationService and checks what its creation sets up: exactly one bound platform
 * listener, one subscribed and served activity callback, a service config, an activity view, and a
 * receiver for each listed screen, switch, play, panel and account action.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void createdServiceBindsServesAndSubscribes() {
        startService();

        assertEquals(1, WhisperLinkPlatform.boundListeners());
        // This also proves the callback server started, since activityCallbacks skips callbacks
        // that are not served.
        assertEquals(1, WhisperLinkPlatform.activityCallbacks().size());
        assertNotNull(service.getServiceConfig());
        assertNotNull(service.getActivityView());
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF,
                ActivityViewConstants.NOTIFICATION_STATE_INTENT, ActivityViewConstants.PLAY_INTENT,
                ActivityViewConstants.ACTVIEW_STOP_ACTION,
                "com.amazon.identity.auth.account.added.on.device"}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
    }
}
