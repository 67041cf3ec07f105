// Stand-in for the platform's activity subscription: one subscribed callback.
package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

public class ActivitySubscription {
    private final DeviceCallback callback;

    ActivitySubscription(DeviceCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        WhisperLinkPlatform.unsubscribe(callback);
    }

    @Override
    public String toString() {
        return "ActivitySubscription [" + callback + "]";
    }
}
