/*
 * Keeps a table of plugin settings keyed by service id, built from the metadata of each installed
 * service that answers the notification-selection intent, and answers lookups from it. The table
 * is built while constructing and is rebuilt on a worker whenever a package is added, replaced or
 * removed; after each rebuild the activity view, if present, refreshes its install activities.
 * Instances come from createServiceConfig, which also registers the package receiver that tearDown
 * unregisters. Getters fall back when a sid has no entry: null for strings, 0 for ints and false
 * for flags.
 */
package com.amazon.whisperlink.activityview.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceConfig {

    private static final String TAG = "ServiceConfig";

    private static final String SCHEMA_PACKAGE = "package";

    private final NotificationService service;

    /**
     * Volatile so that a map swapped in by a worker-thread reload is seen by getters on other
     * threads; a map is not modified after it is assigned here.
     */
    private volatile Map<String, Bundle> sidToConfigMap;

    private final PackageBroadcastReceiver packageBroadcastReceiver;

    public static final ServiceConfig createServiceConfig(NotificationService service) {
        ServiceConfig newConfig = new ServiceConfig(service);
        newConfig.setUp();
        return newConfig;
    }

    private ServiceConfig(NotificationService service) {
        Log.debug(TAG, "ServiceConfig constructor");
        this.service = service;
        // The map is filled before the receiver exists, so getters already answer when the
        // constructor returns.
        fillPluginList();

        packageBroadcastReceiver = new PackageBroadcastReceiver();
    }

    private void setUp() {
        IntentFilter packageChangedFilter = new IntentFilter();
        packageChangedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageChangedFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageChangedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageChangedFilter.addDataScheme(SCHEMA_PACKAGE);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        service.registerReceiver(packageBroadcastReceiver, packageChangedFilter);
    }

    public void tearDown() {
        Log.debug(TAG, "tearDown");
        service.unregisterReceiver(packageBroadcastReceiver);
    }

    private final class PackageBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "PackageBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(TAG, "onReceive: " + intent);
            // The reload queries the package manager, so it is handed to a worker instead of
            // running inside onReceive.
            ThreadUtils.runInWorker(new Runnable() {
                public void run() {
                    fillPluginList();
                    if (service.getActivityView() != null) {
                        service.getActivityView().updateInstallActivities();
                    }
                }
            });
        }
    }

    public String getChoice(String sid) {
        // Returns the first filter category recorded by fillPluginList, or null when the sid is
        // unknown or its filter had no category.
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid).getString(
                ActivityViewConstants.ACT_VIEW_NOTIFICATION_SELECTION);
    }

    public String getActionPackageName(String sid) {
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid)
                .getString(ActivityViewConstants.ACT_VIEW_KEY_ACTION_PKG);
    }

    public String getCompanionPackageName(String sid) {
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid)
                .getString(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_PKG);
    }

    public String getCompanionActivityName(String sid) {
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid)
                .getString(ActivityViewConstants.ACT_VIEW_KEY_COMPANION_ACT);
    }

    public String getLayoutPackageName(String sid) {
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid)
                .getString(ActivityViewConstants.ACT_VIEW_KEY_LAYOUT_PKG);
    }

    public int getLayoutId(String sid) {
        // The two fallbacks differ: an unknown sid gives 0, while a known sid whose metadata lacks
        // the layout key gives DEFAULT_LAYOUT (-1).
        return sidToConfigMap.get(sid) == null ? 0 : sidToConfigMap.get(sid)
                .getInt(ActivityViewConstants.ACT_VIEW_KEY_LAYOUT_ID, DEFAULT_LAYOUT);
    }

    public String getResourceString(String sid, String id) {
        return sidToConfigMap.get(sid) == null ? null : sidToConfigMap.get(sid).getString(id);
    }

    public int getResourceId(String sid, String id) {
        // Bundle.getInt yields 0 for a missing key, so 0 stands for both an unknown sid and an
        // undeclared resource; callers treat only positive values as view ids.
        return sidToConfigMap.get(sid) == null ? 0 : sidToConfigMap.get(sid).getInt(id);
    }

    public boolean isShowLocalActivity(String sid) {
        return sidToConfigMap.get(sid) == null ? DEFAULT_SHOW_LOCAL_ACTIVITY : sidToConfigMap.get(
                sid).getBoolean(ActivityViewConstants.ACT_VIEW_KEY_SHOW_LOCAL,
                        DEFAULT_SHOW_LOCAL_ACTIVITY);
    }

    public boolean isShowPrevNextButtons(String sid) {
        return sidToConfigMap.get(sid) == null ? DEFAULT_SHOW_PREV_NEXT_BUTTONS : sidToConfigMap
                .get(sid).getBoolean(ActivityViewConstants.ACT_VIEW_KEY_SHOW_PREV_NEXT_BUTTONS,
                        DEFAULT_SHOW_PREV_NEXT_BUTTONS);
    }

    public static final int DEFAULT_LAYOUT = -1;

    private static final boolean DEFAULT_SHOW_PREV_NEXT_BUTTONS = false;

    private static final boolean DEFAULT_SHOW_LOCAL_ACTIVITY = false;

    private synchronized void fillPluginList() {
        // A new map is filled and then replaces the old one, so that removed plugins drop out
        // and the getters never see a half-filled map. Reloads run one at a time, so the last
        // one to finish has read the newest package list.
        Map<String, Bundle> newConfigMap = new HashMap<String, Bundle>();

        PackageManager packageManager = service.getPackageManager();
        Intent intent = new Intent(ActivityViewConstants.ACT_VIEW_NOTIFICATION_SELECTION);
        // Asks the platform to log how this query resolves the intent.
        intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // GET_RESOLVED_FILTER fills servInfo.filter and GET_META_DATA fills metaData; without them
        // every entry would lose its category or be skipped by the null check.
        List<ResolveInfo> services = packageManager.queryIntentServices(intent,
                PackageManager.GET_RESOLVED_FILTER | PackageManager.GET_META_DATA);
        Log.debug(TAG, "fillPluginList: " + services);

        for (ResolveInfo servInfo : services) {
            ServiceInfo sinfo = servInfo.serviceInfo;
            IntentFilter filter = servInfo.filter;
            Log.debug(TAG, "fillPluginList: " + "; sinfo: " + sinfo + ";filter: " + filter);
            if (sinfo == null || sinfo.metaData == null) {
                continue;
            }
            String sid = sinfo.metaData.getString(ActivityViewConstants.ACT_VIEW_KEY_SID);

            // Copies the metadata so that the category added below goes into this service's own
            // bundle.
            Bundle data = new Bundle(sinfo.metaData);
            Log.debug(TAG, "sid:" + sid + "; data:" + data.toString());

            if (filter != null && filter.countCategories() > 0) {
                // Only the first category counts; for example, a filter with categories A and B
                // stores A as the selection.
                data.putString(ActivityViewConstants.ACT_VIEW_NOTIFICATION_SELECTION,
                        filter.getCategory(0));
            }
            // Services sharing one sid overwrite each other, so the last one returned by the query
            // wins; a service without a sid is stored under the null key.
            newConfigMap.put(sid, data);
        }
        sidToConfigMap = newConfigMap;
    }
}
