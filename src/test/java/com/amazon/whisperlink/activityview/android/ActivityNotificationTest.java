/*
 * Drives the notification service through the activity callback that remote devices call, then
 * inflates the notification posted under HostTest's tag and id to read its texts, buttons, flags
 * and rows. Each test starts the service, registers TVs with WhisperLinkPlatform, and feeds it
 * activities and property changes through remote(). The tests cover status and title updates, and
 * sequence-number filtering for the AIV service. They also cover image download through a redirect
 * or from the source device, collapsing two activities into one expanded notification, and the
 * filters for untitled, local and non-inet activities.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J2, J3, J4 and J12: activities from TVs in the notification. */
public class ActivityNotificationTest extends HostTest {
    /**
     * KEY equals the key that activity(SID, ...) builds, because both come from the same service
     * id, so property changes sent with KEY reach that activity.
     */
    private static final String SID = "amzn.media";
    private static final BasicActivityKey KEY = new BasicActivityKey(SID);

    @Test
    public void activityAddedShowsOneOngoingNotification() throws Exception {
        startService();
        Device tv = addTv("Living Room TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "Big Buck Bunny", "status", "paused"));

        Notification notification = posted();
        // The ongoing bit must be set among the other flags, so the notification can't be
        // dismissed while the activity lives.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = shown();
        // The title property fills text1, and text2 joins "Playing on" with the device's name.
        assertEquals("Big Buck Bunny", text(view, R.id.text1));
        assertEquals("Playing on Living Room TV", text(view, R.id.text2));
        // A "paused" status shows play and hides pause, while prev and next stay INVISIBLE because
        // no plugin config turns them on.
        assertTrue(visible(view, R.id.playBtn));
        assertFalse(visible(view, R.id.pauseBtn));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.prevBtn).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.nextBtn).getVisibility());

        // The -1 and false defaults make a missing extra fail; one live activity must give active
        // true and count 1.
        Intent state = lastStateChanged();
        assertTrue(state.getBooleanExtra(ActivityViewConstants.PARAM_ACTIVE, false));
        assertEquals(1, state.getIntExtra(ActivityViewConstants.PARAM_COUNT, -1));
    }

    @Test
    public void activitiesFoundShowsPlayingActivity() throws Exception {
        startService();
        Device tv = addTv("Den TV", SID, null);
        // activitiesFound delivers the whole list in one call, and "playing" swaps the buttons so
        // pause shows and play hides.
        remote().activitiesFound(tv, Arrays.asList(activity(SID, "title", "Up", "status", "playing")));

        View view = shown();
        assertEquals("Up", text(view, R.id.text1));
        assertFalse(visible(view, R.id.playBtn));
        assertTrue(visible(view, R.id.pauseBtn));
    }

    @Test
    public void propertyUpdatesChangeTitleAndStatus() throws Exception {
        startService();
        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "One", "status", "paused"));

        // A single-property change merges into the stored properties: the title stays "One" while
        // only the status turns to playing.
        remote().propertyChanged(tv, KEY, new Property("status", "playing"));
        View view = shown();
        assertEquals("One", text(view, R.id.text1));
        assertTrue(visible(view, R.id.pauseBtn));

        // Both properties in one batch apply together, so the title and the button change at once.
        remote().propertiesChanged(tv, KEY, properties("title", "Two", "status", "paused"));
        view = shown();
        assertEquals("Two", text(view, R.id.text1));
        assertTrue(visible(view, R.id.playBtn));
    }

    /**
     * Builds player_status JSON holding only a sequence number, e.g. playerStatus(7) gives
     * {"statusEvent":{"sequenceNumber":7}}.
     */
    private static String playerStatus(int sequenceNumber) {
        return "{\"statusEvent\":{\"sequenceNumber\":" + sequenceNumber + "}}";
    }

    @Test
    public void aivUpdatesWithOlderOrEqualSequenceNumbersAreIgnored() throws Exception {
        startService();
        BasicActivityKey aiv = new BasicActivityKey(ActivityViewConstants.AIV_SERVICE_ID);
        Device tv = addTv("TV", aiv.getServiceId(), null);
        remote().activityAdded(tv, activity(aiv.getServiceId(), "title", "Seven",
                "player_status", playerStatus(7)));

        // Number 7 equals the stored 7 and 6 is lower, so both updates are dropped and "Seven"
        // stays; 8 is higher and gets applied below.
        remote().propertiesChanged(tv, aiv, properties("title", "Equal",
                "player_status", playerStatus(7)));
        remote().propertiesChanged(tv, aiv, properties("title", "Older",
                "player_status", playerStatus(6)));
        assertEquals("Seven", text(shown(), R.id.text1));

        remote().propertiesChanged(tv, aiv, properties("title", "Eight",
                "player_status", playerStatus(8)));
        assertEquals("Eight", text(shown(), R.id.text1));
        // without a readable sequence number an update is taken
        remote().propertiesChanged(tv, aiv, properties("title", "Plain"));
        assertEquals("Plain", text(shown(), R.id.text1));
    }

    /**
     * The side length is what iconWidth reads back, so each test tells its image apart by size
     * alone.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Gives the decoded bitmap's width, or -1 while the icon is hidden or holds no BitmapDrawable,
     * so await can poll for one particular image.
     */
    private int iconWidth() {
        ImageView icon = shown().findViewById(R.id.icon);
        return icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void imageUriIsDownloadedThroughARedirectIntoTheIcon() throws Exception {
        byte[] image = png(5);
        // Binding port 0 on loopback lets the system pick a free port; base is then built from the
        // port actually bound.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /moved answers 302 with no body (length -1), so the icon only fills if the download
        // follows the Location header to /cover.png.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/cover.png");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
        try {
            startService();
            Device tv = addTv("TV", SID, null);
            remote().activityAdded(tv, activity(SID, "title", "Art"));
            // The image URL arrives as an extended property with a null callback, so the only way
            // to the bytes is the HTTP fetch.
            remote().extendedPropertyChanged(tv, KEY, new Property("image_uri", base + "/moved"),
                    null);
            // The download completes asynchronously, so await polls; a width of 5 proves the
            // redirected PNG was decoded.
            await(() -> iconWidth() == 5);
        } finally {
            // Stopping in finally frees the port even when await fails.
            server.stop(0);
        }
    }

    @Test
    public void imageThatCannotBeDownloadedComesFromTheSourceDevice() throws Exception {
        // A plain file path is no URL that can be downloaded, so the image must come through the
        // DeviceCallback naming the TV.
        File source = File.createTempFile("cover", ".png");
        source.deleteOnExit();
        Files.write(source.toPath(), png(3));
        startService();
        Device tv = addTv("TV", SID, null);
        remote().activityAdded(tv, activity(SID, "title", "Art"));
        remote().extendedPropertiesChanged(tv, KEY,
                Arrays.asList(new Property("image_uri", source.getAbsolutePath())),
                new DeviceCallback(tv, new Description(SID)));
        // Robolectric's MediaStore decodes no file, so the icon only shows that a bitmap came
        await(() -> iconWidth() > 0);
        // The first entry of the cache directory must match the source byte for byte, which
        // assumes the copy is the only file there.
        byte[] copied = Files.readAllBytes(app.getCacheDir().listFiles()[0].toPath());
        assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), copied));
    }

    /**
     * Gives 0 when nothing is posted, 1 for a notification without an expanded view, otherwise the
     * number of rows in the expanded view's container.
     */
    private int rows() {
        Notification notification = posted();
        if (notification == null || notification.bigContentView == null) {
            return notification == null ? 0 : 1;
        }
        return ((ViewGroup) apply(notification.bigContentView)
                .findViewById(R.id.view_container)).getChildCount();
    }

    /**
     * True only for the one-activity form: posted, no expanded view, and the compact view built
     * from notification_control.
     */
    private boolean single() {
        Notification notification = posted();
        return notification != null && notification.bigContentView == null
                && notification.contentView.getLayoutId() == R.layout.notification_control;
    }

    /** Two TVs, one activity each: "One" on the first, "Two" on the second. */
    private Device[] showTwo() throws Exception {
        startService();
        Device[] tvs = {addTv("TV", SID, null), addTv("Den", SID, null)};
        remote().activityAdded(tvs[0], activity(SID, "title", "One"));
        remote().activityAdded(tvs[1], activity(SID, "title", "Two"));
        return tvs;
    }

    @Test
    public void secondActivityCollapsesAndRemovalsGoBack() throws Exception {
        Device[] tvs = showTwo();
        Device tv = tvs[0];
        Device den = tvs[1];

        // With two activities, text2 shows the count and the expanded view holds one row per
        // activity.
        assertEquals("2 activities playing", text(shown(), R.id.text2));
        assertEquals(2, rows());

        // Removing Den's activity goes back to the single form showing "One"; removing the last
        // one cancels the notification.
        remote().activityRemoved(den, KEY);
        await(this::single);
        assertEquals("One", text(shown(), R.id.text1));
        remote().activityRemoved(tv, KEY);
        await(() -> posted() == null);
    }

    @Test
    public void accessLevelChangeAndDeviceManagerRemovalTakeActivitiesAway() throws Exception {
        Device[] tvs = showTwo();
        Device tv = tvs[0];
        Device den = tvs[1];
        assertEquals(2, rows());

        // Turning Den's activity PRIVATE removes it like a removal would, and dropping the TV's
        // device manager service takes the TV's activity away too.
        remote().activityAccessLevelChanged(den, KEY, ActivityAccessLevel.PRIVATE, den);
        await(this::single);
        WhisperLinkPlatform.removeService(tv, WhisperLinkUtil.getDeviceManagerServiceDescription());
        await(() -> posted() == null);
    }

    @Test
    public void activityWithoutTitleWaitsForOne() throws Exception {
        startService();
        Device tv = addTv("TV", SID, null);
        // A title of only spaces counts as missing, so nothing is posted yet.
        remote().activityAdded(tv, activity(SID, "title", "  ", "status", "playing"));
        assertNull(posted());

        // The later title posts the notification, and the status "playing" from before is kept, so
        // pause shows.
        remote().propertyChanged(tv, KEY, new Property("title", "Named"));
        View view = shown();
        assertEquals("Named", text(view, R.id.text1));
        assertTrue("merged status", visible(view, R.id.pauseBtn));
    }

    @Test
    public void localActivitiesShowOnlyWhenTheConfigSaysSo() throws Exception {
        // The plugin config enables local activities only for amzn.local, and the local device
        // comes from the platform's own UUID.
        Bundle config = new Bundle();
        config.putString("sid", "amzn.local");
        config.putBoolean("showLocalActivity", true);
        registerPlugin(ActivityViewConstants.ACT_VIEW_NOTIFICATION_DEFAULT, config);
        startService();
        Device local = WhisperLinkUtil.getDevice(WhisperLinkUtil.getLocalDeviceUUID());

        // The local device's activity under SID stays hidden, since only amzn.local is enabled.
        remote().activityAdded(local, activity(SID, "title", "Hidden"));
        assertNull(posted());
        remote().activityAdded(local, activity("amzn.local", "title", "Local"));
        assertEquals("Local", text(shown(), R.id.text1));
    }

    @Test
    public void remoteDeviceShowsOnlyWhenTheSettingAllows() throws Exception {
        String setting = "wlink.device.notification.via.tcomm.enabled";
        startService();
        // A device reached only over the "cloud" route, not "inet", is filtered out unless this
        // system property is "true".
        Device remoteTv = addDevice("Far TV", "cloud", SID, null);
        remote().activityAdded(remoteTv, activity(SID, "title", "Far"));
        assertNull(posted());

        // The same activity is sent again once the property is set, and the property is cleared in
        // finally so later tests see the default.
        System.setProperty(setting, "true");
        try {
            remote().activityAdded(remoteTv, activity(SID, "title", "Far"));
            assertNotNull(posted());
            assertEquals("Far", text(shown(), R.id.text1));
        } finally {
            System.clearProperty(setting);
        }
    }
}
