/*
 * Base for the classes that turn activity properties into notification RemoteViews. Subclasses
 * must build and update the view, while image handling and content-intent binding default to
 * returning the view unchanged. The shared helpers build broadcast PendingIntents for the content
 * tap and for player actions, each keyed by notificationId plus a fixed offset. They also fill
 * time fields and image views.
 */
package com.amazon.whisperlink.activityview.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.Utils;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.List;

public abstract class BaseNotification {

    private static final String TAG = "BaseNotification";

    public abstract RemoteViews createNotificationView(Context context, ServiceConfig config,
            String sid, int notificationId, List<Property> propertyList, BasicActivityKey actKey,
            Device device, String actionPkgName, String layoutPkgName, int layoutId);

    public abstract RemoteViews updateNotificationView(Context context, ServiceConfig config,
            String sid, String layoutPkgName, RemoteViews contentView,
            Device device, List<Property> properties);

    // Sub-class has an option to implement this API if they want to handle
    // image property type
    // for ex:- show image.
    public RemoteViews updateNotificationViewImage(Context context, ServiceConfig config,
            String sid, String layoutPkgName, RemoteViews contentView,
            String deviceUUID, Property property, Bitmap bitmap) {
        // Image properties have no effect unless a subclass overrides this.
        return contentView;
    }

    public RemoteViews bindContentIntent(Context context, ServiceConfig config, String sid,
            RemoteViews contentView, PendingIntent contentIntent) {
        return contentView;
    }

    public PendingIntent createNotificationIntent(Context context, int notificationId,
            BasicActivityKey actKey, Device device, String companionPackage,
            String companionActivity, List<Property> list) {
        PendingIntent contentIntent = null;
        // Unless both companion names are given, no tap intent is made and null is returned.
        if (companionPackage != null && companionActivity != null) {
            // display intent
            Log.debug(TAG, "creating intent for companion: " + companionPackage + ","
                    + companionActivity);
            Intent intent = new Intent(ActivityViewConstants.CONTROL_INTENT);
            // The broadcast goes only to this app's own package; the companion names travel as
            // extras.
            intent.setPackage(context.getPackageName());
            intent.putExtra(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_PKG, companionPackage);
            intent.putExtra(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_ACT, companionActivity);

            intent.putExtra("activityKey", actKey);
            intent.putExtra(ActivityViewConstants.PARAM_UUID, device.getUuid());
            if (list != null) {
                for (Property p : list) {
                    // Properties are added after the fixed extras, so a property whose key matches
                    // a fixed extra name replaces it, and a later duplicate key replaces an
                    // earlier one.
                    intent.putExtra(p.getKey(), p.getValue());
                }
            }
            // Offset 5 keeps this request code apart from the action intents; for example,
            // notification 100 gets 105, while its play, pause, next and previous buttons use 101
            // to 104. FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same
            // request code.
            contentIntent = PendingIntent.getBroadcast(context, notificationId
                    + 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    protected PendingIntent createActionIntent(Context context, String intentAction,
            int notificationId, BasicActivityKey actKey, Device device, String actionPkg,
            int requestCodeOffset) {
        Intent intent = new Intent(intentAction);
        // Each action goes only to actionPkg; with FLAG_UPDATE_CURRENT a repeat call with the same
        // request code updates that PendingIntent's key and device extras.
        intent.setPackage(actionPkg);
        intent.putExtra("activityKey", actKey);
        intent.putExtra(ActivityViewConstants.PARAM_UUID, device.getUuid());
        return PendingIntent.getBroadcast(
                context,
                notificationId + requestCodeOffset, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void updateTimeField(Context context, RemoteViews remoteView, int viewId, String value) {
        Log.debug(TAG, "updateTimeField:" + value);
        // Empty, unparseable or negative values leave the view's text as it was; for example,
        // "abc" is logged and skipped, and "-1" is ignored.
        if (!StringUtil.isEmpty(value)) {
            try {
                long time_in_milsecs = Long.valueOf(value);
                if (time_in_milsecs >= 0) {
                    remoteView.setTextViewText(viewId,
                            convertMilliSecToMin(context.getResources(), time_in_milsecs));
                }
            } catch (NumberFormatException ne) {
                Log.warning(TAG, "updateTimeField: NumberFormatException - " + value);
            }
        }
    }

    protected void updateImageView(Context context, RemoteViews remoteView, int viewId, Bitmap bitmap) {
        Log.debug(TAG, "updateImageView");
        if (bitmap == null) {
            // INVISIBLE rather than GONE keeps the image's space in the layout when there is no
            // bitmap.
            remoteView.setViewVisibility(viewId, android.view.View.INVISIBLE);
        } else {
            remoteView.setViewVisibility(viewId, android.view.View.VISIBLE);
            remoteView.setImageViewBitmap(viewId, bitmap);
        }
    }

    protected String convertMilliSecToMin(Resources res, long timeInMilliSecs) {
        return Utils.formatDuration(res, timeInMilliSecs);
    }
}
