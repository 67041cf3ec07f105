/*
 * Reads an app-local boolean setting for whether notifications go via TComm, through the settings
 * cache that the RemoteSettings base class manages. The getter sets up the cache before each read
 * and returns false on any exception, which matches the setting's declared default.
 */
package com.amazon.whisperlink.activityview.android.rsm;

import android.content.Context;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whisperlink.rsm.RemoteSettings;
import com.amazon.whisperlink.util.Log;

public class ActivityViewSettings extends RemoteSettings {
    private static final String TAG = "ActivityViewSettings";
    /**
     * The constructor argument false is the value used when the setting has not been set in the
     * AppLocal namespace.
     */
    private final SettingBoolean isNotificationViaTCommEnabled = new SettingBoolean(
            SettingsNamespace.AppLocal, "wlink.device.notification.via.tcomm.enabled",
            false);

    public ActivityViewSettings(Context context) {
        super(context, TAG);
    }

    public boolean isNotificationViaTCommEnabled() {
        try {
            initSettingsCache();
            Log.debug(TAG, "Settings Cache initialized. " + "isNotificationViaTCommEnabled: "
                    + isNotificationViaTCommEnabled.getValue());

            return isNotificationViaTCommEnabled.getValue();
        } catch (Exception e) {
            Log.error(TAG, "Exception obtaining value from settings cache" + e.getMessage());
            return false;
        }
    }

}
