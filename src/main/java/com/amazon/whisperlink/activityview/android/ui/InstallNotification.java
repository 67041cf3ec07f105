package com.amazon.whisperlink.activityview.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.amazon.whisperlink.activityview.android.R;
import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.AmazonAppStoreProxy;
import com.amazon.whisperlink.activityview.android.util.Utils;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.List;

/**
 * This class handles the display of a install notification on an Android phone. The layout is the notification_install layout resource.
 */
public class InstallNotification extends BaseNotification {
    private static final String TAG = "InstallNotification";
    /**
     * These are the keys NotificationFactory.isPropertyDisplayed accepts for startup
     * notifications. updateNotificationView acts only on the last three; the ASIN is read by
     * createNotificationIntent.
     */
    static final String[] UPDATE_PROPERTIES = new String[] {
            ActivityViewConstants.PROPERTY_APP_PACKAGE_NAME, ActivityViewConstants.PROPERTY_ASIN,
            "title", ActivityViewConstants.PROPERTY_SUBTITLE, ActivityViewConstants.PROPERTY_HIDE_NOW_PLAYING
    };

    public static InstallNotification getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The holder class is initialized on the first getInstance call. JVM class initialization then
     * creates INSTANCE exactly once without explicit locking.
     */
    private static class SingletonHolder {
        private static final InstallNotification INSTANCE = new InstallNotification();

        public static InstallNotification getInstance() {
            return INSTANCE;
        }
    }

    private Intent createAppStoreIntent(Context context, int notificationId, String asin) {
        Intent appStoreIntent = AmazonAppStoreProxy.getLaunchIntent(
                context, "wp_actview", asin
        );
        // This is needed because the activity is started from a PendingIntent, outside any
        // existing activity task.
        appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return appStoreIntent;
    }

