/*
 * Shows activities that remote devices report as Android notifications, keyed by device uuid plus
 * activity key. Adds, updates and removals come in through the synchronized public methods. Each
 * one merges properties into an ActivityHolder and checks whether the activity is visible: the
 * device is known, the title is set, the service is not disabled, and the device is local or TComm
 * notifications are allowed. Visible activities get a RemoteViews row and PendingIntent from
 * NotificationFactory, which are then posted. On Jelly Bean and later all rows are stacked under
 * one notification id; earlier releases post each row under its own id. Status and lock-screen
 * broadcasts report whether any visible activity remains, and showing the UX again rebuilds every
 * row after a short delay on a worker thread.
 */
package com.amazon.whisperlink.activityview.android.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.amazon.whisperlink.activityview.android.R;
import com.amazon.whisperlink.activityview.android.rsm.ActivityViewSettings;
import com.amazon.whisperlink.activityview.android.service.DefaultActionReceiver;
import com.amazon.whisperlink.activityview.android.service.ServiceConfig;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.Utils;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.datatransfer.TransferCompleteHandler;
import com.amazon.whisperlink.util.DataTransferUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * All maps and sets below share the instance lock. Every public entry point except setUp and
 * setNotificationState is synchronized, and the private helpers re-enter that same lock, so nested
 * calls such as addNotification into updateActivityExtendedProperty do not deadlock.
 */
public class ActivityView {

    private static final String TAG = "ActivityView";

    /**
     * Ids advance by this step per added activity: the first activity gets 1, the next 11, then
     * 21, and so on until tearDown resets the counter.
     */
    private static final int notificationIncrement = 10;
    private static final int INITIAL_NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_TAG = "AMZN_WHISPERPLAY";
    /**
     * OR-ed into the flags of every notification built here by decorateNotification, including the
     * stacked one.
     */
    private static final int FLAG_WHISPER_PLAY = 0x00010000;
    private static final String PREFS_NAME = "ActivityViewPrefs";
    /**
     * The only key written to the preferences file, because savePreferences clears the whole file
     * before writing this string set.
     */
    private static final String PREFS_KEY_DISABLE_NOTIFICATION_SIDS = "DISABLE_NOTIFICATION_SIDS";
    /**
     * How long the startUXUpdate worker sleeps before it rebuilds the rows.
     */
    private static final int POST_NOTIFICATION_DELAY_TIME = 300; // delay time
                                                                 // in
                                                                 // millisec
    private static final int COLLAPSED_NOTIFICATION_ID = 101;
    /**
     * True from API 16, where Notification.bigContentView exists. It selects stacked mode, in
     * which every row goes into one notification posted under COLLAPSED_NOTIFICATION_ID (101)
     * instead of per-activity ids.
     */
    private static final boolean SUPPORT_COLLAPSE_VIEW = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

    /**
     * Static, so the counter is shared by every instance; atomic increments keep ids unique even
     * outside the instance lock.
     */
    private static AtomicInteger nextId = new AtomicInteger(INITIAL_NOTIFICATION_ID);

    private Context context;
    private ServiceConfig serviceConfig;

    // Objects for notification building
    private RemoteViews expandedView;
    /**
     * Created the first time two or more rows are stacked, reused afterwards with only its count
     * text refreshed, and dropped by cleanUpUX.
     */
    private Notification collapsedNotification;
    /**
     * Holds the last notification built in stacked mode when postNow was false, until
     * postNotification() posts it under id 101 and clears it. This lets a loop build many rows but
     * post only once.
     */
    private Notification notificationToPost = null;

    /**
     * Starts true. While false, activities are still cached and counted, but no rows are built or
     * posted.
     */
    private boolean isUXVisible = true;
    /**
     * Last active flag sent in a status broadcast. broadcastStatusIntent compares against it to
     * skip repeats, and the lock-screen broadcast overwrites it too.
     */
    private Boolean lastShowStatusValue = false;
    /**
     * Starts true, so broadcasts take the lock-screen path until setLockScreen(false) is called.
     */
    private boolean isLockScreen = true;

    /**
     * Cached properties per activity. addActivity puts an entry for every key it also puts in
     * keyToNotificationIdMap, and the helpers read it without a null check.
     */
    @Concurrency.GuardedBy("this")
    private Map<KeyHolder, ActivityHolder> keyToActivityMap;
    /**
     * Per-activity notification id. notificationIdToKeyMap holds the inverse, which
     * addPluginNotification uses to get back from an id to its key.
     */
    @Concurrency.GuardedBy("this")
    private Map<KeyHolder, Integer> keyToNotificationIdMap;
    @Concurrency.GuardedBy("this")
    private Map<Integer, KeyHolder> notificationIdToKeyMap;
    /**
     * Last content intent stored for each row. Image-only updates reuse it, and it is the first
     * choice for the lock-screen intent.
     */
    @Concurrency.GuardedBy("this")
    private Map<KeyHolder, PendingIntent> keyToIntentMap;
    /**
     * Current row per key. The stored object is what addPluginNotification looks up in viewList to
     * replace a row in place, and what removal takes out of viewList.
     */
    @Concurrency.GuardedBy("this")
    private Map<KeyHolder, RemoteViews> keyToViewsMap;
    /**
     * Keys whose row was built in install form, because the app package is not installed. Later
     * updates use this to pick the same notification type again.
     */
    @Concurrency.GuardedBy("this")
    private Set<KeyHolder> installNotificationKeys;
    /**
     * Keys judged visible. Its size drives the lock-screen count and whether the status broadcast
     * is active.
     */
    @Concurrency.GuardedBy("this")
    private Set<KeyHolder> visibleNotificationKeys;

    /**
     * Rows in display order for the stacked expanded view. New rows are appended, and replaced
     * rows keep their index.
     */
    private List<RemoteViews> viewList;
    private SharedPreferences sharedPrefs;
    /**
     * Service ids whose notifications the user turned off. Changed by storeNotificationState and
     * persisted by savePreferences.
     */
    private Set<String> disabledNotificationSids;
    private final ActivityViewSettings activityViewSettings;

    /**
     * Creates the activity view and loads the disabled notification service ids.
     */
    public ActivityView(Context context, ServiceConfig serviceConfig) {
        this.context = context;
        this.serviceConfig = serviceConfig;
        notificationIdToKeyMap = new HashMap<Integer, KeyHolder>();
        keyToNotificationIdMap = new HashMap<KeyHolder, Integer>();
        keyToActivityMap = new HashMap<KeyHolder, ActivityHolder>();
        keyToViewsMap = new HashMap<KeyHolder, RemoteViews>();
        keyToIntentMap = new HashMap<KeyHolder, PendingIntent>();
        installNotificationKeys = new HashSet<KeyHolder>();
        visibleNotificationKeys = new HashSet<KeyHolder>();
        viewList = new ArrayList<RemoteViews>();
        sharedPrefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Log.debug(TAG, "constructor - getSharedPreferences:" + sharedPrefs);
        // getStringSet returns null when the key has never been saved, so the code below
        // substitutes an empty set and later contains calls never see null.
        disabledNotificationSids =
                sharedPrefs.getStringSet(PREFS_KEY_DISABLE_NOTIFICATION_SIDS, null);
        if (disabledNotificationSids == null) {
            Log.debug(TAG, "constructor - disabledNotificationSids is null, creating empty set");
            disabledNotificationSids = new HashSet<String>();
        }
        activityViewSettings = new ActivityViewSettings(context);
    }

