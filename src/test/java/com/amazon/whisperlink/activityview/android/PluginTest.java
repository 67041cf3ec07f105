/*
 * Shows a plugin's custom layout being filled and driven, the config being reloaded on package
 * broadcasts, and the install notification for an activity whose app is missing. Plugins are
 * registered through HostTest before or after the service starts, and package broadcasts make the
 * service read them again. The install test then installs the app through the shadow package
 * manager and waits for the normal layout to return.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;

import java.util.List;

import org.junit.Test;

/** J7 and J8: plugin layouts and the install notification. */
public class PluginTest extends HostTest {
    private static final String SID = "amzn.plugin";

    /**
     * The layout comes from this app's own package, and actionPackage receives the button
     * broadcasts; each key maps a property or control to a view id in that layout.
     */
    private Bundle customLayout(int layout) {
        Bundle config = new Bundle();
        config.putString("sid", SID);
        config.putString("layoutPackage", app.getPackageName());
        config.putInt("layoutResource", layout);
        config.putString("actionPackage", "com.example.plugin");
        config.putInt("title", R.id.text1);
        config.putInt("current_position", R.id.text2);
        config.putInt("status_playing", R.id.playBtn);
        config.putInt("status_paused", R.id.pauseBtn);
        config.putInt("prevBtn", R.id.prevBtn);
        config.putInt("nextBtn", R.id.nextBtn);
        config.putInt("contentIntent", R.id.contentLayout);
        return config;
    }

    private int visibility(int id) {
        return shown().findViewById(id).getVisibility();
    }

    @Test
    public void customLayoutIsFilledThroughItsConfiguredViews() throws Exception {
        // The config turns prev/next on, and current_position 3,723,000 ms is 1 h 2 min 3 s, shown
        // as "1:02:03".
        Bundle config = customLayout(R.layout.notification_control);
        config.putBoolean("showPrevNextButtons", true);
        registerPlugin(ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT, config);
        startService();
        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "Song", "status", "playing",
                "current_position", "3723000"));

        View view = shown();
        assertEquals("Song", text(view, R.id.text1));
        assertEquals("1:02:03", text(view, R.id.text2));
        // In this custom layout the hidden play button is GONE, not INVISIBLE.
        assertEquals(View.GONE, visibility(R.id.playBtn));
        assertEquals(View.VISIBLE, visibility(R.id.pauseBtn));
        assertEquals(View.VISIBLE, visibility(R.id.nextBtn));

        BasicActivityKey key = new BasicActivityKey(SID);
        // The activity's show_prev_next_buttons "false" overrides the config and hides next, while
        // 65,000 ms shows as "1:05".
        remote().propertiesChanged(tv, key, properties("current_position", "65000",
                "show_prev_next_buttons", "false"));
        assertEquals("1:05", text(shown(), R.id.text2));
        assertEquals(View.INVISIBLE, visibility(R.id.nextBtn));

        // The pause tap must broadcast PAUSE_INTENT addressed to the configured actionPackage.
        shown().findViewById(R.id.pauseBtn).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent pause = sent.get(sent.size() - 1);
        assertEquals(ActivityViewConstants.PAUSE_INTENT, pause.getAction());
        assertEquals("com.example.plugin", pause.getPackage());
    }

    private void packageBroadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    @Test
    public void packageBroadcastReloadsTheConfig() throws Exception {
        // The plugin is registered after the service starts, so only the reload on the ADDED
        // broadcast can make the install layout appear.
        startService();
        registerPlugin(ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT,
                customLayout(R.layout.notification_install));
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.plugin");
        settle();

        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "Song"));
        assertEquals(R.layout.notification_install, posted().contentView.getLayoutId());
    }

    @Test
    public void configStaysReadableWhileOtherPackagesChange() throws Exception {
        // The config object is fetched once and read 1000 times after each of 200 unrelated
        // package broadcasts, and it must keep its answer throughout.
        registerPlugin(ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT,
                customLayout(R.layout.notification_install));
        startService();
        ServiceConfig config = service.getServiceConfig();
        for (int i = 0; i < 200; i++) {
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < 1000; j++) {
                assertEquals(R.layout.notification_install, config.getLayoutId(SID));
            }
        }
    }

    /**
     * The activity names an app package that no test installs up front.
     */
    private WPActivity appActivity(String... keyValues) {
        return new WPActivity(new BasicActivityKey(SID), properties(keyValues), "B00ASIN",
                "com.example.app");
    }

    @Test
    public void missingAppShowsInstallNotificationUntilInstalled() throws Exception {
        startService();
        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, appActivity("title", "Show"));

        // With the app missing, the install layout is posted and text3 carries the install
        // message.
        assertEquals(R.layout.notification_install, posted().contentView.getLayoutId());
        View view = shown();
        assertEquals("Show", text(view, R.id.text1));
        assertEquals("Playing on TV", text(view, R.id.text2));
        assertEquals(app.getString(R.string.install_message), text(view, R.id.text3));

        // The tap opens a store URI built from the activity's app id, with the ref extra.
        view.findViewById(R.id.contentLayout).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("amzn://apps/android?asin=B00ASIN"), store.getData());
        assertEquals("wp_actview", store.getStringExtra("ref"));

        // Installing the package and broadcasting ADDED swaps back to the control layout while the
        // title is kept.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app";
        shadowOf(app.getPackageManager()).installPackage(installed);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.app");
        await(() -> posted().contentView.getLayoutId() == R.layout.notification_control);
        assertEquals("Show", text(shown(), R.id.text1));
    }

    @Test
    public void installNotificationTakesSubtitleAndHidesNowPlaying() throws Exception {
        startService();
        Device tv = addTv("TV", SID, null);
        // The subtitle replaces the install message in text3, and wp_av_hide_now_playing "true"
        // makes text2 GONE.
        remote().activityAdded(tv, appActivity("title", "Show", "wp_av_subtitle", "Get it",
                "wp_av_hide_now_playing", "true"));

        View view = shown();
        assertEquals("Get it", text(view, R.id.text3));
        assertEquals(View.GONE, view.findViewById(R.id.text2).getVisibility());
        assertTrue(view.findViewById(R.id.text3).getVisibility() == View.VISIBLE);
    }
}