    /**
     * Creates the notification intent that opens the app store page for the ASIN property, if any.
     */
    @Override
    public PendingIntent createNotificationIntent(Context context, int notificationId,
            BasicActivityKey actKey, Device tvDevice, String companionPackage,
            String companionActivity, List<Property> properties) {
        PendingIntent contentIntent = null;
        String asin = Utils.getWPActPropertyValue(properties, ActivityViewConstants.PROPERTY_ASIN);
        // A null or empty ASIN returns null. bindContentIntent then adds no click action, so
        // tapping the notification opens nothing.
        if (!StringUtil.isEmpty(asin)) {
            Intent appStoreIntent = createAppStoreIntent(context, notificationId, asin);
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already
            // exists is reused, and its extras are replaced with this intent's.
            contentIntent = PendingIntent.getActivity(
                    context, 0, appStoreIntent, PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        return contentIntent;
    }

    /**
     * Creates an install notification view
     * 
     * @param context - Context
     * @param notificationId - Notification identifer
     * @param actKey - activity key
     * @param tvDevice -TV device
     * @param actionPkgName - action package name
     */
    @Override
    public RemoteViews createNotificationView(Context context, ServiceConfig serviceConfig,
            String sid, int notificationId, List<Property> properties,
            BasicActivityKey actKey, Device tvDevice, String actionPkgName,
            String layoutResPackageName, int layoutId) {
        // set the notification resources
        String pkgName = context.getPackageName();
        // The layoutResPackageName and layoutId arguments are ignored. The view always uses this
        // app's own notification_install layout.
        int avPlayNotificationXMLID = Utils.getResourceId("layout", "notification_install");
        RemoteViews remoteView = new RemoteViews(pkgName, avPlayNotificationXMLID);

        // display device name and install message
        updateDefaultText2(context, remoteView, tvDevice.getFriendlyName());
        updateDefaultText3(context, remoteView);

        // update remaining properties
        updateNotificationView(
                context, serviceConfig, sid, pkgName, remoteView, tvDevice, properties
        );

        return remoteView;
    }

    /**
     * Updates the current notification view with the given properties
     * 
     * @param context - Context
     * @param serviceConfig - app config
     * @param sid - app short id
     * @param layoutResPackageName - package name where the layout and resources are from.
     * @param remoteView - view to set
     * @param tvDevice - device to watch media on
     * @param properties - properties to set for the notification
     */
    @Override
    public RemoteViews updateNotificationView(Context context, ServiceConfig serviceConfig,
            String sid, String layoutResPackageName, RemoteViews remoteView, Device tvDevice,
            List<Property> properties) {
        // An empty or null subtitle is skipped, so the install message stays. A repeated key ends
        // with its last usable value.
        for (Property prop : properties) {
            // update Text1
            if ("title".equals(prop.getKey())) {
                updateText1(context, remoteView, prop.getValue());
            }
            // update Text3 if sub-title property is set
            else if (ActivityViewConstants.PROPERTY_SUBTITLE.equals(prop.getKey())) {
                if (!StringUtil.isEmpty(prop.getValue())) {
                    updateText3(context, remoteView, prop.getValue());
                }
            }
            // display line 2 or not
            else if (ActivityViewConstants.PROPERTY_HIDE_NOW_PLAYING.equals(prop.getKey())) {
                boolean showLine2 = !Boolean.parseBoolean(prop.getValue());
                setDefaultText2Visibility(context, remoteView, showLine2);
            }
        }
        return remoteView;
    }

    /**
     * Updates the current notification view with the given property
     * 
     * @param context - Context
     * @param serviceConfig - app config
     * @param sid - app short id
     * @param layoutResPackageName - package name where the layout and resources are from.
     * @param remoteView - view to set
     * @param uuid - device uuid
     * @param property - property to use for the notification
     * @param bitmap - bitmap to set as the image
     */
    @Override
    public RemoteViews updateNotificationViewImage(Context context, ServiceConfig serviceConfig,
            String sid, String layoutResPackageName, RemoteViews remoteView,
            String uuid, Property property, Bitmap bitmap) {

        // update the image icon once downloaded from the URI
        if ("image_uri".equals(property.getKey())) {
            // Only "image_uri" updates the icon. Other keys return the view unchanged.
            updateImageView(
                    context, remoteView, Utils.getDefaultNotificationResourceId("R_ID_ICON"),
                    bitmap
            );
        }

        return remoteView;
    }

    /**
     * With a null intent, no click action is added for the content layout.
     */
    @Override
    public RemoteViews bindContentIntent(Context context, ServiceConfig serviceConfig, String sid,
            RemoteViews remoteView, PendingIntent contentIntent) {
        Log.debug(TAG, "bindContentIntent");
        if (contentIntent != null) {
            remoteView.setOnClickPendingIntent(
                    Utils.getDefaultNotificationResourceId("R_ID_CONTENTLAYOUT"), contentIntent
            );
        }
        return remoteView;
    }

    private void setDefaultText2Visibility(Context context, RemoteViews remoteView, boolean show) {
        remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_TEXT2"),
                show ? View.VISIBLE : View.GONE
        );
    }

    private void updateDefaultText2(Context context, RemoteViews remoteView, String deviceName) {
        Resources resources = context.getResources();
        String msg = String.format(resources.getString(R.string.playing_device), deviceName);
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT2"), msg);
    }

    private void updateDefaultText3(Context context, RemoteViews remoteView) {
        Resources resources = context.getResources();
        String message = resources.getString(R.string.install_message);
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT3"), message);
    }

    private void updateText1(Context context, RemoteViews remoteView, String title) {
        Log.debug(TAG, "updateText1:" + title);
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT1"), title);
    }

    private void updateText3(Context context, RemoteViews remoteView, String subtitle) {
        Log.debug(TAG, "updateText3:" + subtitle);
        remoteView.setViewVisibility(Utils.getDefaultNotificationResourceId("R_ID_TEXT3"),
                View.VISIBLE
        );
        remoteView.setTextViewText(Utils.getDefaultNotificationResourceId("R_ID_TEXT3"), subtitle);
    }
}
