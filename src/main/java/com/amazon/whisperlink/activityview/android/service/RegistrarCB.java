/*
 * Thrift registrar callback served by NotificationService's callback server. Of the registrar
 * notifications, only serviceRemoved acts: when a device's device-manager service is removed, that
 * device's activities are removed from the view. Discovery, search and service-added events are
 * ignored.
 */
package com.amazon.whisperlink.activityview.android.service;

import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

final class RegistrarCB extends DefaultCallback implements RegistrarCb.Iface {
    private static final String TAG = "RegistrarCB";

    private ActivityView actView;

    public RegistrarCB(ActivityView actView) {
        this.actView = actView;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void discoveryComplete(String discoveryId) throws TException {
        // Do nothing
    }

    @Override
    public void searchComplete(String discoveryId) throws TException {
        // Do nothing
    }

    @Override
    public void serviceAdded(Device device, Description description, String explorerId) throws TException {
        // Do nothing
    }

    @Override
    public void serviceRemoved(Device device, Description description, String explorerId) throws TException {
        Log.debug(TAG, "Service Removed: " + (description == null ? null : description.sid) + ";"
                + WhisperLinkUtil.printDeviceUuid(device));
        // Other services are ignored, so removing an ordinary service leaves the device's
        // activities in place.
        if (isDeviceManagerService(device, description)) {
            actView.removeActivities(device);
        }
    }

    /**
     * Returns false for a null device or description; otherwise it compares the description's sid
     * with the device manager description's sid.
     */
    private boolean isDeviceManagerService(Device device, Description description) {
        return device != null && description != null
                && WhisperLinkUtil.getDeviceManagerServiceDescription().getSid().equals(description.getSid());
    }

    @Override
    public TProcessor createProcessor() {
        // Wraps this object as the Iface that handles incoming registrar calls.
        return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
    }

}
