package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.UserManager;

import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.io.File;

import org.junit.Test;

/** J9, J10, J11 and J13: switches, screen and user events, the panel, and stopping. */
public class ServiceStateTest extends HostTest {
    /**
     * Service id of the first TV's activity; the switch broadcasts name this sid to hide or show
     * its row.
     */
    private static final String SID = "amzn.media";

    /**
     * Returns the TV so tests can later remove its activity or compare its uuid with the
     * lock-screen intent.
     */
    private Device showOne() throws Exception {
        startService();
        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "One"));
        assertNotNull(posted());
        return tv;
    }

    /**
     * With a null sid the intent carries no extras at all, which is the case
     * switchBroadcastWithoutExtrasChangesNothing checks. A Boolean argument selects putExtra's
     * Serializable overload, but the Bundle still holds a Boolean value, just as the boolean
     * overload would leave it.
     */
    private void notificationState(String sid, Boolean enable) {
        Intent intent = new Intent(ActivityViewConstants.NOTIFICATION_STATE_INTENT);
        if (sid != null) {
            intent.putExtra("sid", sid).putExtra("enable", enable);
        }
        app.sendBroadcast(intent);
    }

    /**
     * activityCallbacks lists only subscribers whose callback is still served, so this turns false
     * both after an unsubscribe and after the callback is merely unserved.
     */
    private static boolean subscribed() {
        return WhisperLinkPlatform.activityCallbacks().size() == 1;
    }

    /**
     * A second sid, so that turning SID off hides one activity while this one stays visible.
     */
    private static final String VIDEO = "amzn.video";

    /**
     * Does not start the service. The wait ends once the notification gains a bigContentView,
     * which these tests see only while two activities are visible.
     */
    private Device showTwo() throws Exception {
        Device den = addTv("Den", VIDEO, null);
        remote().activityAdded(den, activity(VIDEO, "title", "Two"));
        await(() -> posted().bigContentView != null);
        return den;
    }

    @Test
    public void serviceSwitchHidesAndRestoresItsRowAndIsKept() throws Exception {
        Device tv = showOne();
        showTwo();

        // With SID off only "Two" is left, so the expanded view goes and the first row shows
        // "Two".
        notificationState(SID, false);
        await(() -> posted().bigContentView == null);
        assertEquals("Two", text(shown(), R.id.text1));
        notificationState(SID, true);
        await(() -> posted().bigContentView != null);
        assertEquals("2 activities playing", text(shown(), R.id.text2));

        // SID is turned off again before the restart. A re-added SID activity then posts nothing,
        // which shows the switch outlived stopService and startService.
        notificationState(SID, false);
        await(() -> posted().bigContentView == null);
        stopService();
        startService();
        remote().activityAdded(tv, activity(SID, "title", "One"));
        settle();
        assertNull(posted());
    }

    @Test
    public void switchBroadcastWithoutExtrasChangesNothing() throws Exception {
        showOne();
        notificationState(null, null);
        settle();
        assertNotNull(posted());
    }

    @Test
    public void screenOffStopsAndScreenOnSubscribesAgainInLockScreenMode() throws Exception {
        showOne();
        // After USER_PRESENT, count changes stop being broadcast (see
        // lockScreenBroadcastsCountUntilUserPresent). The count read at the end therefore proves
        // that screen-on brought lock-screen mode back.
        service.onStartCommand(new Intent(Intent.ACTION_USER_PRESENT), 0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> !subscribed() && posted() == null);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(ServiceStateTest::subscribed);
        remote().activityAdded(addTv("Den", SID, null), activity(SID, "title", "Two"));
        // Expects 1, not 2: the first TV's activity does not come back after screen off, so only
        // the new Den activity counts.
        assertEquals(1, lastStateChanged().getIntExtra(ActivityViewConstants.PARAM_COUNT, -1));
    }

    @Test
    public void screenOnRestartsTheCallbackServerThatTheRegistrarRefuses() throws Exception {
        showOne();
        // Unserving makes subscribed() false at once, and the platform's registrar then rejects
        // this callback with a TException. Screen-on has to serve it again before it can
        // subscribe.
        WhisperLinkPlatform.unserve(((DefaultCallback) remote()).getRegisteredCallback());
        service.onStartCommand(new Intent(Intent.ACTION_SCREEN_ON), 0, 1);
        await(ServiceStateTest::subscribed);
    }

    @Test
    public void childProfileStopsTheSubscription() throws Exception {
        showOne();
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).addUser(0, "Kid", UserInfo.FLAG_RESTRICTED);
        service.onStartCommand(new Intent(Intent.ACTION_SCREEN_ON), 0, 1);
        await(() -> !subscribed() && posted() == null);
    }

    @Test
    public void accountAndUserSwitchStopAndStartTheSubscription() throws Exception {
        showOne();
        app.sendBroadcast(new Intent("com.amazon.identity.auth.account.removed.on.device"));
        await(() -> !subscribed());
        app.sendBroadcast(new Intent("com.amazon.identity.auth.account.added.on.device"));
        await(ServiceStateTest::subscribed);

        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).addUser(10, "Kid", UserInfo.FLAG_RESTRICTED);
        shadowOf(users).addUser(11, "Parent", 0);
        // The user handle extra selects which user is checked: 10 is restricted, so the
        // subscription stops; 11 is not, so it resumes.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED)
                .putExtra("android.intent.extra.user_handle", 10));
        await(() -> !subscribed());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED)
                .putExtra("android.intent.extra.user_handle", 11));
        await(ServiceStateTest::subscribed);
    }

    @Test
    public void lockScreenBroadcastsCountUntilUserPresent() throws Exception {
        Device tv = showOne();
        // While the lock screen is shown, every activity change broadcasts the current count: 1,
        // then 2 once Den adds one under the same sid.
        assertEquals(1, lastStateChanged().getIntExtra(ActivityViewConstants.PARAM_COUNT, -1));
        Device den = addTv("Den", SID, null);
        remote().activityAdded(den, activity(SID, "title", "Two"));
        assertEquals(2, lastStateChanged().getIntExtra(ActivityViewConstants.PARAM_COUNT, -1));

        service.onStartCommand(new Intent(Intent.ACTION_USER_PRESENT), 0, 1);
        // Snapshot of every broadcast sent so far; a new state broadcast would make this list
        // longer.
        int sent = shadowOf(app).getBroadcastIntents().size();
        remote().activityRemoved(den, new BasicActivityKey(SID));
        settle();
        // Going from 2 activities to 1 keeps the status active, so after USER_PRESENT nothing is
        // sent.
        assertEquals("status unchanged: no broadcast", sent,
                shadowOf(app).getBroadcastIntents().size());
        // Removing the last activity flips the status to inactive; that change is still broadcast,
        // without a count.
        remote().activityRemoved(tv, new BasicActivityKey(SID));
        Intent state = lastStateChanged();
        assertFalse(state.getBooleanExtra(ActivityViewConstants.PARAM_ACTIVE, true));
        assertFalse(state.hasExtra(ActivityViewConstants.PARAM_COUNT));
    }

    /**
     * Returns null unless the last state broadcast reports exactly one activity and carries an app
     * intent, so the callers' await keeps polling until that holds.
     */
    private String lockScreenIntentUuid() {
        Intent state = lastStateChanged();
        PendingIntent intent = state.getParcelableExtra(ActivityViewConstants.PARAM_APP_INTENT);
        return state.getIntExtra(ActivityViewConstants.PARAM_COUNT, -1) != 1 || intent == null
                ? null : shadowOf(intent).getSavedIntent().getStringExtra("uuid");
    }

    @Test
    public void lockScreenIntentIsTheVisibleActivitysCompanion() throws Exception {
        registerCompanion(SID);
        registerCompanion(VIDEO);
        Device tv = showOne();
        Device den = showTwo();

        notificationState(SID, false);
        // getUuid().equals(...) is false while the helper returns null, so this waits for Den's
        // companion intent.
        await(() -> den.getUuid().equals(lockScreenIntentUuid()));
        notificationState(SID, true);
        notificationState(VIDEO, false);
        await(() -> tv.getUuid().equals(lockScreenIntentUuid()));
    }

    @Test
    public void panelCollapseHidesTheUxAndRevealAddsTheNotificationsAgain() throws Exception {
        showOne();
        // A file named img1 in the cache dir, which the collapse action is expected to delete.
        File cached = new File(app.getCacheDir(), "img1");
        assertTrue(cached.createNewFile());

        app.sendBroadcast(new Intent(ActivityViewConstants.ACTVIEW_STOP_ACTION)
                .setPackage(app.getPackageName()));
        await(() -> !cached.exists());
        Device den = addTv("Den", SID, null);
        remote().activityAdded(den, activity(SID, "title", "Two"));
        // The activity added while the panel is collapsed still counts: after the reveal, the text
        // reads 2 activities.
        assertNull("hidden UX adds no view", posted().bigContentView);

        app.sendBroadcast(new Intent(ActivityViewConstants.ACTVIEW_START_ACTION)
                .setPackage(app.getPackageName()));
        await(() -> posted().bigContentView != null);
        assertEquals("2 activities playing", text(shown(), R.id.text2));
    }

    @Test
    public void destroyStopsEverything() throws Exception {
        showOne();
        stopService();

        assertEquals(0, WhisperLinkPlatform.boundListeners());
        assertTrue(WhisperLinkPlatform.activityCallbacks().isEmpty());
        assertNull(posted());
        // Each action that was registered at start must lose its receiver on destroy.
        for (String action : new String[] {Intent.ACTION_SCREEN_ON,
                ActivityViewConstants.NOTIFICATION_STATE_INTENT, ActivityViewConstants.PLAY_INTENT,
                ActivityViewConstants.ACTVIEW_START_ACTION, Intent.ACTION_USER_SWITCHED}) {
            assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void platformDisconnectTearsDown() throws Exception {
        showOne();
        // Calls onDisconnected on each bound listener. The service has to drop its subscription
        // and notification and unbind itself, so the bound count falls to 0.
        WhisperLinkPlatform.disconnect();
        await(() -> !subscribed() && posted() == null);
        assertEquals(0, WhisperLinkPlatform.boundListeners());
    }
}
