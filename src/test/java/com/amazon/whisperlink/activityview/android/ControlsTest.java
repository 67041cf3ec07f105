/*
 * Checks that taps on the notification's buttons reach the TV's media service and change the shown
 * status. It also checks that a tap on the content area starts a companion app only when the
 * package manager lists it exported and without a permission. The TV is registered with an in-test
 * MediaService that records each call's name in calls, and tests wait on that list together with
 * the shown buttons. Other cases broadcast the control intents directly, with or without activity
 * key and uuid extras.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.mediaservice.MediaService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** J5 and J6: the notification's transport controls and its companion app. */
public class ControlsTest extends HostTest {
    private static final String SID = "amzn.media";

    /** The TV's media service: records what reaches it. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Only the four transport methods record anything; calls is a copy-on-write list because the
     * service's calls write it while the test's polling loop reads it.
     */
    private final MediaService.Iface media = new MediaService.Iface() {
        public void play() {
            calls.add("play");
        }

        public void pause() {
            calls.add("pause");
        }

        public void previousMedia() {
            calls.add("previous");
        }

        public void nextMedia() {
            calls.add("next");
        }
    };

    private Device showOnTv(String status) throws Exception {
        startService();
        Device tv = addTv("TV", SID, media);
        remote().activityAdded(tv, activity(SID, "title", "Movie", "status", status));
        return tv;
    }

    /**
     * shown() inflates the latest posted notification each time, so every tap hits the current
     * buttons.
     */
    private void tap(int id) {
        shown().findViewById(id).performClick();
    }

    @Test
    public void buttonsReachTheTvAndPlayPauseChangeTheStatus() throws Exception {
        showOnTv("paused");

        // Each wait covers both the call reaching the TV and the button swap it causes; the final
        // check also proves the order of the calls.
        tap(R.id.playBtn);
        await(() -> calls.contains("play") && visible(shown(), R.id.pauseBtn));
        tap(R.id.pauseBtn);
        await(() -> calls.contains("pause") && visible(shown(), R.id.playBtn));
        tap(R.id.nextBtn);
        await(() -> calls.contains("next"));
        tap(R.id.prevBtn);
        await(() -> calls.contains("previous"));
        assertEquals("[play, pause, next, previous]", calls.toString());
    }

    @Test
    public void oneConnectionPerTvIsReusedUntilTheUxHides() throws Exception {
        Device tv = showOnTv("paused");
        tap(R.id.playBtn);
        await(() -> calls.contains("play"));

        // the TV drops its media service: the open connection still carries the calls
        WhisperLinkPlatform.removeService(tv, new Description(SID));
        tap(R.id.pauseBtn);
        await(() -> calls.contains("pause"));

        // After the STOP broadcast hides the UX, the next tap must reach nothing; settle leaves
        // time for a stray call, and the list stays [play, pause].
        app.sendBroadcast(new Intent(ActivityViewConstants.ACTVIEW_STOP_ACTION)
                .setPackage(app.getPackageName()));
        settle();
        tap(R.id.nextBtn);
        settle();
        assertEquals("[play, pause]", calls.toString());
    }

    /**
     * Without a uuid, no extras are attached at all; settle stands in for a wait because nothing
     * observable follows.
     */
    private void send(String action, String uuid) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (uuid != null) {
            intent.putExtra("activityKey", new BasicActivityKey(SID)).putExtra("uuid", uuid);
        }
        app.sendBroadcast(intent);
        settle();
    }

    @Test
    public void unknownTvMediaServiceOrExtrasCallNothingAndBreakNothing() throws Exception {
        Device tv = showOnTv("paused");
        Device bare = addTv("Bare", "amzn.other", null);

        // No extras, an unknown uuid, and a device offering no SID service each call nothing; the
        // NEXT broadcast afterwards proves the receiver still works.
        send(ActivityViewConstants.PLAY_INTENT, null);
        send(ActivityViewConstants.PLAY_INTENT, "no-such-uuid");
        send(ActivityViewConstants.PLAY_INTENT, bare.getUuid());
        assertTrue(calls.isEmpty());

        send(ActivityViewConstants.NEXT_INTENT, tv.getUuid());
        await(() -> calls.contains("next"));
    }

    /** A plugin naming a companion; exported null: the companion app has no such activity. */
    private void registerCompanion(Boolean exported, String permission) {
        // With exported null, the method returns before any ActivityInfo is added, so the
        // companion is named but its activity doesn't exist.
        registerCompanion(SID);
        if (exported == null) {
            return;
        }
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.remote";
        info.name = "com.example.remote.RemoteActivity";
        info.exported = exported;
        info.permission = permission;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    /**
     * Gives the next started activity, or null when the tap started none.
     */
    private Intent tapForCompanion() {
        tap(R.id.contentLayout);
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapStartsTheCompanionWithTheActivity() throws Exception {
        registerCompanion(true, null);
        Device tv = showOnTv("playing");

        // The companion gets the activity key, the device uuid, the title and the status, but not
        // the companionPackage config value.
        Intent started = tapForCompanion();
        assertNotNull(started);
        assertEquals(new ComponentName("com.example.remote", "com.example.remote.RemoteActivity"),
                started.getComponent());
        assertEquals(new BasicActivityKey(SID), started.getSerializableExtra("activityKey"));
        assertEquals(tv.getUuid(), started.getStringExtra("uuid"));
        assertEquals("Movie", started.getStringExtra("title"));
        assertEquals("playing", started.getStringExtra("status"));
        assertNull(started.getStringExtra("companionPackage"));
        boolean closed = false;
        // Any close-system-dialogs broadcast among those sent counts, so the check scans them all.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            closed |= Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(sent.getAction());
        }
        assertTrue("system dialogs closed", closed);
    }

    @Test
    public void companionThatIsNotExportedIsNotStarted() throws Exception {
        // An activity that isn't exported must never be started.
        registerCompanion(false, null);
        showOnTv("playing");
        assertNull(tapForCompanion());
    }

    @Test
    public void companionNeedingAPermissionIsNotStarted() throws Exception {
        // An activity guarded by a permission isn't started either.
        registerCompanion(true, "com.example.PRIVATE");
        showOnTv("playing");
        assertNull(tapForCompanion());
    }

    @Test
    public void companionActivityThatDoesNotExistIsNotStarted() throws Exception {
        registerCompanion(null, null);
        showOnTv("playing");
        assertNull(tapForCompanion());
    }
}