    /**
     * Set lock screen state; when set, the UX is made visible.
     * 
     * @param isLockScreen
     *            true if lock screen is set else false
     */
    synchronized public void setLockScreen(boolean isLockScreen) {
        Log.debug(TAG, "setLockScreen : " + isLockScreen);
        this.isLockScreen = isLockScreen;
        // Entering the lock screen forces the UX visible. setUXVisible only acts on a change, so a
        // rebuild is scheduled only if the UX had been hidden.
        if (isLockScreen) {
            setUXVisible(true);
        }
    }

    /**
     * Set UX visibility and update the notifications accordingly.
     * 
     * @param value
     *            true if UX is set to visible else false
     */
    synchronized public void setUXVisible(boolean value) {
        Log.debug(TAG, "setUXVisible : " + value);
        // Only real transitions act. Showing schedules a full rebuild; hiding closes the
        // DefaultActionReceiver connection and deletes every file in the cache dir, including
        // downloaded image temp files.
        if (isUXVisible != value) {
            isUXVisible = value;
            if (isUXVisible) {
                startUXUpdate();
            } else {
                DefaultActionReceiver.closeConnection();
                clearImageCache();
            }
        }
    }

    private int getNextNotificationId() {
        // Returns the current value and then adds 10, so concurrent callers each get a distinct
        // id.
        return nextId.getAndAdd(notificationIncrement);
    }

    /**
     * Updates the install Activity
     */
    synchronized public void updateInstallActivities() {
        // Rebuilds every row that is, or now should be, an install row, for example after the
        // package's installed state changes. The old row leaves viewList and the install flag is
        // forgotten, so addNotification computes it again. Rows are built with postNow false, and
        // a single postNotification() then posts the last one built.
        if (isUXVisible) {
            for (Map.Entry<KeyHolder, ActivityHolder> entry : keyToActivityMap.entrySet()) {
                KeyHolder keyHolder = entry.getKey();
                if (isInstallNotification(keyHolder) || isInstallActivity(entry.getValue())) {
                    RemoteViews contentView = keyToViewsMap.get(keyHolder);
                    removeViewFromExpandedView(contentView);
                    installNotificationKeys.remove(keyHolder);
                    addNotification(keyHolder, false);
                }
            }
            postNotification();
        }
    }

    synchronized public void updateActivity(Device device, BasicActivityKey actKey,
            List<Property> changedProperty) {
        // Unknown keys are handled as a fresh add. For the AIV service, stale sequence numbers are
        // dropped. Otherwise properties are merged and status is rebroadcast, and the row is only
        // redrawn when the activity is visible and the UX is shown.
        Log.debug(TAG, "updateActivity : " + actKey.toString());
        String sid = actKey.getServiceId();
        KeyHolder key = new KeyHolder(device.getUuid(), actKey);
        if (!keyToNotificationIdMap.containsKey(key)) {
            Log.error(TAG,
                    "************ updateActivity without activity added!!! Adding activity instead *********");
            addActivity(device, actKey, changedProperty, true);
        } else if (!hasValidAIVSequenceNumber(device, actKey, changedProperty)) {
            Log.debug(TAG,
                    "updateActivity : older sequence number, ignoring activity update: "
                            + actKey.toString());
        } else {
            // Merged even when the activity is not visible, so a later rebuild shows the latest
            // values.
            cacheProperty(key, changedProperty, device.getUuid());
            updateActivityViewIntent();
            if (!isVisibleNotification(key)) {
                Log.debug(TAG, "updateActivity: Skipping:" + key);
            } else if (isUXVisible) {
                Integer notificationId = keyToNotificationIdMap.get(key);
                if (notificationId == null) {
                    Log.debug(TAG, "updateActivity - activity not displayed");
                } else {
                    updateNotification(context, sid, notificationId, key, device, changedProperty,
                            true);
                }
            }
        }
    }

