/*
 * Receives activity-provider callbacks from devices over Thrift and mirrors them into the
 * notification service's activity view as adds, removals, property updates and extended-property
 * updates. Each handler that changes the view first applies one filter: an activity passes if the
 * service config shows local activities for its service id, or if its origin is not the local
 * device. Every handler except activityDevicesModified catches all exceptions and only logs them.
 * Server start and stop events are forwarded to the same NotificationService, which also supplies
 * the config and the activity view at each call.
 */
package com.amazon.whisperlink.activityview.android.service;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.Log.LogHandler.PerfIndicator;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Serves both as the Thrift processor target and as the DefaultCallback whose server lifecycle
 * hooks report to NotificationService.
 */
public class ActivityProviderCB extends DefaultCallback implements ActivityProviderCallback.Iface {
    private static final String TAG = "ActivityProviderCB";
    /**
     * The config and the activity view are looked up through this field on each call, so a handler
     * sees the config current at that moment.
     */
    private NotificationService notificationService;

    protected ActivityProviderCB(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    // Dispatcher methods

    public TProcessor createProcessor() {
        // The generated processor decodes each incoming call and dispatches it to the matching
        // Iface method on this instance.
        return new ActivityProviderCallback.Processor<ActivityProviderCallback.Iface>(this);
    }

    public Object getProcessorImpl() {
        return this;
    }

    public void onServerStart() {
        try {
            // A failure in the service's start handling is logged and swallowed rather than
            // propagated to the caller of this hook.
            this.notificationService.onActivityProviderCBStarted();
        } catch (Exception e) {
            Log.error(TAG, "error handling onServerStart", e);
        }
    }

    public void onServerStop() {
        try {
            this.notificationService.onActivityProviderCBStop();
        } catch (Exception e) {
            Log.error(TAG, "error handling onServerStop", e);
        }
    }

    // Filters local device activities from the notification list unless the service config shows them
    private boolean isShowActivity(String sid, Device device) {
        // Example: if the local UUID is A and the config hides local activities for the sid, an
        // activity from A is dropped while one from device B passes. If the config shows them,
        // both pass.
        return isShowLocalActivity(sid) || !isLocalActivity(device);
    }

    private boolean isShowLocalActivity(String sid) {
        // Need to consult current service configuration
        return notificationService.getServiceConfig().isShowLocalActivity(sid);
    }

    private boolean isLocalActivity(Device device) {
        // The local UUID is the receiver of equals, so a device with a null uuid counts as remote.
        // A null device throws here, and the calling handler's catch logs it.
        return WhisperLinkUtil.getLocalDeviceUUID().equals(device.getUuid());
    }

    private void addWPActivity(Device device, WPActivity wpActivity) {
            notificationService.getActivityView().addActivity(device, wpActivity);
    }

    private void removeWPActivity(Device device, BasicActivityKey actKey) {
            notificationService.getActivityView().removeActivity(device, actKey);
    }

    public void activitiesFound(Device origin, List<WPActivity> activities) throws TException {
            try {
                // A null list throws at size() and nothing is added. Because the try surrounds the
                // whole loop, a failure on one activity also skips every activity after it.
                Log.info(TAG, "Activities found : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": activities :" + activities.size());
                // The START and END markers bracket the whole batch. If an exception is thrown,
                // END is never logged.
                Log.perf(TAG, "ActView_StartUpAdd", "Perf Logging", Log.LogHandler.PerfIndicator.START);
                for (WPActivity activity : activities) {
                    if (isShowActivity(activity.getKey().getServiceId(), origin)) {
                        addWPActivity(origin, activity);
                    }
                }
                Log.perf(TAG, "ActView_StartUpAdd", "Perf Logging", Log.LogHandler.PerfIndicator.END);
            } catch (Exception e) {
                Log.error(TAG, "error handling activitiesFound", e);
            }
    }

    public void propertyChanged(Device origin, BasicActivityKey activityKey, Property property)
            throws TException {
        try {
            Log.debug(TAG, "propertyChanged : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": property :" + property + ": actKey :"
                    + (activityKey == null ? "null" : activityKey));
            
            if(activityKey==null)
            {
                Log.error(TAG, "ignoring propertyChanged as activity key is null");
            } else {
                    // The single property is wrapped in a one-element list so it follows the same
                    // update and perf-logging path as propertiesChanged, which checks the key and
                    // the filter again.
                    if (isShowActivity(activityKey.getServiceId(), origin)) {
                        // redirect single callback to the collection with a single property
                        List<Property> propertyList = new ArrayList<Property>();
                        propertyList.add(property);
                        // propertiesChanged catches its own exceptions, so none reach this
                        // method's catch from here.
                        propertiesChanged(origin, activityKey, propertyList);
                    }
            }
        } catch (Exception e) {
            Log.error(TAG, "error handling propertyChanged", e);
        }
    }

    public void propertiesChanged(Device origin, BasicActivityKey activityKey, List<Property> properties) throws TException {
        try {
            // A null properties list throws at size() before the key check, so the view is left
            // unchanged.
            Log.debug(TAG, "propertiesChanged : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": #properties :" + properties.size() + ": actKey :"
                    + (activityKey == null ? "null" : activityKey));
            
            if(activityKey==null)
            {
                Log.error(TAG, "ignoring propertiesChanged as activity key is null");
            } else {
                if (isShowActivity(activityKey.getServiceId(), origin)) {
                    Log.perf(TAG, "ActView_UpdateProperties", "Perf Logging", PerfIndicator.START);
                    notificationService.getActivityView().updateActivity(origin, activityKey, properties);
                    Log.perf(TAG, "ActView_UpdateProperties", "Perf Logging", PerfIndicator.END);
                    // Only an END marker is logged here for the end-to-end measure.
                    Log.perf(TAG, "Activity_PropertiesUpdated_E2E", "Perf Logging", PerfIndicator.END);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "error handling propertiesChanged", e);
        }
    }

    public void extendedPropertyChanged(Device origin, BasicActivityKey activityKey, Property property, DeviceCallback dataSource) {
        try {
            Log.debug(TAG, "extendedPropertyChanged : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": #property :" + property + ": actKey :"
                    + (activityKey == null ? "null" : activityKey));
            if(activityKey==null)
            {
                Log.error(TAG, "ignoring extendedPropertiesChanged as activity key is null");
            } else {
                if (isShowActivity(activityKey.getServiceId(), origin)) {
                    // The dataSource callback is passed through unchanged to the view together
                    // with the single property.
                    notificationService.getActivityView().updateActivityExtendedProperty(origin, activityKey, property, dataSource);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "error handling extendedPropertyChanged", e);
        }
    }

    public void extendedPropertiesChanged(Device origin, BasicActivityKey activityKey, List<Property> properties, DeviceCallback dataSource) {
        try{
            Log.debug(TAG, "extendedPropertiesChanged : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": #properties :" + properties.size() + ": actKey :"
                    + (activityKey == null ? "null" : activityKey));
            if(activityKey==null)
            {
                Log.error(TAG, "ignoring extendedPropertiesChanged as activity key is null");
            } else {
                if (isShowActivity(activityKey.getServiceId(), origin)) {
                    // Each property goes through extendedPropertyChanged, which catches its own
                    // exceptions, so one failing property does not stop the rest.
                    for (Property p : properties) {
                        extendedPropertyChanged(origin, activityKey, p, dataSource);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "error handling extendedPropertiesChanged", e);
        }
    }

    public void activityAdded(Device origin, WPActivity activity) throws TException {
            try {
                // Unlike the property handlers, there is no explicit null check here. A null
                // activity or key throws and is logged by the catch below.
                Log.info(TAG, "activityAdded : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": property :" + activity.key);

            if (isShowActivity(activity.getKey().getServiceId(), origin)) {
                Log.perf(TAG, "ActView_AddAct", "Perf Logging", PerfIndicator.START);
                addWPActivity(origin, activity);
                Log.perf(TAG, "ActView_AddAct", "Perf Logging", PerfIndicator.END);
                Log.perf(TAG, "Activity_Added_E2E", "Perf Logging", PerfIndicator.END);
            }
            } catch (Exception e) {
                Log.error(TAG, "error handling activityAdded", e);
            }
    }

    public void activityRemoved(Device origin, BasicActivityKey activityKey) throws TException {
            try {
                Log.info(TAG, "activityRemoved : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": property :" + activityKey);

            // A null activityKey throws at getServiceId() and is caught below. As a result,
            // nothing is removed.
            if (isShowActivity(activityKey.getServiceId(), origin)) {
                Log.perf(TAG, "ActView_RemoveAct", "Perf Logging", PerfIndicator.START);
                removeWPActivity(origin, activityKey);
                Log.perf(TAG, "ActView_RemoveAct", "Perf Logging", PerfIndicator.END);
                Log.perf(TAG, "Activity_Removed_E2E", "Perf Logging", PerfIndicator.END);
            }
            } catch (Exception e) {
                Log.error(TAG, "error handling activityRemoved", e);
            }
    }

    public void activityAccessLevelChanged(Device origin, BasicActivityKey activityKey,
            ActivityAccessLevel accessLevel, Device changeRequester) throws TException {
        try {
            Log.debug(TAG, "activityAccessLevelChanged : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": ActivityAccessLevel :"
                    + accessLevel + ": Requester :" + WhisperLinkUtil.printDeviceUuid(changeRequester));
            
            // Whenever the filter passes, the activity is removed from the view, whatever the new
            // access level is.
            if (isShowActivity(activityKey.getServiceId(), origin)) {
                Log.debug(TAG, "origin is not local device");
                removeWPActivity(origin, activityKey);
            }
        } catch (Exception e) {
            Log.error(TAG, "error handling activityAccessLevelChanged", e);
        }
    }

    public void activityDevicesModified(Device origin, BasicActivityKey activityKey,
            List<Device> devices) throws TException {

        // Only logs. The view is not changed for device-list modifications, and there is no catch
        // here.
        Log.debug(TAG, "activityDevicesModified : origin :" + WhisperLinkUtil.printDeviceUuid(origin) + ": key :" + activityKey);
    }

}
