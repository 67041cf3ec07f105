// Stand-in for the WhisperLink platform, the host program that discovers devices and carries calls
// between them: here one in-process platform holding the devices, their services and the callbacks.
package com.amazon.whisperlink.services.android;

import android.content.Context;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.thrift.TException;

public final class WhisperLinkPlatform {
    private static final String TAG = "WhisperLinkPlatform";

    /**
     * The sid under which the platform serves its own Registrar on the local device.
     */
    public static final String REGISTRAR_SID = "amzn.reg";

    private static final Device LOCAL_DEVICE = new Device("This device",
            UUID.randomUUID().toString(), new HashMap<String, Route>());

    private static final Set<WhisperLinkPlatformListener> listeners = new LinkedHashSet<>();

    /** Known devices by uuid, the local one included. */
    private static final Map<String, Device> devices = new LinkedHashMap<>();

    /** Service implementations by device uuid, then sid. */
    private static final Map<String, Map<String, Object>> services = new HashMap<>();

    /** Callback implementations served on this device, by callback sid. */
    private static final Map<String, Object> callbacks = new HashMap<>();

    private static final Set<DeviceCallback> subscribers = new LinkedHashSet<>();

    private static final Set<DeviceCallback> registrarCallbacks = new LinkedHashSet<>();

    static {
        LOCAL_DEVICE.getRoutes().put("inet", new Route());
        devices.put(LOCAL_DEVICE.getUuid(), LOCAL_DEVICE);
        Registrar.Iface registrar = WhisperLinkPlatform::descriptions;
        services.computeIfAbsent(LOCAL_DEVICE.getUuid(), k -> new HashMap<>())
                .put(REGISTRAR_SID, registrar);
    }

    private WhisperLinkPlatform() {
    }

    public static void bind(Context context, WhisperLinkPlatformListener listener) {
        synchronized (WhisperLinkPlatform.class) {
            listeners.add(listener);
        }
        listener.onConnected();
    }

    public static synchronized void unbind(WhisperLinkPlatformListener listener) {
        listeners.remove(listener);
    }

    public static Device localDevice() {
        return LOCAL_DEVICE;
    }

    public static synchronized Device device(String uuid) {
        return devices.get(uuid);
    }

    /** The known devices other than this one. */
    public static synchronized List<Device> remoteDevices() {
        List<Device> result = new ArrayList<>(devices.values());
        result.remove(LOCAL_DEVICE);
        return result;
    }

    /** The implementation of a device's service, or null when the device has no such service. */
    public static synchronized Object service(String uuid, String sid) {
        Map<String, Object> deviceServices = services.get(uuid);
        return deviceServices == null ? null : deviceServices.get(sid);
    }

    public static synchronized List<Description> descriptions(Device device) {
        List<Description> result = new ArrayList<>();
        Map<String, Object> deviceServices = device == null ? null : services.get(device.getUuid());
        if (deviceServices != null) {
            for (String sid : deviceServices.keySet()) {
                result.add(new Description(sid));
            }
        }
        return result;
    }

    public static synchronized void serve(DeviceCallback callback, Object implementation) {
        callbacks.put(callback.getCallbackService().getSid(), implementation);
    }

    public static synchronized void unserve(DeviceCallback callback) {
        callbacks.remove(callback.getCallbackService().getSid());
    }

    private static Object served(DeviceCallback callback) {
        return callback == null || callback.getCallbackService() == null ? null
                : callbacks.get(callback.getCallbackService().getSid());
    }

    public static synchronized void subscribe(DeviceCallback callback) {
        if (served(callback) == null) {
            throw new IllegalArgumentException("callback not served: " + callback);
        }
        subscribers.add(callback);
    }

    public static synchronized void unsubscribe(DeviceCallback callback) {
        subscribers.remove(callback);
    }

    public static synchronized void addRegistrarCallback(DeviceCallback callback)
            throws TException {
        if (served(callback) == null) {
            throw new TException("callback not served: " + callback);
        }
        registrarCallbacks.add(callback);
    }

    public static synchronized void removeRegistrarCallback(DeviceCallback callback) {
        registrarCallbacks.remove(callback);
    }

    /** HOST: a device appears with a service. */
    public static void addService(Device device, Description description, Object implementation) {
        synchronized (WhisperLinkPlatform.class) {
            devices.put(device.getUuid(), device);
            services.computeIfAbsent(device.getUuid(), k -> new HashMap<>())
                    .put(description.getSid(), implementation);
        }
        for (RegistrarCb.Iface cb : registrarCallbackImpls()) {
            try {
                cb.serviceAdded(device, description, null);
            } catch (TException e) {
                Log.error(TAG, "serviceAdded failed", e);
            }
        }
    }

    /** HOST: a device's service goes; a device left without services goes too. */
    public static void removeService(Device device, Description description) {
        synchronized (WhisperLinkPlatform.class) {
            Map<String, Object> deviceServices = services.get(device.getUuid());
            if (deviceServices != null) {
                deviceServices.remove(description.getSid());
                if (deviceServices.isEmpty()) {
                    services.remove(device.getUuid());
                    devices.remove(device.getUuid());
                }
            }
        }
        for (RegistrarCb.Iface cb : registrarCallbackImpls()) {
            try {
                cb.serviceRemoved(device, description, null);
            } catch (TException e) {
                Log.error(TAG, "serviceRemoved failed", e);
            }
        }
    }

    /** HOST: the platform goes away under its bound listeners. */
    public static void disconnect() {
        List<WhisperLinkPlatformListener> bound;
        synchronized (WhisperLinkPlatform.class) {
            bound = new ArrayList<>(listeners);
        }
        for (WhisperLinkPlatformListener listener : bound) {
            listener.onDisconnected();
        }
    }

    /** HOST: how many listeners are bound now. */
    public static synchronized int boundListeners() {
        return listeners.size();
    }

    /** HOST: the callback of each current activity subscriber, to call as remote devices do. */
    public static synchronized List<ActivityProviderCallback.Iface> activityCallbacks() {
        return servedAs(subscribers, ActivityProviderCallback.Iface.class);
    }

    private static synchronized List<RegistrarCb.Iface> registrarCallbackImpls() {
        return servedAs(registrarCallbacks, RegistrarCb.Iface.class);
    }

    private static <T> List<T> servedAs(Set<DeviceCallback> callbacks, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (DeviceCallback callback : callbacks) {
            Object implementation = served(callback);
            if (type.isInstance(implementation)) {
                result.add(type.cast(implementation));
            }
        }
        return result;
    }
}
