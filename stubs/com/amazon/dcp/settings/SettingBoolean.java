// Stand-in for a device boolean setting, read from the remote settings cache.
package com.amazon.dcp.settings;

import com.amazon.whisperlink.rsm.RemoteSettings;

/** The namespace does not change where this stand-in reads a setting. */
public class SettingBoolean {
    private final String key;

    private final boolean defaultValue;

    public SettingBoolean(SettingsNamespace namespace, String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getValue() {
        String value = RemoteSettings.cachedValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