    /**
     * Validates seq no. to remove aiv out of order events.
     * 
     * @param device
     *            current device
     * @param actKey
     *            activity key containing details info
     * @param changedProperty
     *            list of modified properties
     * @return true for valid update
     */
    private boolean hasValidAIVSequenceNumber(Device device, BasicActivityKey actKey,
            List<Property> changedProperty) {
        // Only updates for AIV_SERVICE_ID are checked. An update with no readable sequence number
        // (-1) is always accepted. Otherwise it must be strictly newer than the cached one: with
        // cached 7, a new 7 is rejected and 8 is accepted, and with no cached number (-1) any
        // number of 0 or more is accepted.
        boolean valid = true;
        // check order for the amzn.aiv service
        if (ActivityViewConstants.AIV_SERVICE_ID.equals(actKey.serviceId)) {
            int newSeqNo = readAIVSequenceNumber(changedProperty);
            if (newSeqNo >= 0) {
                KeyHolder key = new KeyHolder(device.getUuid(), actKey);
                // The caller already checked that the key is registered, so addActivity has stored
                // a holder for it.
                ActivityHolder activityHolder = keyToActivityMap.get(key);
                int cachedSeqNo = readAIVSequenceNumber(activityHolder.properties);
                Log.debug(TAG, "checkSequence : new sequence: " + newSeqNo + ", old sequence: "
                        + cachedSeqNo);
                if (newSeqNo <= cachedSeqNo) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    private int readAIVSequenceNumber(List<Property> changedProperty) {
        // Returns -1 when the list is null, the player status property is missing, or its value is
        // empty.
        int seqNo = -1;
        if (changedProperty != null) {
            Property playerStatusProperty =
                    Utils.getWPActProperty(changedProperty, ActivityViewConstants.AIV_PLAYER_STATUS);
            if (playerStatusProperty != null && !StringUtil.isEmpty(playerStatusProperty.getValue())) {
                seqNo = readAIVSequenceNumber(playerStatusProperty.getValue());
            }
        }
        return seqNo;
    }

    private int readAIVSequenceNumber(String playerStatusStr) {
        Log.debug(TAG, "readAIVSequenceNumber : " + playerStatusStr);
        int seqNo = -1;
        try {
            // The value must be a JSON object whose AIV_STATE_EVENT object holds an integer
            // AIV_SEQUENCE_NUMBER, for example a nested value of 5 returns 5. A parse failure or a
            // missing field is logged and gives -1.
            JSONObject jsonObject = new JSONObject(playerStatusStr);
            seqNo = jsonObject.getJSONObject(ActivityViewConstants.AIV_STATE_EVENT)
                    .getInt(ActivityViewConstants.AIV_SEQUENCE_NUMBER);
        } catch (Exception e) {
            Log.error(TAG, "readAIVSequenceNumber : error", e);
        }
        return seqNo;
    }

    // only image properties and properties with a resource id are rendered
    synchronized public void updateActivityExtendedProperty(Device device, BasicActivityKey actKey,
            Property property, DeviceCallback dataSource) {
        Log.debug(TAG, "updateActivityExtendedProperty : " + actKey.toString() + ":"
                + property.toString());
        String key = property.getKey();
        // Only image_raw, image_uri, or a key with a positive resource id for the service goes
        // further; anything else is dropped without being cached.
        if (!"image_raw".equals(key)
                && !"image_uri".equals(key)
                && serviceConfig.getResourceId(actKey.serviceId, key) <= 0) {
            Log.debug(TAG, "updateActivityExtendedProperty ignoring property as not being displayed: "
                    + key);
        } else {
            KeyHolder keyHolder = new KeyHolder(device.getUuid(), actKey);
            if (!keyToNotificationIdMap.containsKey(keyHolder)) {
                Log.error(TAG, "************ updateActivity without activity added!!! *********");
            } else {
                // Cached before the visibility check, so addNotification can replay the image once
                // the row is built.
                cacheExtendedProperty(keyHolder, property, dataSource);
                if (!isVisibleNotification(keyHolder)) {
                    Log.debug(TAG, "updateActivity: Skipping:" + key);
                } else if (isUXVisible) {
                    Integer notificationId = keyToNotificationIdMap.get(keyHolder);
                    if (notificationId == null) {
                        Log.debug(TAG, "updateActivity - activity not displayed");
                    }
                    updateNotificationExtendedProperty(context, actKey.serviceId, notificationId,
                            keyHolder, property, dataSource, true);
                }
            }
        }
    }

    private synchronized void dump() {
        Log.debug(TAG, "********************* dump ****************");
        Set<Map.Entry<KeyHolder, Integer>> entrySet = keyToNotificationIdMap.entrySet();
        for (Map.Entry<KeyHolder, Integer> entry : entrySet) {
            KeyHolder key = entry.getKey();
            int id = entry.getValue();
            Log.debug(TAG, key + " ; " + id);
            Log.debug(TAG, "------------");
        }
        Log.debug(TAG, "********************* END dump ****************");
    }

    synchronized public void addActivity(Device device, WPActivity wpAct) {
        // Store id and application package go into the holder fields that isInstallActivity reads.
        // They are also added as properties so view and intent builders can use them.
        ActivityHolder actHolder = new ActivityHolder();
        actHolder.asin = wpAct.storeId;
        actHolder.packageName = wpAct.applicationId;
        actHolder.properties = new ArrayList<Property>();
        actHolder.properties.add(new Property(ActivityViewConstants.PROPERTY_ASIN, actHolder.asin));
        actHolder.properties.add(new Property(ActivityViewConstants.PROPERTY_APP_PACKAGE_NAME,
                actHolder.packageName));
        addActivity(device, wpAct.getKey(), wpAct.getProperties(), actHolder, true);
    }

    synchronized private void addActivity(Device device, BasicActivityKey actKey,
            List<Property> properties, boolean postNow) {
        addActivity(device, actKey, properties, null, postNow);
    }

    synchronized private void addActivity(Device device, BasicActivityKey actKey,
            List<Property> changedProperty, ActivityHolder actHolder, boolean postNow) {
        Log.debug(TAG, "addActivity : " + WhisperLinkUtil.printDeviceUuid(device) + ";"
                + actKey.toString());
        dump();
        KeyHolder key = new KeyHolder(device.getUuid(), actKey);
        // Adding a key that is already registered removes the old entry first, so the activity
        // gets a fresh notification id and its old row is dropped.
        if (keyToNotificationIdMap.get(key) != null) {
            Log.debug(TAG, "addActivity - removing an stale activity from view:"
                    + WhisperLinkUtil.printDeviceUuid(device) + ";" + actKey);
            removeActivity(device, actKey);
        }
        if (actHolder == null) {
            actHolder = new ActivityHolder();
        }
        // The maps are filled before cacheProperty runs, because cacheProperty and the later
        // helpers look the holder up through keyToActivityMap.
        int notificationId = getNextNotificationId();
        notificationIdToKeyMap.put(notificationId, key);
        keyToNotificationIdMap.put(key, notificationId);
        keyToActivityMap.put(key, actHolder);
        cacheProperty(key, changedProperty, device.getUuid());
        // image_uri wins over image_raw. Only one image is cached, and it has no data source, so
        // loading it can only use a download.
        Property imageProperty = Utils.getWPActProperty(changedProperty, "image_uri");
        if (imageProperty == null) {
            imageProperty = Utils.getWPActProperty(changedProperty, "image_raw");
        }
        if (imageProperty != null) {
            cacheExtendedProperty(key, imageProperty, null);
        }
        Log.debug(TAG, "======================= TOTAL Activities:" + keyToNotificationIdMap.size()
                + "=========================");
        // With the UX hidden no row is built, but the visibility check below still records the key
        // so broadcasts count it.
        if (isUXVisible) {
            addNotification(key, postNow);
        }
        // addNotification already adds visible keys. This covers the hidden-UX case, and adding
        // twice to the set is harmless.
        if (isVisibleNotification(key)) {
            visibleNotificationKeys.add(key);
        }
        updateActivityViewIntent();
    }

    private boolean isTitleSet(ActivityHolder activityHolder) {
        boolean hasTitle = false;
        if (activityHolder != null && activityHolder.properties != null) {
            Property titleProperty =
                    Utils.getWPActProperty(activityHolder.properties, "title");
            // A title made only of whitespace counts as unset, so that activity stays hidden.
            if (titleProperty != null && titleProperty.getValue() != null
                    && !StringUtil.isEmpty(titleProperty.getValue().trim())) {
                hasTitle = true;
            }
        }
        return hasTitle;
    }

    synchronized private boolean isInstallNotification(KeyHolder keyHolder) {
        Log.debug(TAG, "isInstallNotification: " + installNotificationKeys.contains(keyHolder));
        return installNotificationKeys.contains(keyHolder);
    }

    private boolean isInstallActivity(ActivityHolder actHolder) {
        boolean isInstall = false;
        if (actHolder != null) {
            Log.debug(TAG, "isInstallActivity: " + actHolder.packageName);
            // An install row is needed only when both the package name and the store id are
            // non-empty and the package is not installed on this device.
            if (!StringUtil.isEmpty(actHolder.packageName) && !StringUtil.isEmpty(actHolder.asin)
                    && !Utils.isPackageInstalled(context, actHolder.packageName)) {
                isInstall = true;
            }
        }
        return isInstall;
    }

    synchronized private boolean addNotification(KeyHolder key, boolean postNow) {
        // Unboxing requires the key to be registered; callers pass keys taken from the maps.
        // Returns true only when a row was actually built.
        int notificationId = keyToNotificationIdMap.get(key);
        ActivityHolder activityHolder = keyToActivityMap.get(key);
        Device device = WhisperLinkUtil.getDevice(activityHolder.uuid);
        boolean added;
        if (!isVisibleNotification(key)) {
            added = false;
        } else {
            // The install flag is added but never removed here. updateInstallActivities clears it
            // before rebuilding.
            boolean isInstallActivity = isInstallActivity(activityHolder);
            if (isInstallActivity) {
                installNotificationKeys.add(key);
            }
            visibleNotificationKeys.add(key);
            RemoteViews contentView =
                    createNotificationView(notificationId, key, activityHolder.properties, device,
                            isInstallActivity);
            PendingIntent pendingIntent =
                    createNotificationIntent(notificationId, key, activityHolder.properties, device,
                            isInstallActivity);
            addPluginNotification(notificationId, contentView, pendingIntent, isInstallActivity,
                    postNow);

            // Replays the cached images through the public extended-property path so the new row
            // gets its images back. This re-enters the instance lock already held.
            if (activityHolder.extendedProperties != null) {
                for (Property imageProperty : activityHolder.extendedProperties) {
                    updateActivityExtendedProperty(device, key.actKey, imageProperty,
                            activityHolder.deviceCB);
                }
            }
            added = true;
        }
        return added;
    }

    synchronized private boolean isVisibleNotification(KeyHolder key) {
        boolean visible = false;
        ActivityHolder activityHolder = keyToActivityMap.get(key);
        // Checks run in order and the first failure is logged. The holder must exist, so the key
        // has to be registered through addActivity.
        if (WhisperLinkUtil.getDevice(activityHolder.uuid) == null) {
            Log.debug(TAG,
                    "isVisibleNotification: Skipping entry: Cannot getDevice with:"
                            + activityHolder.uuid);
        } else if (!isTitleSet(activityHolder)) {
            Log.debug(TAG,
                    "isVisibleNotification: Skipping entry: Title is not set:" + activityHolder.uuid
                            + "; actKey:" + key.actKey);
        } else if (!isNotificationEnabled(key.actKey.serviceId)) {
            Log.debug(TAG,
                    "isVisibleNotification: Skipping entry: disabled notification: "
                            + key.actKey.serviceId);
        } else if (isNotificationViaTCommDisabled(activityHolder.uuid)) {
            Log.debug(TAG,
                    "isVisibleNotification: Skipping entry: TComm notifications are disabled: "
                            + activityHolder.uuid);
        } else {
            visible = true;
        }
        return visible;
    }

    /**
     * Checks whether notifications for a device outside the local network
     * are suppressed because notifications via TComm are disabled.
     * 
     * @param uuid the uuid of the the caller device.
     * @return true if the device is not in the local network and
     *         notifications via TComm are disabled, false otherwise.
     */
    private boolean isNotificationViaTCommDisabled(String uuid) {
        // A device that has an inet route is always allowed. Otherwise the activity shows only
        // when the TComm notification setting is on.
        return !isDeviceInLocalNetwork(uuid) && !activityViewSettings.isNotificationViaTCommEnabled();
    }

    /**
     * Checks whether the provided device has an inet route.
     * 
     * @param uuid the uuid of the device.
     * @return true if the device is reachable on the local network.
     */
    private boolean isDeviceInLocalNetwork(String uuid) {
        boolean inLocal = false;
        Device remoteDevice = WhisperLinkUtil.getDevice(uuid);
        if (remoteDevice != null) {
            Map<String, Route> routes = remoteDevice.getRoutes();
            if (routes != null) {
                Set<String> transports = routes.keySet();
                // Local means the device's route map has an "inet" transport key. An unknown
                // device or a null route map counts as not local.
                inLocal = transports.contains("inet");
            }
        }
        return inLocal;
    }

    synchronized private RemoteViews createNotificationView(int notificationId, KeyHolder key,
            List<Property> propertyList, Device device, boolean isInstallActivity) {
        String sid = key.actKey.getServiceId();
        String actionPkgName = serviceConfig.getActionPackageName(sid);
        String layoutPkgName = serviceConfig.getLayoutPackageName(sid);
        int layout = serviceConfig.getLayoutId(sid);
        // If the service config gives no layout package or layout id -1, the default
        // notification_control layout from this app's own package is used.
        if (layoutPkgName == null || layout == -1) {
            layoutPkgName = context.getPackageName();
            layout = Utils.getResourceId("layout", "notification_control");
        }
        // An empty action package also falls back to this app's package.
        if (StringUtil.isEmpty(actionPkgName)) {
            actionPkgName = context.getPackageName();
        }
        BaseNotification notification = NotificationFactory.getInstance(serviceConfig, key.actKey.getServiceId(),
                isInstallActivity);
        return notification.createNotificationView(context, serviceConfig, key.actKey.serviceId,
                notificationId, propertyList, key.actKey, device, actionPkgName, layoutPkgName,
                layout);
    }

    // only updates the view with the changed properties that are displayed
    synchronized private void updateNotification(Context context, String sid, int notificationId,
            KeyHolder key, Device device, List<Property> changedProperties, boolean postNow) {
        // Only changed properties that the chosen notification type displays are applied to the
        // row; the install flag picks that type.
        boolean isInstallNotification = installNotificationKeys.contains(key);
        List<Property> propertiesToUpdateInView = new ArrayList<Property>();
        for (Property p : changedProperties) {
            if (NotificationFactory.isPropertyDisplayed(serviceConfig, sid, p.getKey(), isInstallNotification)) {
                propertiesToUpdateInView.add(p);
            }
        }
        List<Property> cachedProperties = keyToActivityMap.get(key).properties;
        RemoteViews contentView = keyToViewsMap.get(key);
        if (contentView != null) {
            // When no displayed property changed, only the intent is rebuilt, from the full cached
            // list, so changes to other properties still reach it.
            if (propertiesToUpdateInView.isEmpty()) {
                Log.debug(TAG, "No property in view is updated. Update the intent only, isInstallNotification:" + isInstallNotification);
                updateNotificationIntent(notificationId, key, cachedProperties, device, isInstallNotification, postNow);
            } else {
                Log.debug(TAG, "updateNotification - existing view to update, isInstallNotification:" + isInstallNotification);
                String customLayoutPkg = serviceConfig.getLayoutPackageName(sid);
                BaseNotification notification = 
                        NotificationFactory.getInstance(serviceConfig, sid, isInstallNotification);
                RemoteViews newContentView = notification.updateNotificationView(context,
                        serviceConfig, sid, customLayoutPkg, contentView, device,
                        propertiesToUpdateInView);
                PendingIntent pendingIntent =
                        createNotificationIntent(notificationId, key, cachedProperties, device,
                                isInstallNotification);
                addPluginNotification(notificationId, newContentView, pendingIntent, isInstallNotification, postNow);
            }
        } else {
            Log.debug(TAG, "updateNotification - adding new view");
            addNotification(key, postNow);
        }
    }

    private PendingIntent createNotificationIntent(int notificationId, KeyHolder key,
            List<Property> propertyList, Device device, boolean isInstallActivity) {
        // The intent is not stored here; addPluginNotification records it in keyToIntentMap.
        String sid = key.actKey.getServiceId();
        String companionPkgName = serviceConfig.getCompanionPackageName(sid);
        String companionActName = serviceConfig.getCompanionActivityName(sid);
        BaseNotification notification = 
                NotificationFactory.getInstance(serviceConfig, key.actKey.getServiceId(), isInstallActivity);
        return notification.createNotificationIntent(context, notificationId, key.actKey, device,
                companionPkgName, companionActName, propertyList);
    }

    synchronized private void updateNotificationIntent(int notificationId, KeyHolder key,
            List<Property> propertyList, Device device, boolean isInstallNotification, boolean postNow) {
        // Does nothing when no row exists for the key.
        RemoteViews contentView = keyToViewsMap.get(key);
        if (contentView != null) {
            PendingIntent pendingIntent =
                    createNotificationIntent(notificationId, key, propertyList, device,
                            isInstallNotification);
            addPluginNotification(notificationId, contentView, pendingIntent, isInstallNotification, postNow);
        }
    }

    // loads the image of an extended property into the notification view
    synchronized private void updateNotificationExtendedProperty(final Context context,
            final String sid, final int notificationId, final KeyHolder keyHolder,
            final Property property, final DeviceCallback dataSource, final boolean postNow) {
        final ActivityHolder activityHolder = keyToActivityMap.get(keyHolder);
        // Same value as the last image loaded: the cached bitmap is reused. If loading is still in
        // progress (image null), nothing is redrawn.
        if (property.getValue() != null && property.getValue().equals(activityHolder.currentImagePath)) {
            Log.debug(TAG, "updateNotificationExtendedProperty - same as cached image");
            if (activityHolder.image != null) {
                updateNotificationImageView(context, sid, notificationId, keyHolder, property,
                        activityHolder.image, postNow);
            }
        } else {
            // Cleared before loading so a later call cannot redraw the previous image.
            // currentImagePath and image are set again only after a load succeeds.
            activityHolder.image = null;
            // Loading runs on a worker thread. Each redraw goes back through the synchronized
            // updateNotificationImageView, so it waits for the instance lock.
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.debug(TAG, "updateNotificationExtendedProperty:"
                                + property + ":" + WhisperLinkUtil.printDeviceCallback(dataSource));
                        // show the view without an image until one is loaded
                        updateNotificationImageView(context, sid, notificationId, keyHolder, property, null, postNow);

                        // if the image cannot be downloaded, transfer the file from the source
                        boolean isBitmapDownloaded = false;
                        // Downloads the property value only when a network is connected. A
                        // successful view update then records the value and bitmap as the cached
                        // image.
                        if (isOnline()) {
                            Log.debug(TAG, "updateNotificationExtendedProperty - trying to download image from " + property.getValue());
                            Bitmap bitmap = Utils.downloadImage(property.getValue());
                            if (bitmap != null) {
                                Log.debug(TAG, "bitmap is not null");
                                isBitmapDownloaded = true;
                                if (updateNotificationImageView(context, sid, notificationId,
                                        keyHolder, property, bitmap, postNow)) {
                                    activityHolder.currentImagePath = property.getValue();
                                    activityHolder.image = bitmap;
                                }
                            } else {
                                Log.error(TAG, "downloaded image is null");
                            }
                        }

                        // Falls back to transferring from the source device when offline or when
                        // the download returned null, but only if a data source was given.
                        if (!isBitmapDownloaded && dataSource != null) {
                            Log.debug(TAG,
                                    "updateNotificationExtendedProperty - trying to transfer image from source");
                            final File file;
                            try {
                                // The temp file is created in the cache dir with an "img" prefix,
                                // so clearImageCache deletes it later.
                                file = File.createTempFile("img", "", context.getCacheDir());
                            } catch (IOException e) {
                                Log.error(TAG, "error creating temp file", e);
                                return;
                            }
                            Description description = new Description();
                            description.sid = sid;
                            try {
                                DataTransferUtil.getFile(description, dataSource.getDevice(),
                                        property.getValue(), file.getAbsolutePath(),
                                        new TransferCompleteHandler() {
                                            // Decodes the transferred file through MediaStore. A
                                            // null bitmap is logged, and the cache is only updated
                                            // if the row still exists.
                                            public void transferComplete(String filePath) {
                                                Log.debug(TAG, "transferComplete for file :"
                                                        + filePath);
                                                try {
                                                    Bitmap bitmap =
                                                            MediaStore.Images.Media.getBitmap(
                                                                    context.getContentResolver(),
                                                                    Uri.fromFile(file));
                                                    if (bitmap == null) {
                                                        Log.error(TAG,
                                                                "error in transferring file :"
                                                                        + filePath);
                                                    } else if (updateNotificationImageView(context,
                                                            sid, notificationId, keyHolder,
                                                            property, bitmap, postNow)) {
                                                        activityHolder.currentImagePath =
                                                                property.getValue();
                                                        activityHolder.image = bitmap;
                                                    }
                                                } catch (FileNotFoundException e) {
                                                    Log.error(TAG, "error updating image view", e);
                                                } catch (IOException e) {
                                                    Log.error(TAG, "error updating image view", e);
                                                } catch (Exception e) {
                                                    Log.error(TAG, "Error during transferComplete",
                                                            e);
                                                }
                                            }
                                        });
                            } catch (IllegalArgumentException e) {
                                Log.error(TAG, "Error getting file: description:" + description
                                        + "; getDevice:"
                                        + WhisperLinkUtil.printDeviceCallback(dataSource), e);
                            } catch (Exception e) {
                                Log.error(TAG, "Error during getFile", e);
                            }
                        }
                    } catch (Exception e) {
                        Log.error(TAG, "Error during updateNotificationExtendedProperty", e);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when a row exists. It reuses the stored intent rather than building a new
     * one.
     */
    synchronized private boolean updateNotificationImageView(Context context, String sid,
            int notificationId, KeyHolder keyHolder, Property property, Bitmap bitmap, boolean postNow) {
        Log.debug(TAG, "updateNotificationImageView");
        boolean isInstallNotification = installNotificationKeys.contains(keyHolder);
        boolean updated = false;
        RemoteViews contentView = keyToViewsMap.get(keyHolder);
        if (contentView != null) {
            String customLayoutPkg = serviceConfig.getLayoutPackageName(sid);
            BaseNotification notification = 
                    NotificationFactory.getInstance(serviceConfig, sid, isInstallNotification);
            RemoteViews newContentView =
                    notification.updateNotificationViewImage(context, serviceConfig, sid,
                            customLayoutPkg, contentView, keyHolder.uuid,
                                    property, bitmap);
            PendingIntent pendingIntent = keyToIntentMap.get(keyHolder);
            addPluginNotification(notificationId, newContentView, pendingIntent, isInstallNotification, postNow);
            updated = true;
        }
        return updated;
    }

    /**
     * In stacked mode the notification itself gets no content intent, so the intent is bound onto
     * the row through the notification type.
     */
    private void bindNotificationContentIntent(Context context, KeyHolder keyHolder,
            RemoteViews contentView, PendingIntent pendingIntent, boolean isInstallNotification) {
        Log.debug(TAG, "bindNotificationContentIntent, isInstallNotification:" + isInstallNotification);
        String sid = keyHolder.actKey.serviceId;
        BaseNotification notification = 
                NotificationFactory.getInstance(serviceConfig, sid, isInstallNotification);
        notification.bindContentIntent(context, serviceConfig, sid, contentView, pendingIntent);
    }

    @SuppressLint("NewApi")
    synchronized private void addPluginNotification(int notificationId, RemoteViews contentView,
            PendingIntent contentIntent, boolean isInstallNotification, boolean postNow) {
        // Shared path for every row change: it records the row and intent, then builds or posts
        // the notification. A null row or an id with no key is only logged.
        if (contentView == null) {
            Log.error(TAG, "addPluginNotification with null contentView: " + notificationId);
        } else {
            KeyHolder key = notificationIdToKeyMap.get(notificationId);
            if (key == null) {
                Log.error(TAG, "addPluginNotification with null key with notificationId: "
                        + notificationId);
            } else {
                // Read before the put below so the old row can be found and replaced in viewList.
                RemoteViews oldView = keyToViewsMap.get(key); // used to
                                                              // replace old
                                                              // view if
                                                              // it exists
                keyToViewsMap.put(key, contentView);
                keyToIntentMap.put(key, contentIntent);
                Log.debug(TAG, "**************************************************");
                Log.debug(TAG, "addPluginNotification for key, id: " + key + ";" + notificationId);
                Log.debug(TAG, "**************************************************");
                dump();
                if (SUPPORT_COLLAPSE_VIEW) {
                    Log.debug(TAG, "addPluginNotification - Support collapse view");
                    // A new expanded view is created on every call. populateExpandedView fills it
                    // only when two or more rows exist, and buildCollapsedNotification attaches
                    // it.
                    expandedView =
                            new RemoteViews(context.getPackageName(), Utils.getResourceId("layout",
                                    "notification_expanded"));
                    bindNotificationContentIntent(context, key, contentView, contentIntent, isInstallNotification);
                    // A new row is appended when there was no earlier row, or when that row has
                    // already left viewList, for example after startUXUpdate cleared the list.
                    if (oldView == null || !viewList.contains(oldView)) {
                        Log.debug(TAG, "addPluginNotification - add new view to expandedView");
                        viewList.add(contentView);
                    } else {
                        // replace existing view with new view
                        if (viewList.contains(oldView)) {
                            Log.debug(TAG,
                                    "addPluginNotification - replace old view with new view in expandedView");
                            int viewIndex = viewList.indexOf(oldView);
                            viewList.remove(oldView);
                            viewList.add(viewIndex, contentView);
                        }
                    }
                    // In stacked mode everything posts under id 101. The per-activity id was only
                    // needed to find the key.
                    notificationId = COLLAPSED_NOTIFICATION_ID;
                    // One row posts as a plain notification showing that row. Two or more post the
                    // collapsed notification, whose title formats the row count (three rows gives
                    // the count 3) and whose expanded view lists every row.
                    if (viewList.size() == 1) {
                        notificationToPost = buildNotification(contentView, null);
                    } else {
                        populateExpandedView();
                        buildCollapsedNotification();
                        notificationToPost = collapsedNotification;
                    }
                } else {
                    notificationToPost = buildNotification(contentView, contentIntent);
                }
                decorateNotification(notificationToPost);
                // In stacked mode with postNow false the notification is only kept in
                // notificationToPost, and the caller posts it later. Before Jelly Bean it always
                // posts at once under the activity's own id.
                if (!SUPPORT_COLLAPSE_VIEW || postNow) {
                    postNotification(notificationToPost, notificationId);
                }
                Log.debug(TAG, "================== addPluginNotification - posted notification:" + notificationId + ":" + notificationToPost + " ================== ");
            }
        }
    }

    private void postNotification() {
        // Posts the pending notification under id 101 and clears it, so a second call posts
        // nothing.
        if (notificationToPost != null) {
            postNotification(notificationToPost, COLLAPSED_NOTIFICATION_ID);
            notificationToPost = null;
        }
    }

    private void postNotification(Notification postNotification, int postNotificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted for all users through the reflective notifyAsUser.
        notifyAsUser(notificationManager, NOTIFICATION_TAG, postNotificationId, postNotification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the stacked id 101. Per-activity ids used before Jelly Bean are cancelled
        // in removeActivity.
        cancelAsUser(notificationManager, NOTIFICATION_TAG, COLLAPSED_NOTIFICATION_ID);
    }

    private Notification buildNotification(RemoteViews contentView, PendingIntent contentIntent) {
        // Ongoing and not auto-cancelled, so tapping the notification does not dismiss it. The
        // custom content view is what is shown.
        Notification.Builder builder =
                new Notification.Builder(context).setContent(contentView).setContentText("Subject")
                        .setSmallIcon(android.R.drawable.ic_media_play).setAutoCancel(false)
                        .setOngoing(true);
        if (contentIntent != null) {
            Log.debug(TAG, "adding content intent to remote view");
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    @SuppressLint("NewApi")
    synchronized private void buildCollapsedNotification() {
        if (SUPPORT_COLLAPSE_VIEW) {
            Resources res = context.getResources();
            // The title comes from a resource format string filled with the current row count.
            String title =
                    String.format(res.getString(R.string.collapsed_row_title_count), viewList.size());
            // Built once; later calls only update the text2 field of its existing content view.
            if (collapsedNotification == null) {
                RemoteViews contentView =
                        new RemoteViews(context.getPackageName(), Utils.getResourceId("layout",
                                "notification_collapsed"));
                contentView.setTextViewText(Utils.getResourceId("id", "text2"), title);
                collapsedNotification = buildNotification(contentView, null);
            } else {
                collapsedNotification.contentView.setTextViewText(
                        Utils.getResourceId("id", "text2"), title);
            }
            Log.debug(TAG, "buildCollapsedNotification, setting bigContentView:" + expandedView);
            // Re-attached on every call, because addPluginNotification replaces expandedView with
            // a new object each time.
            collapsedNotification.bigContentView = expandedView;
            decorateNotification(collapsedNotification);
        }
    }

    private void decorateNotification(Notification notification) {
        // OR keeps any flags the builder already set.
        notification.flags |= FLAG_WHISPER_PLAY;
    }

    synchronized public void removeActivities(Device device) {
        if (device != null) {
            Log.debug(TAG, "removeActivities:" + WhisperLinkUtil.printDeviceUuid(device));
            // copy the keys, as removeActivity modifies the map
            List<KeyHolder> keys = new ArrayList<KeyHolder>(keyToNotificationIdMap.keySet());
            for (KeyHolder key : keys) {
                // Matches on the uuid string, so every activity of the device is removed.
                if (key.uuid.equals(device.getUuid())) {
                    removeActivity(device, key.actKey);
                }
            }
        }
    }

    synchronized public void removeActivity(Device device, BasicActivityKey actKey) {
        KeyHolder key = new KeyHolder(device.getUuid(), actKey);
        Integer notificationId = keyToNotificationIdMap.get(key);
        Log.debug(TAG, "remove activity - key, notificiationId:" + key + ";" + notificationId);
        // An unknown key is only logged.
        if (notificationId != null) {
            boolean reinsertSingleItem = false;
            if (isUXVisible) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // In stacked mode the row is removed first, then the case depends on the rows
                // left. With 0 the notification is cancelled. With 1 it is cancelled and rebuilt
                // after cache cleanup, so the survivor reposts as a plain notification. With 2 or
                // more the collapsed notification is rebuilt with the new count and reposted.
                if (SUPPORT_COLLAPSE_VIEW) {
                    RemoteViews contentView = keyToViewsMap.get(key);
                    removeViewFromExpandedView(contentView);
                    if (viewList.isEmpty()) {
                        // last item so stop notification
                        cancelAsUser(notificationManager, NOTIFICATION_TAG, COLLAPSED_NOTIFICATION_ID);
                    } else if (viewList.size() == 1) {
                        // cancel collapsed, and re-add the remaining item
                        reinsertSingleItem = true;
                        cancelAsUser(notificationManager, NOTIFICATION_TAG, COLLAPSED_NOTIFICATION_ID);
                    } else {
                        // multiple
                        buildCollapsedNotification();
                        notifyAsUser(notificationManager, NOTIFICATION_TAG,
                                COLLAPSED_NOTIFICATION_ID, collapsedNotification);
                    }
                } else {
                    cancelAsUser(notificationManager, NOTIFICATION_TAG, notificationId);
                }
            }
            // Cache cleanup runs even with the UX hidden, so counts and broadcasts stay correct.
            removeActivityFromCache(key, notificationId);
            // Refreshed only after cleanup, so the removed key is not added back during the
            // rebuild.
            if (reinsertSingleItem) {
                refreshUX();
            }
        }
        Log.debug(TAG,
                "======================= removeActivity: TOTAL Activities:"
                        + keyToNotificationIdMap.size() + "=========================");
    }

    private void notifyAsUser(NotificationManager notificationMgr, String tag, int id,
            Notification notification) {
        try {
            UserHandle allUserHandle = Utils.getAllUserHandle();
            // notifyAsUser is looked up by reflection with a String, int, Notification and
            // UserHandle signature. A missing handle skips posting, and every reflection failure
            // is logged and swallowed, so the notification is simply not shown.
            Method method =
                    notificationMgr.getClass().getMethod("notifyAsUser", String.class, int.class,
                            Notification.class, UserHandle.class);
            if (allUserHandle == null) {
                // don't attempt to notify as can't construct allUserHandle
                Log.error(TAG, "Cannot obtain all user handle. Cannot cancel notification: " + id);
            } else {
                method.invoke(notificationMgr, tag, id, notification, allUserHandle);
            }
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "error invoking notifyAsUser", e);
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "error invoking notifyAsUserr", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "error invoking notifyAsUser", e);
        } catch (InvocationTargetException e) {
            Log.error(TAG, "error invoking notifyAsUser", e);
        }
    }

    private void cancelAsUser(NotificationManager notificationMgr, String tag, int id) {
        try {
            UserHandle allUserHandle = Utils.getAllUserHandle();
            // Looks up cancelAsUser the same way. Failures are logged and the notification stays
            // posted.
            Method method =
                    notificationMgr.getClass().getMethod("cancelAsUser", String.class, int.class,
                            UserHandle.class);
            if (allUserHandle == null) {
                // don't attempt to cancel as can't construct allUserHandle
                Log.error(TAG, "Cannot obtain all user handle. Cannot cancel notification: " + id);
            } else {
                method.invoke(notificationMgr, tag, id, allUserHandle);
            }
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "error invoking cancelAsUser", e);
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "error invoking cancelAsUser", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "error invoking cancelAsUser", e);
        } catch (InvocationTargetException e) {
            Log.error(TAG, "error invoking cancelAsUser", e);
        }
    }

    synchronized private void removeViewFromExpandedView(RemoteViews contentView) {
        Log.debug(TAG, "removeViewFromExpandedView - " + contentView);
        // Removing a row that is not in the list, or null, changes nothing. The expanded view is
        // then refilled from what remains.
        viewList.remove(contentView);
        populateExpandedView();
    }

    synchronized private void populateExpandedView() {
        // Does nothing until addPluginNotification has created an expanded view. It empties the
        // container and adds the rows back in list order.
        if (expandedView != null) {
            expandedView.removeAllViews(Utils.getResourceId("id", "view_container"));
            Log.debug(TAG, "populateExpandedView - remove all views");
            for (RemoteViews v : viewList) {
                expandedView.addView(Utils.getResourceId("id", "view_container"), v);
                Log.debug(TAG, "populateExpandedView - added view:" + v);
            }
        }
    }

    /**
     * Drops the key from both id maps and from the activity, row, intent and visible collections,
     * then rebroadcasts so the count goes down.
     */
    synchronized private void removeActivityFromCache(KeyHolder key, int notificationId) {
        keyToNotificationIdMap.remove(key);
        keyToActivityMap.remove(key);
        RemoteViews view = keyToViewsMap.remove(key);
        if (view != null) {
            viewList.remove(view);
        }
        keyToIntentMap.remove(key);
        notificationIdToKeyMap.remove(notificationId);
        visibleNotificationKeys.remove(key);
        updateActivityViewIntent();
    }

    public void setNotificationState(String sid, boolean enabled) {
        // Persists first. A shown UX gets a full rebuild; a hidden one only recounts visible keys
        // for the broadcasts.
        storeNotificationState(sid, enabled);
        if (isUXVisible) {
            refreshUX();
        } else {
            updateVisibleCount();
        }
    }

    synchronized private void refreshUX() {
        // Cleared because addNotification adds back each key that is still visible during the
        // rebuild, so keys that became hidden drop out.
        visibleNotificationKeys.clear();
        startUXUpdate();
    }

    synchronized private void storeNotificationState(String sid, boolean enabled) {
        Log.debug(TAG, "storeNotificationState: " + sid + ": " + enabled);
        if (enabled) {
            disabledNotificationSids.remove(sid);
        } else {
            disabledNotificationSids.add(sid);
        }
        savePreferences();
    }

    private void savePreferences() {
        // clear() removes every other key in this preferences file before the set is written;
        // commit writes synchronously.
        sharedPrefs.edit().clear()
                .putStringSet(PREFS_KEY_DISABLE_NOTIFICATION_SIDS, disabledNotificationSids)
                .commit();
    }

    synchronized private boolean isNotificationEnabled(String sid) {
        return !disabledNotificationSids.contains(sid);
    }

    /**
     * Recounts visibility without building any rows and broadcasts whether any key remains
     * visible.
     */
    synchronized private void updateVisibleCount() {
        Log.debug(TAG, "updateVisibleCount");
        visibleNotificationKeys.clear();
        Iterator<KeyHolder> iter = keyToActivityMap.keySet().iterator();
        while (iter.hasNext()) {
            KeyHolder key = iter.next();
            if (isVisibleNotification(key)) {
                visibleNotificationKeys.add(key);
            }
        }
        broadcastActivityViewIntent(!visibleNotificationKeys.isEmpty());
    }

    private void startUXUpdate() { // runs on a worker thread
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                Log.debug(TAG, "startUXUpdate");
                // short delay before the notifications are re-added
                ThreadUtils.sleepQuitely(POST_NOTIFICATION_DELAY_TIME);
                synchronized (ActivityView.this) {
                    // The rebuild takes the instance lock only after the sleep, so the delay does
                    // not block other calls.
                    // The rows start empty, so only the activities still visible are shown again.
                    viewList.clear();
                    Iterator<KeyHolder> iter = keyToActivityMap.keySet().iterator();
                    int count = 0;
                    int visibleCount = 0;
                    List<Device> verifyDevices = new ArrayList<Device>();
                    while (iter.hasNext()) {
                        count++;
                        Log.debug(TAG, "startUXUpdate - adding " + count);
                        KeyHolder key = iter.next();
                        // Devices whose uuid still resolves are collected for a connectivity check
                        // after the rebuild.
                        Device d = WhisperLinkUtil.getDevice(key.uuid);
                        if (d != null) {
                            verifyDevices.add(d);
                        }
                        // postNow is false, so only the last notification built is kept, and the
                        // single post after the loop shows the final stacked state.
                        if (addNotification(key, false)) {
                            visibleCount++;
                        }
                    }
                    if (visibleCount == 0) {
                        // With nothing visible, the stacked id is cancelled.
                        cancelNotification();
                    } else {
                        postNotification();
                    }
                    broadcastActivityViewIntent(visibleCount > 0);
                    Log.debug(TAG, "startUXUpdate - DONE adding, total: " + count);
                    if (!verifyDevices.isEmpty()) {
                        // Checks device connectivity in an AsyncTask, off this worker and without
                        // the lock.
                        new VerifyConnectionTask().execute(verifyDevices);
                    }
                }
            }
        });
    }

