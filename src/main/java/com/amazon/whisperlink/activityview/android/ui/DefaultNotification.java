package com.amazon.whisperlink.activityview.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.whisperlink.activityview.android.R;
import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.Utils;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;

import java.util.List;

/**
 * This class handles the display of a default notification on an Android phone.
 * The default notification resource IDs are defined in {@link
 * com.amazon.whisperlink.activityview.android.ui.DefaultNotificationResources} class and are looked up by name.
 * A couple of optional resource IDs are described below:
 * <br><b>REMOVE_PREV_NEXT_BUTTONS:</b> If this resource is defined, the prev/next buttons are removed when they are not enabled. Otherwise,
 * they are only made invisible.
 * <br><b>R_ID_DIVIDER:</b> Divider view between text line 1 and 2. Not used in the default notification.
 */
public class DefaultNotification extends BaseNotification {
    /**
     * Only 0 is tested for REMOVE_PREV_NEXT_BUTTONS below. For R_ID_TEXT3 only a value above 0
     * counts, so a negative lookup result is treated as absent too.
     */
    private static final String TAG = "DefaultNotification";
    private static DefaultNotification singleton = null;
    /**
     * NotificationFactory.isPropertyDisplayed uses this list to pick the keys passed on for the
     * default layout. Each key must also be handled in updateNotificationView, or updates for it
     * are accepted and then dropped.
     */
    static final String[] UPDATE_PROPERTIES = new String[] {"title", "status",
            "show_prev_next_buttons"};

    /**
     * Synchronized, so that two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized DefaultNotification getInstance() {
        if (singleton == null) {
            singleton = new DefaultNotification();
        }
        return singleton;
    }

    /**
     * Creates a default notification view for displaying play on device status
     * 
     * @param context - application context
     * @param serviceConfig - service config
     * @param sid - short activity id
     * @param notificationId - notification id
     * @param properties - associated list of properties for action
     * @param actKey - activity key
     * @param tvDevice - tv device
     * @param actionPkgName - package name used for the action intents
     * @param layoutResPackageName - package name where the layout and resources are from.
     * @param layoutId - id of the layout resource
     */
    @Override
    public RemoteViews createNotificationView(Context context, ServiceConfig serviceConfig,
            String sid, int notificationId, List<Property> properties,
            BasicActivityKey actKey, Device tvDevice, String actionPkgName,
            String layoutResPackageName, int layoutId) {

        // create content intents
        PendingIntent playContentIntent = createActionIntent(context, ActivityViewConstants.PLAY_INTENT,
                notificationId, actKey, tvDevice, actionPkgName, 1
        );
        // Play passes 1 as the last argument, pause 2, next 3 and previous 4, so no two actions
        // share a value.
        PendingIntent pauseContentIntent = createActionIntent(context, ActivityViewConstants.PAUSE_INTENT,
                notificationId, actKey, tvDevice, actionPkgName, 2
        );
        PendingIntent nextContentIntent = createActionIntent(context, ActivityViewConstants.NEXT_INTENT,
                notificationId, actKey, tvDevice, actionPkgName, 3
        );
        PendingIntent previousContentIntent = createActionIntent(context, ActivityViewConstants.PREVIOUS_INTENT,
                notificationId, actKey, tvDevice, actionPkgName, 4
        );

        // set the notification resources
        RemoteViews remoteView = new RemoteViews(layoutResPackageName, layoutId);

        // set click intents for play, pause, previous, and next
        remoteView.setOnClickPendingIntent(Utils.getDefaultNotificationResourceId("R_ID_PLAYBTN"),
                playContentIntent
        );
        remoteView.setOnClickPendingIntent(Utils.getDefaultNotificationResourceId("R_ID_PAUSEBTN"),
                pauseContentIntent
        );
        remoteView.setOnClickPendingIntent(Utils.getDefaultNotificationResourceId("R_ID_PREVBTN"),
                previousContentIntent
        );
        remoteView.setOnClickPendingIntent(Utils.getDefaultNotificationResourceId("R_ID_NEXTBTN"),
                nextContentIntent
        );
        // This sets the starting prev/next visibility from the service config. A
        // "show_prev_next_buttons" property handled in the next step runs later and so overrides
        // it.
        updatePrevNextButtons(remoteView, serviceConfig.isShowPrevNextButtons(sid));

        // update remaining properties
        updateNotificationView(context, serviceConfig, sid, layoutResPackageName, remoteView,
                tvDevice, properties
        );

        updateText2(context, remoteView, tvDevice.getFriendlyName());
        int text3Id = Utils.getDefaultNotificationResourceId("R_ID_TEXT3");
        if (text3Id > 0) { // just in case R_ID_TEXT3 gets defined in the client
            remoteView.setViewVisibility(text3Id, View.GONE);

        }
        return remoteView;
    }

