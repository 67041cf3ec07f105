/*
 * Fills a plugin-supplied layout from activity properties, using the plugin's metadata in
 * ServiceConfig to map each property key or button role to a view id. A view is touched only when
 * its id is positive, so a layout leaves out a field by not declaring it. Creating a view applies
 * the configured prev/next visibility, then the properties, then wires the play, pause, next and
 * previous buttons to action broadcasts. Later updates reuse the same property dispatch, and a
 * single shared instance is handed out by getInstance.
 */
package com.amazon.whisperlink.activityview.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;

import java.util.List;

public class CustomLayoutNotification extends BaseNotification {

    private static final String TAG = "CustomLayoutNotification";

    private static CustomLayoutNotification singleton = null;

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized CustomLayoutNotification getInstance() {
        if (singleton == null) {
            singleton = new CustomLayoutNotification();
        }
        return singleton;
    }

    private CustomLayoutNotification() {
    }

    @Override
    public RemoteViews createNotificationView(Context context, ServiceConfig config, String sid,
            int notificationId, List<Property> list, BasicActivityKey actKey, Device device,
            String actionPkg, String layoutPkg, int layoutId) {
        Log.debug(TAG, "createNotificationView");
        // Order matters: the config's prev/next flag is applied first, so a show_prev_next_buttons
        // property in the list, handled next, overrides it.
        RemoteViews contentView = new RemoteViews(layoutPkg, layoutId);
        // first update prev/next buttons by itself
        updatePrevNextButtons(config, sid, contentView, config.isShowPrevNextButtons(sid));
        // now update notification
        updateNotificationView(context, config, sid, layoutPkg, contentView, device, list);
        // Buttons are wired last, with request codes notificationId+1 to +4, so each button keeps
        // its own PendingIntent.
        contentView = setPlayPauseNextPrev(context, config, sid, notificationId, actKey, device,
                actionPkg, contentView);
        return contentView;
    }

    @Override
    public RemoteViews updateNotificationView(Context context, ServiceConfig config, String sid,
            String layoutPkg, RemoteViews contentView, Device device, List<Property> properties) {
        Log.debug(TAG, "updateNotificationView");
        // Each property is dispatched by key, and keys with no matching view id are logged and
        // dropped; image keys are skipped here because their bitmaps arrive through
        // updateNotificationViewImage.
        for (Property property : properties) {
            if ("status".equals(property.getKey())) {
                updateStatus(context, config, sid, layoutPkg, contentView, property.getValue());
            } else if ("current_position".equals(property.getKey())) {
                updateCurrentPosition(context, config, sid, layoutPkg, contentView,
                        property.getValue());
            } else if ("duration".equals(property.getKey())) {
                updateDuration(context, config, sid, layoutPkg, contentView, property.getValue());
            } else if ("show_prev_next_buttons".equals(property.getKey())) {
                // Boolean.valueOf treats only "true", in any letter case, as true; for example,
                // "yes" or a null value hides the buttons.
                updatePrevNextButtons(config, sid, contentView,
                        Boolean.valueOf(property.getValue()));
            } else if (!"image_raw".equals(property.getKey())
                    && !"image_uri".equals(property.getKey())) {
                // Any other key is looked up as a view id in the plugin metadata; for example, a
                // key "title" mapped to a text view id gets its value as that view's text.
                updateTextControl(context, config, sid, layoutPkg, contentView, property.getKey(),
                        property.getValue(), device);
            }
        }
        return contentView;
    }

    @Override
    public RemoteViews updateNotificationViewImage(Context context, ServiceConfig config,
            String sid, String layoutPkg, RemoteViews remoteView, String deviceUUID,
            Property property, Bitmap bitmap) {
        Log.debug(TAG, "updateNotificationViewImage" + property.toString());
        // check if it set
        int viewId = config.getResourceId(sid, property.getKey());
        // The property key itself names the image view in the metadata; a missing entry gives 0,
        // and the image is then ignored.
        if (viewId > 0) {
            updateImageView(context, remoteView, viewId, bitmap);
        }
        return remoteView;
    }