    synchronized private void cleanUpUX() {
        Log.debug(TAG, "cleanUpUX");
        // Cancels the stacked notification and empties its row state. collapsedNotification is
        // nulled so the next stacked build creates a new one.
        cancelNotification();
        // cleanup collapsed state
        if (viewList != null) {
            viewList.clear();
        }
        if (expandedView != null) {
            expandedView.removeAllViews(Utils.getResourceId("id", "view_container"));
        }
        if (collapsedNotification != null) {
            collapsedNotification = null;
        }
    }

    /**
     * Only logs; all setup happens in the constructor.
     */
    public void setUp() {
        Log.debug(TAG, "setUp");
    }

    synchronized public void tearDown() {
        Log.debug(TAG, "tearDown");
        // Steps in order: save preferences, close the connection, send an inactive status if the
        // last broadcast was active, cancel and clear the UX, delete cached files, then empty
        // every map and reset ids to 1.
        savePreferences();
        DefaultActionReceiver.closeConnection();
        broadcastStatusIntent(false);
        cleanUpUX();
        clearImageCache();
        keyToNotificationIdMap.clear();
        keyToActivityMap.clear();
        keyToViewsMap.clear();
        keyToIntentMap.clear();
        notificationIdToKeyMap.clear();
        installNotificationKeys.clear();
        visibleNotificationKeys.clear();
        nextId.set(INITIAL_NOTIFICATION_ID);
        // Leaves the lock screen on with the UX shown. If the UX was hidden this schedules a
        // rebuild, which finds no activities, cancels and broadcasts a count of 0.
        setLockScreen(true);
    }

