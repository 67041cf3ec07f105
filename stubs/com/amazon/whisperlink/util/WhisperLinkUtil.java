// Stand-in for the platform's utility calls: answers from the in-process platform stand-in.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.util.List;

import org.apache.thrift.TException;

public final class WhisperLinkUtil {
    private static final String TAG = "WhisperLinkUtil";

    private static final String DEVICE_MANAGER_SID = "amzn.dmgr";

    private WhisperLinkUtil() {
    }

    /** The known device with this uuid, or null. */
    public static Device getDevice(String uuid) {
        return WhisperLinkPlatform.device(uuid);
    }

    public static String getLocalDeviceUUID() {
        return WhisperLinkPlatform.localDevice().getUuid();
    }

    public static String printDeviceUuid(Device device) {
        return device == null ? "null" : device.getUuid();
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return printDeviceUuid(callback.getDevice()) + ":"
                + (callback.getCallbackService() == null ? "null"
                        : callback.getCallbackService().getSid());
    }

    /** Calls are carried in-process, so the thread count is not used. */
    public static WPServer createDefaultServer(WPProcessor[] processors, int maxThreads) {
        return new WPServer(processors);
    }

    public static void addRegistrarCallback(DeviceCallback callback) throws TException {
        WhisperLinkPlatform.addRegistrarCallback(callback);
    }

    public static void removeRegistrarCallback(DeviceCallback callback) throws TException {
        WhisperLinkPlatform.removeRegistrarCallback(callback);
    }

    /** A connected Connection to the platform's own Registrar on this device. */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection()
            throws TException {
        Connection<Registrar.Iface, Registrar.Client> connection =
                new Connection<Registrar.Iface, Registrar.Client>(
                        WhisperLinkPlatform.localDevice(),
                        new Description(WhisperLinkPlatform.REGISTRAR_SID),
                        new Registrar.Client.Factory());
        connection.connect();
        return connection;
    }

    public static Description getDeviceManagerServiceDescription() {
        return new Description(DEVICE_MANAGER_SID);
    }

    /** Logs each device that the platform no longer knows. */
    public static void verifyConnectivity(List<Device> devices) {
        for (Device device : devices) {
            if (getDevice(device.getUuid()) == null) {
                Log.info(TAG, "verifyConnectivity: device unreachable: " + printDeviceUuid(device));
            }
        }
    }
}