    /**
     * Updates the current notification view with the given properties
     * 
     * @param context - Context
     * @param serviceConfig - service config
     * @param sid - short activity id        
     * @param layoutResPackageName - package name where the layout and resources are from.
     * @param remoteView - associated view
     * @param tvDevice - tv device
     * @param properties - list of properties
     */
    @Override
    public RemoteViews updateNotificationView(Context context, ServiceConfig serviceConfig,
            String sid, String layoutResPackageName, RemoteViews remoteView,
            Device tvDevice, List<Property> properties) {

        // Unknown keys are skipped, and if a key repeats, the last value wins. An empty list
        // leaves the view as it is.
        for (Property prop : properties) {
            if ("title".equals(prop.getKey())) {
                updateText1(context, layoutResPackageName, remoteView, prop.getValue());
            } else if ("status".equals(prop.getKey())) {
                updateStatus(remoteView, prop.getValue());
            } else if ("show_prev_next_buttons".equals(prop.getKey())) {
                // Boolean.valueOf is true only for "true" in any letter case. A null or any other
                // value hides the buttons.
                updatePrevNextButtons(remoteView, Boolean.valueOf(prop.getValue()));
            }
        }
        return remoteView;
    }

    /**
     * Updates the current notification view with the give property
     * 
     * @param context - Context
     * @param serviceConfig - service config        
     * @param sid - short activity id
     * @param layoutResPackageName - package name where the layout and resources are from.
     * @param remoteView - associated view
     * @param uuid - device uuid
     * @param property - associated property
     * @param bitmap - associated bitmap      
     */
    @Override
    public RemoteViews updateNotificationViewImage(Context context, ServiceConfig serviceConfig,
            String sid, String layoutResPackageName, RemoteViews remoteView,
            String uuid, Property property, Bitmap bitmap) {

        // update the image icon once downloaded from the URI
        if ("image_uri".equals(property.getKey())) {
            // Only the "image_uri" key changes the view. For any other key the view comes back
            // unchanged.
            updateImageView(
                    context, remoteView, Utils.getDefaultNotificationResourceId("R_ID_ICON"),
                    bitmap
            );
        }

        return remoteView;
    }

    /**
     * Attach the contentIntent to the remote view to catch when the notification is selected
     * 
     * @param context - Context
     * @param serviceConfig - service config        
     * @param sid - short activity id
     * @param remoteView - associated view
     * @param contentIntent - associated content intent
     */
    @Override
    public RemoteViews bindContentIntent(Context context, ServiceConfig serviceConfig, String sid,
            RemoteViews remoteView, PendingIntent contentIntent) {

        Log.debug(TAG, "bindContentIntent");
        // With a null intent, no click action is added for the content layout.
        if (contentIntent != null) {
            remoteView.setOnClickPendingIntent(
                    Utils.getDefaultNotificationResourceId("R_ID_CONTENTLAYOUT"), contentIntent
            );
        }
        return remoteView;
    }

    private void updateText2(Context context, RemoteViews remoteView, String deviceName) {
        Resources resources = context.getResources();
        String msg = String.format(resources.getString(R.string.playing_device), deviceName);
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT2"), msg);
    }

    private void updateText1(
            Context context, String layoutResPackageName, RemoteViews remoteView, String title) {

        Log.debug(TAG, "updateText1:" + title);
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT1"), title);
    }

    private void updateStatus(RemoteViews remoteView, String value) {
        Log.debug(TAG, "update status:" + value);
        // The comparison is exact and case-sensitive. Any other value, null included, shows play
        // and hides pause, so exactly one of the two is visible.
        boolean playing = "playing".equals(value);
        int playBtn = playing ? View.GONE : View.VISIBLE;
        int pauseBtn = playing ? View.VISIBLE : View.GONE;

        remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_PLAYBTN"),
                playBtn
        );
        remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_PAUSEBTN"),
                pauseBtn
        );
    }

    private void updatePrevNextButtons(RemoteViews remoteView, boolean showPrevNext) {
        Log.debug(TAG, "updatePrevNextButtons:" + showPrevNext);
        int shouldRemove = Utils.getDefaultNotificationResourceId("REMOVE_PREV_NEXT_BUTTONS");
        // INVISIBLE keeps the buttons' space in the layout so nothing shifts. GONE, in the other
        // branch, gives that space to the other views.
        if (shouldRemove == 0) {
            remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_PREVBTN"),
                    showPrevNext ? View.VISIBLE : View.INVISIBLE
            );
            remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_NEXTBTN"),
                    showPrevNext ? View.VISIBLE : View.INVISIBLE
            );
        } else {
            remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_PREVBTN"),
                    showPrevNext ? View.VISIBLE : View.GONE
            );
            remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_NEXTBTN"),
                    showPrevNext ? View.VISIBLE : View.GONE
            );
        }
    }

    /**
     * Public, so further instances besides the shared one from getInstance can still be created.
     */
    public DefaultNotification() {
    }
}