    private void clearImageCache() {
        Log.debug(TAG, "clearImageCache");
        // Deletes every file in the app cache dir, not only images, and ignores delete results.
        // Non-empty subdirectories are not removed.
        File dir = context.getCacheDir();
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    synchronized private void updateActivityViewIntent() {
        // Takes its active flag from the visible set; broadcastActivityViewIntent below takes it
        // from the caller.
        if (isLockScreen) {
            broadcastLockScreenIntent();
        } else {
            broadcastStatusIntent(!visibleNotificationKeys.isEmpty());
        }
    }

    synchronized private void broadcastActivityViewIntent(boolean hasWPAct) {
        if (isLockScreen) {
            broadcastLockScreenIntent();
        } else {
            broadcastStatusIntent(hasWPAct);
        }
    }

    synchronized private void broadcastLockScreenIntent() {
        if (isLockScreen) {
            // Always sends, unlike the status broadcast, and updates lastShowStatusValue so a
            // later status broadcast only fires on a real change. For example, a count of 2 sends
            // active true, count 2 and no app intent.
            int count = visibleNotificationKeys.size();
            PendingIntent pendingIntent = null;
            Log.debug(TAG, "broadcastLockScreenIntent, count:" + count);
            if (count == 1) {
                // With exactly one visible activity the broadcast carries that activity's pending
                // intent; with none or several, no intent is attached.
                KeyHolder[] keys = visibleNotificationKeys.toArray(new KeyHolder[0]);
                pendingIntent = getLockScreenPendingIntent(keys);
            }
            lastShowStatusValue = count > 0;
            Intent intent = new Intent(ActivityViewConstants.SHOW_STATUS_INTENT);
            intent.putExtra(ActivityViewConstants.PARAM_ACTIVE, lastShowStatusValue);
            intent.putExtra(ActivityViewConstants.PARAM_COUNT, count);
            if (pendingIntent != null) {
                intent.putExtra(ActivityViewConstants.PARAM_APP_INTENT, pendingIntent);
            }
            sendBroadcastAsUser(context, intent);
        }
    }

    private PendingIntent getLockScreenPendingIntent(KeyHolder[] keys) {
        PendingIntent pendingIntent = null;
        // Uses the stored intent when there is one. Otherwise it builds one from cached properties
        // if the device still resolves; the built intent is not stored.
        if (keys != null && keys.length > 0) {
            pendingIntent = keyToIntentMap.get(keys[0]);
            if (pendingIntent == null) {
                ActivityHolder activityHolder = keyToActivityMap.get(keys[0]);
                if (activityHolder != null && activityHolder.uuid != null) {
                    Device device = WhisperLinkUtil.getDevice(activityHolder.uuid);
                    if (device != null) {
                        pendingIntent =
                                createNotificationIntent(keyToNotificationIdMap.get(keys[0]),
                                        keys[0], activityHolder.properties, device,
                                        installNotificationKeys.contains(keys[0]));
                    }
                }
            }
        }
        return pendingIntent;
    }

    synchronized private void broadcastStatusIntent(boolean hasActivity) {
        Log.debug(TAG, "broadcastIntent to status bar:" + hasActivity
                + "; lastShowStatusValue:" + lastShowStatusValue);
        // Sent only when the flag changes: with last true and hasActivity true nothing is sent,
        // and true then false sends inactive once.
        if (lastShowStatusValue != hasActivity) {
            Intent intent = new Intent(ActivityViewConstants.SHOW_STATUS_INTENT);
            intent.putExtra(ActivityViewConstants.PARAM_ACTIVE, hasActivity);
            sendBroadcastAsUser(context, intent);
            lastShowStatusValue = hasActivity;
        }
    }

    private void sendBroadcastAsUser(Context context, Intent intent) {
        // Broadcast to all users through the all-user handle.
        context.sendBroadcastAsUser(intent, Utils.getAllUserHandle());
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * A null list counts as empty. The first call copies the list; later calls merge by key,
     * changing matching Property objects in place and appending new keys. Properties are never
     * removed. For example, cached {title:A} plus {title:B, artist:C} becomes {title:B, artist:C}.
     */
    synchronized private void cacheProperty(KeyHolder key, List<Property> properties, String uuid) {
        Log.debug(TAG, "cacheProperty");
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        ActivityHolder activityHolder = keyToActivityMap.get(key);
        if (activityHolder.properties == null) {
            Log.debug(TAG, "cacheProperty - no cache");
            activityHolder.properties = new ArrayList<Property>(properties);
        } else {
            Log.debug(TAG, "cacheProperty - existing cache");
            for (Property changedProperty : properties) {
                Property orgProperty =
                        Utils.getWPActProperty(activityHolder.properties, changedProperty.getKey());
                if (orgProperty == null) {
                    activityHolder.properties.add(changedProperty);
                } else {
                    orgProperty.setValue(changedProperty.getValue());
                }
            }
        }
        // The uuid is overwritten on every merge; the visibility checks resolve the device from
        // it.
        activityHolder.uuid = uuid;
    }

    /**
     * Merges by key the same way as cacheProperty. The data source is only replaced when a new one
     * is given, so a later null call keeps the earlier one for transfers.
     */
    synchronized private void cacheExtendedProperty(KeyHolder key, Property extendedProperty,
            DeviceCallback dataSource) {
        Log.debug(TAG, "cacheExtendedProperty");
        ActivityHolder activityHolder = keyToActivityMap.get(key);
        if (activityHolder.extendedProperties == null) {
            Log.debug(TAG, "cacheExtendedProperty - no cache");
            activityHolder.extendedProperties = new ArrayList<Property>();
            activityHolder.extendedProperties.add(extendedProperty);
        } else {
            Log.debug(TAG, "cacheExtendedProperty - existing cache");
            Property orgProperty =
                    Utils.getWPActProperty(activityHolder.extendedProperties,
                            extendedProperty.getKey());
            if (orgProperty == null) {
                activityHolder.extendedProperties.add(extendedProperty);
            } else {
                orgProperty.setValue(extendedProperty.getValue());
            }
        }
        if (dataSource != null) {
            activityHolder.deviceCB = dataSource;
        }
    }

    /**
     * Identifies an activity by device uuid and activity key. Equality needs both parts equal, and
     * the hash is taken from the uuid joined with the key's toString.
     */
    private static class KeyHolder {
        String uuid;
        BasicActivityKey actKey;

        KeyHolder(String uuid, BasicActivityKey actKey) {
            this.uuid = uuid;
            this.actKey = actKey;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof KeyHolder) {
                KeyHolder other = (KeyHolder) o;
                if (uuid.equals(other.uuid) && actKey.equals(other.actKey)) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return (uuid + actKey.toString()).hashCode();
        }

        @Override
        public String toString() {
            return "KeyHolder [ [" + uuid + "] [" + actKey.toString() + "] ]";
        }
    }

    /**
     * Verifies connectivity for the first list passed; startUXUpdate passes exactly one.
     */
    private static class VerifyConnectionTask extends AsyncTask<List<Device>, Void, Void> {
        protected Void doInBackground(List<Device>... devices) {
            WhisperLinkUtil.verifyConnectivity(devices[0]);
            return null;
        }
    }

    /**
     * Per-activity cache. currentImagePath and image are set only after an image has been drawn
     * into an existing row. packageName and asin are only filled through the WPActivity add path.
     */
    private static class ActivityHolder {
        List<Property> properties;
        List<Property> extendedProperties;
        String uuid;
        DeviceCallback deviceCB;
        String currentImagePath;
        Bitmap image;
        String packageName;
        String asin;

        @Override
        public String toString() {
            return "ActivityHolder [ [" + uuid + "] [" + properties + "] ["
                    + extendedProperties + "] ["
                    + WhisperLinkUtil.printDeviceCallback(deviceCB) + "] ]";
        }
    }

}
