/*
 * Base for the Robolectric tests: it starts NotificationService through a ServiceController,
 * registers devices and services with WhisperLinkPlatform, and reads the notification posted under
 * TAG and ID. Tests call startService first, because remote() returns the first registered
 * activity callback and startService waits until exactly one exists. After each test, stopService
 * destroys the service and waits until callbacks, bound listeners and the notification are gone.
 * await and settle keep running the main looper while polling, because work from other threads
 * posts back to it.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.amazon.whisperlink.activityview.android.service.NotificationService;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host: creates NotificationService as Android does, plays the TVs through the platform
 * stand-in, and reads what the service posts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * posted() looks up only this tag and id pair, so the service must post under exactly these.
     */
    protected static final String TAG = "AMZN_WHISPERPLAY";
    protected static final int ID = 101;

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<NotificationService> controller;
    protected NotificationService service;

    /**
     * Blocks until the service has registered its one activity callback, so remote() works right
     * after.
     */
    protected NotificationService startService() {
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();
        await(() -> WhisperLinkPlatform.activityCallbacks().size() == 1);
        return service;
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
            controller = null;
            await(() -> WhisperLinkPlatform.activityCallbacks().isEmpty()
                    && WhisperLinkPlatform.boundListeners() == 0 && posted() == null);
            // the view's teardown re-runs its update on a worker: let it end in this test
            settle();
        }
    }

    /** Waits for a condition while the main looper runs what the workers posted. */
    protected static void await(BooleanSupplier condition) {
        // Polls for up to 5000 ms, running the main looper and then sleeping 20 ms each round;
        // past the deadline it fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void settle() {
        // Runs the main looper for about 600 ms, for cases with no condition to wait on.
        long end = System.currentTimeMillis() + 600;
        await(() -> System.currentTimeMillis() > end);
    }

    /** A TV on the local network offering a service under sid. */
    protected static Device addTv(String name, String sid, Object implementation) {
        return addDevice(name, "inet", sid, implementation);
    }

    protected static Device addDevice(String name, String route, String sid, Object implementation) {
        // Each device gets one route under the given name and a random UUID, so devices never
        // collide; a null implementation still offers the service description.
        Map<String, Route> routes = new HashMap<>();
        routes.put(route, new Route());
        Device device = new Device(name, UUID.randomUUID().toString(), routes);
        WhisperLinkPlatform.addService(device, new Description(sid), implementation);
        return device;
    }

    /** A plugin app's service answering the SELECTION intent with this meta-data. */
    protected void registerPlugin(String category, Bundle metaData) {
        // The metadata Bundle is the plugin's config, found under the SELECTION action and the
        // given category.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.plugin";
        info.serviceInfo.name = "com.example.plugin.PluginService";
        info.serviceInfo.metaData = metaData;
        info.filter = new IntentFilter(ActivityViewConstants.ACT_VIEW_NOTIFICATION_SELECTION);
        info.filter.addCategory(category);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(ActivityViewConstants.ACT_VIEW_NOTIFICATION_SELECTION), info);
    }

    /** A default-layout plugin giving sid the companion app com.example.remote. */
    protected void registerCompanion(String sid) {
        // The companion app and activity are named here; whether that activity exists is up to the
        // caller.
        Bundle config = new Bundle();
        config.putString("sid", sid);
        config.putString("companionPackage", "com.example.remote");
        config.putString("companionActivity", "com.example.remote.RemoteActivity");
        registerPlugin(ActivityViewConstants.ACT_VIEW_NOTIFICATION_DEFAULT, config);
    }

    protected static WPActivity activity(String sid, String... keyValues) {
        // The last two WPActivity arguments stay null here; PluginTest fills them to name an app.
        return new WPActivity(new BasicActivityKey(sid), properties(keyValues), null, null);
    }

    protected static List<Property> properties(String... keyValues) {
        // Reads the arguments as key/value pairs, e.g. ("title","Up","status","playing") gives two
        // properties; an odd count throws on the missing value.
        List<Property> properties = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.add(new Property(keyValues[i], keyValues[i + 1]));
        }
        return properties;
    }

    /** The service's activity callback, as the remote devices call it. */
    protected static ActivityProviderCallback.Iface remote() {
        // Index 0 is the only callback once startService has waited for a size of 1.
        return WhisperLinkPlatform.activityCallbacks().get(0);
    }

    protected Notification posted() {
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(TAG, ID);
    }

    /** The last STATE_CHANGED broadcast, or null. */
    protected Intent lastStateChanged() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The list is walked from the end, so the newest STATE_CHANGED broadcast wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (ActivityViewConstants.SHOW_STATUS_INTENT.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    protected View apply(RemoteViews views) {
        // A fresh FrameLayout serves only as the parent for inflating the views.
        return views.apply(app, new FrameLayout(app));
    }

    /** The single notification's view as the panel shows it. */
    protected View shown() {
        // Throws on null when nothing is posted, so call it only after a notification is expected.
        return apply(posted().contentView);
    }

    protected static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
