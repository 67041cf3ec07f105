// Stand-in for the device settings namespaces.
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    AppLocal
}
