/*
 * Exercises ServiceConfig lookups, NotificationFactory's choice of notification class and
 * displayed properties, and Utils.formatDuration, all against the config that a started service
 * builds from one registered plugin.
 */
package com.amazon.whisperlink.activityview.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Bundle;

import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.ui.CustomLayoutNotification;
import com.amazon.whisperlink.activityview.android.ui.DefaultNotification;
import com.amazon.whisperlink.activityview.android.ui.InstallNotification;
import com.amazon.whisperlink.activityview.android.ui.NotificationFactory;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.Utils;

import org.junit.Test;

/** The rules that plugin configuration and the layouts rest on. */
public class PluginRulesTest extends HostTest {

    /**
     * Each view key maps to R.id.text1; only the key's presence matters to the rules tested.
     */
    private ServiceConfig configWith(String category, String sid, String... viewKeys) {
        Bundle config = new Bundle();
        config.putString("sid", sid);
        for (String key : viewKeys) {
            config.putInt(key, R.id.text1);
        }
        registerPlugin(category, config);
        return startService().getServiceConfig();
    }

    @Test
    public void unknownSidsAndMissingKeysGiveDefaults() {
        ServiceConfig config = configWith(ActivityViewConstants.ACT_VIEW_NOTIFICATION_DEFAULT,
                "amzn.bare");

        // An unregistered sid gives null, 0 or false from every lookup.
        assertNull(config.getChoice("amzn.none"));
        assertEquals(0, config.getLayoutId("amzn.none"));
        assertEquals(0, config.getResourceId("amzn.none", "title"));
        assertFalse(config.isShowLocalActivity("amzn.none"));
        assertFalse(config.isShowPrevNextButtons("amzn.none"));

        // A registered sid with no extra keys gets its plugin's category and DEFAULT_LAYOUT, but
        // no layout package and no view ids.
        assertEquals(ActivityViewConstants.ACT_VIEW_NOTIFICATION_DEFAULT,
                config.getChoice("amzn.bare"));
        assertEquals(ServiceConfig.DEFAULT_LAYOUT, config.getLayoutId("amzn.bare"));
        assertNull(config.getLayoutPackageName("amzn.bare"));
        assertEquals(0, config.getResourceId("amzn.bare", "title"));
        assertFalse(config.isShowLocalActivity("amzn.bare"));
        assertFalse(config.isShowPrevNextButtons("amzn.bare"));
    }

    @Test
    public void factoryChoosesTheLayoutAndItsDisplayedProperties() {
        ServiceConfig config = configWith(ActivityViewConstants.ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT,
                "amzn.custom", "artist");

        // The install flag wins over the config and gives InstallNotification; otherwise the
        // custom sid gets its custom class and an unknown sid the default one.
        assertTrue(NotificationFactory.getInstance(config, "amzn.custom", true)
                instanceof InstallNotification);
        assertTrue(NotificationFactory.getInstance(config, "amzn.custom", false)
                instanceof CustomLayoutNotification);
        assertTrue(NotificationFactory.getInstance(config, "amzn.none", false)
                instanceof DefaultNotification);

        // The install form shows the subtitle but not the status, while the custom layout shows
        // only configured keys plus show_prev_next_buttons.
        assertTrue(NotificationFactory.isPropertyDisplayed(config, "amzn.custom",
                "wp_av_subtitle", true));
        assertFalse(NotificationFactory.isPropertyDisplayed(config, "amzn.custom", "status", true));
        assertTrue(NotificationFactory.isPropertyDisplayed(config, "amzn.custom", "artist", false));
        assertTrue(NotificationFactory.isPropertyDisplayed(config, "amzn.custom",
                "show_prev_next_buttons", false));
        assertFalse("status needs status_playing", NotificationFactory.isPropertyDisplayed(config,
                "amzn.custom", "status", false));
        assertFalse(NotificationFactory.isPropertyDisplayed(config, "amzn.custom", "title", false));
        // The default layout shows title but not artist.
        assertTrue(NotificationFactory.isPropertyDisplayed(config, "amzn.none", "title", false));
        assertFalse(NotificationFactory.isPropertyDisplayed(config, "amzn.none", "artist", false));
    }

    @Test
    public void durationsPastOneHourShowHours() {
        Resources res = app.getResources();
        // 3,599,000 ms is 59 min 59 s; at 3,600,000 ms the format gains an hour field.
        assertEquals("59:59", Utils.formatDuration(res, 3_599_000));
        assertEquals("1:00:00", Utils.formatDuration(res, 3_600_000));
        assertEquals("1:00:01", Utils.formatDuration(res, 3_601_000));
    }
}