    @Override
    public RemoteViews bindContentIntent(Context context, ServiceConfig config, String sid,
            RemoteViews contentView, PendingIntent contentIntent) {
        Log.debug(TAG, "bindContentIntent");
        // set content intent
        if (contentIntent != null) {
            // Only a layout that declares a content-intent view gets the tap intent, and a null
            // intent from createNotificationIntent is never bound.
            int contentIntentId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_CONTENT_INTENT);
            if (contentIntentId > 0) {
                contentView.setOnClickPendingIntent(contentIntentId, contentIntent);
            }
        }
        return contentView;
    }

    private void updateCurrentPosition(Context context, ServiceConfig config, String sid,
            String layoutPkg, RemoteViews remoteView, String value) {
        Log.debug(TAG, "updateCurrentTime:" + value);
        int currentProgressId = config.getResourceId(sid, "current_position");
        if (currentProgressId <= 0) {
            Log.debug(TAG, "updateCurrentTime: progress not displayed");
            return;
        }
        // Position and duration both go through updateTimeField, so they are formatted the same
        // way and ignore the same bad values.
        updateTimeField(context, remoteView, currentProgressId, value);
    }

    private void updateDuration(Context context, ServiceConfig config, String sid,
            String layoutPkg, RemoteViews remoteView, String value) {
        Log.debug(TAG, "updateDurationTime:" + value);
        int totalProgressId = config.getResourceId(sid, "duration");
        if (totalProgressId <= 0) {
            Log.debug(TAG, "updateDurationTime: progress not displayed");
            return;
        }
        updateTimeField(context, remoteView, totalProgressId, value);
    }

    private void updateTextControl(Context context, ServiceConfig config, String sid,
            String layoutPkg, RemoteViews remoteView, String key, String value, Device device) {
        Log.debug(TAG, "updateTextControl: " + key + ":" + value);
        int id = config.getResourceId(sid, key);
        if (id <= 0) {
            Log.debug(TAG, "updateTextControl: " + key + " not displayed");
            return;
        }
        remoteView.setTextViewText(id, value);
    }

    private void updateStatus(Context context, ServiceConfig config, String sid, String layoutPkg,
            RemoteViews remoteView, String value) {
        Log.debug(TAG, "updateStatus:" + value);
        // play/pause or stop
        int statusViewId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_STATUS_PLAYING);

        if (statusViewId <= 0) {
            Log.debug(TAG, "updateStatus: status not displayed");
            return;
        }
        // Only the exact string "playing" counts. It hides the view under the playing key and
        // shows the one under the paused key, and any other status, null included, does the
        // reverse.
        boolean isPlaying = "playing".equals(value);
        int playingBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_STATUS_PLAYING);
        int pauseBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_STATUS_PAUSED);
        remoteView.setViewVisibility(playingBtnId, isPlaying ? View.GONE : View.VISIBLE);
        remoteView.setViewVisibility(pauseBtnId, isPlaying ? View.VISIBLE : View.GONE);
    }

    private void updatePrevNextButtons(ServiceConfig config, String sid, RemoteViews remoteView,
            boolean isShown) {
        Log.debug(TAG, "updatePrevNextButtons:" + isShown);
        int prevBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_PLAYER_PREVIOUS_BUTTON);
        int nextBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_PLAYER_NEXT_BUTTON);

        if (prevBtnId > 0) {
            // INVISIBLE rather than GONE keeps the buttons' space, so hiding them does not shift
            // the rest of the layout.
            remoteView.setViewVisibility(prevBtnId, isShown ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextBtnId > 0) {
            remoteView.setViewVisibility(nextBtnId, isShown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private RemoteViews setPlayPauseNextPrev(Context context, ServiceConfig config, String sid,
            int notificationId, BasicActivityKey actKey, Device device, String actionPkg,
            RemoteViews remoteView) {
        // Set the various buttons for this object.
        int playBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_STATUS_PLAYING);
        int pauseBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_STATUS_PAUSED);
        int nextBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_PLAYER_NEXT_BUTTON);
        int prevBtnId = config.getResourceId(sid, ActivityViewConstants.ACT_VIEW_KEY_PLAYER_PREVIOUS_BUTTON);

        // Offsets 1 to 4 give each button a distinct request code within this notification, so
        // their PendingIntents are not merged; offset 5 belongs to the content intent.
        if (playBtnId > 0) {
            PendingIntent intent = createActionIntent(context,
                    ActivityViewConstants.PLAY_INTENT,
                    notificationId, actKey, device, actionPkg, 1);
            remoteView.setOnClickPendingIntent(playBtnId, intent);
        }
        if (pauseBtnId > 0) {
            PendingIntent intent = createActionIntent(context,
                    ActivityViewConstants.PAUSE_INTENT,
                    notificationId, actKey, device, actionPkg, 2);
            remoteView.setOnClickPendingIntent(pauseBtnId, intent);
        }
        if (nextBtnId > 0) {
            PendingIntent intent = createActionIntent(context,
                    ActivityViewConstants.NEXT_INTENT,
                    notificationId, actKey, device, actionPkg, 3);
            remoteView.setOnClickPendingIntent(nextBtnId, intent);
        }
        if (prevBtnId > 0) {
            PendingIntent intent = createActionIntent(context,
                    ActivityViewConstants.PREVIOUS_INTENT,
                    notificationId, actKey, device, actionPkg, 4);
            remoteView.setOnClickPendingIntent(prevBtnId, intent);
        }
        return remoteView;
    }
}
