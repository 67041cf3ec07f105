package com.amazon.whisperlink.activityview.android;

import amazon.content.pm.AmazonPackageManager;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The host's Application: hands out the device OS's package manager, as the device does.
 */
public class TestApplication extends Application {
    private PackageManager packageManager;

    @Override
    public synchronized PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = new AmazonPackageManager();
        }
        return packageManager;
    }
}
