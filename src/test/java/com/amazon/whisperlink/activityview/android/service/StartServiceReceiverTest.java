/*
 * Checks StartServiceReceiver's delay and coalescing. SCREEN_ON and then SCREEN_OFF arrive back to
 * back, and only the later action should reach the service's handleCommand, no sooner than one
 * second after the first event.
 */
package com.amazon.whisperlink.activityview.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen events reach the service a second late, and only the newest of a burst does. */
@RunWith(RobolectricTestRunner.class)
public class StartServiceReceiverTest {
    /**
     * handleCommand may run on a thread other than the test's, so the list is copy-on-write for
     * the polling loop.
     */
    private final List<String> handled = new CopyOnWriteArrayList<>();

    /**
     * Overriding handleCommand records each action and skips the service's real work.
     */
    private final NotificationService service = new NotificationService() {
        @Override
        protected void handleCommand(Intent intent) {
            handled.add(intent.getAction());
        }
    };

    @Test
    public void newestScreenEventIsHandedOnAfterOneSecond() throws Exception {
        StartServiceReceiver receiver = new StartServiceReceiver(service);
        long start = System.nanoTime();
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_OFF));

        // Polls every 10 ms and fails if nothing arrives within 5 seconds.
        while (handled.isEmpty()) {
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
            Thread.sleep(10);
        }
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // The extra 300 ms lets a second, late delivery arrive, so the single-element check
        // catches it.
        Thread.sleep(300);
        assertEquals(List.of(Intent.ACTION_SCREEN_OFF), handled);
    }
}
