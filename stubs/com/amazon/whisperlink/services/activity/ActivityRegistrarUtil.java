// Stand-in for the platform's activity registrar client.
package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.util.List;

public class ActivityRegistrarUtil {
    private static final ActivityRegistrarUtil INSTANCE = new ActivityRegistrarUtil();

    public static ActivityRegistrarUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The devices searched for activities: every known device but this one.
     */
    public List<Device> searchActivities(DeviceCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("no callback");
        }
        return WhisperLinkPlatform.remoteDevices();
    }

    /**
     * Subscribes a served callback to activity changes; an unserved one is an
     * IllegalArgumentException. The delivery option is not varied by this stand-in.
     */
    public ActivitySubscription subscribeToChanges(DeviceCallback callback, boolean includeLocal) {
        WhisperLinkPlatform.subscribe(callback);
        return new ActivitySubscription(callback);
    }
}
