/*
 * Sends play, pause, previous and next commands to one media service on a remote device and
 * reports play and pause back to an ActivityView. The constructor resolves the service's
 * Description through the registrar and fails at once if the device does not list it. Each
 * invokeAction then queues a task on a one-thread executor, so commands run in submission order
 * off the caller's thread. The tasks share one lazily opened connection guarded by the instance
 * lock; close releases it from a queued task and then shuts the executor down.
 */
package com.amazon.whisperlink.activityview.android.util;

import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.mediaservice.MediaService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * Wrapper around the MediaService of a given service ID: reuses a single connection
 * and runs the media actions on a single worker thread with a bounded queue.
 **/
public class MediaServiceWrapper {

    private static final String TAG = "MediaServiceWrapper";
    
    /**
     * Both timeouts are only passed through to ActivityViewTaskExecutor.shutDown when the close
     * task runs.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000;

    private static final long TOTAL_TIMEOUT = 5000;

    /**
     * One core thread and one maximum thread make the pool strictly serial. The queue holds at
     * most QUEUE_SIZE (10) waiting tasks besides the one running.
     */
    private static final int NUMBER_OF_THREADS = 1;
    private static final int MAX_NUMBER_OF_THEADS = 1;
    private static final int QUEUE_SIZE = 10;

    private final ActivityViewTaskExecutor taskExecutor;

    private Description serviceDescription = null;
    private Device device;
    /**
     * Opened on first use by getClient and cleared by close; every read or write of it holds the
     * instance lock.
     */
    @Concurrency.GuardedBy("this")
    private Connection<MediaService.Iface, MediaService.Client> mediaServiceConnection = null;

    public MediaServiceWrapper(String sid, Device device) {

        this.serviceDescription = getDescription(sid, device);
        // A null result covers both a registrar failure and a device that lists no service with
        // this sid. Either way no wrapper is built, so the rest of the class can assume
        // serviceDescription and device are set.
        if (this.serviceDescription == null) {
            throw new IllegalArgumentException("Cannot find service description: " + sid
                    + " from device: " + WhisperLinkUtil.printDeviceUuid(device));
        }
        this.device = device;

        taskExecutor = new ActivityViewTaskExecutor(TAG, QUEUE_SIZE);
        taskExecutor.initialize(new ThreadPoolExecutor(NUMBER_OF_THREADS, MAX_NUMBER_OF_THEADS,
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(QUEUE_SIZE)), false);
    }

    private synchronized MediaService.Iface getClient() throws TException {
        Log.debug(TAG, "getClient");
        MediaService.Iface client = null;
        // The first call creates the connection and connects. Later calls reuse it through
        // getClient, so all tasks share one connection until close clears the field.
        if (this.mediaServiceConnection == null) {
            Log.debug(TAG, "create new connection");
            this.mediaServiceConnection = getMediaServiceConnection(device);
            client = this.mediaServiceConnection.connect();
        } else {
            client = this.mediaServiceConnection.getClient();
        }

        // Turning a null client into a TException lets invokeAction handle it through its single
        // catch.
        if (client == null) {
            throw new TException("MediaService connection failed.");
        }
        return client;
    }
    
    public void close() {
        taskExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                // Taking the same lock as getClient stops the close from interleaving with a
                // connection being opened or fetched.
                synchronized (MediaServiceWrapper.this) {
                    Log.debug(TAG, "close");
                    if (mediaServiceConnection != null) {
                        mediaServiceConnection.close();
                        // Clearing the field means a later getClient would open a fresh connection
                        // instead of using the closed one.
                        mediaServiceConnection = null;
                    }
                    taskExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
                    
                }
                
            }
            
        });
    }
    

    private Connection<MediaService.Iface, MediaService.Client> getMediaServiceConnection(Device device) {
        return new Connection<MediaService.Iface, MediaService.Client>(device, serviceDescription,
                new MediaService.Client.Factory());
    }
    
    private Description getDescription(String sid, Device device) {
        Connection<Registrar.Iface, Registrar.Client> registrar = null;
        try {
            registrar = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface client = registrar.getClient();

            // Returns the first Description whose sid equals the requested one. A null list or no
            // match falls through to null.
            List<Description> services = client.getServicesByDevice(device);
            if (services != null) {
                for (Description d : services) {
                    if (sid.equals(d.getSid())) {
                        return d;
                    }
                }
            }
        } catch (TException e) {
            Log.debug(TAG, "cannot connect to device: "
                    + WhisperLinkUtil.printDeviceUuid(device), e);
        } finally {
            // The registrar connection is closed on every path, including the early return of a
            // match.
            if (registrar != null) {
                registrar.close();
            }
        }
        return null;
    }

   
    
    /**
     * Returns at once and the action runs later on the worker thread. A TException there is
     * logged, not rethrown to the caller.
     */
    public void invokeAction(final ActivityView activityView,final BasicActivityKey actKey, final String action) {
        
        taskExecutor.execute(new Runnable() {

            @Override
            public void run() {

                final String sid = actKey.getServiceId();
                Log.debug(TAG, "invokeAction:" + sid + ":" + action);
                try {
                    MediaService.Iface mediaService = getClient();
                    Property prop = null;
                    if (mediaService != null) {
                        // Only play and pause set prop, so only they push a status property to the
                        // view. Previous and next just call the service and count a metric.
                        if (ActivityViewConstants.PLAY_INTENT.equals(action)) {
                            mediaService.play();
                            prop = new Property("status", "playing");
                            Log.metric(null, "ACTIVITY_VIEW_PLAY_" + sid, Log.LogHandler.Metrics.COUNTER, 1.0);
                        } else if (ActivityViewConstants.PAUSE_INTENT.equals(action)) {
                            mediaService.pause();
                            prop = new Property("status", "paused");
                            Log.metric(null, "ACTIVITY_VIEW_PAUSE_" + sid, Log.LogHandler.Metrics.COUNTER, 1.0);
                        } else if (ActivityViewConstants.PREVIOUS_INTENT.equals(action)) {
                            mediaService.previousMedia();
                            Log.metric(null, "ACTIVITY_VIEW_PREVIOUS_" + sid, Log.LogHandler.Metrics.COUNTER, 1.0);
                        } else if (ActivityViewConstants.NEXT_INTENT.equals(action)) {
                            mediaService.nextMedia();
                            Log.metric(null, "ACTIVITY_VIEW_NEXT_" + sid, Log.LogHandler.Metrics.COUNTER, 1.0);
                        }
                    }
                    // For example, PAUSE_INTENT yields status=paused, which is sent as a
                    // one-element list to updateActivity for this device and activity key. A null
                    // activityView skips the update, but the pause still happens.
                    if (prop != null && activityView != null) {
                        List<Property> properties = new ArrayList<Property>(1);
                        properties.add(prop);
                        activityView.updateActivity(device, actKey, properties);
                    }

                } catch (TException e) {
                    Log.error(TAG, "Exception when handling intent", e);
                }
            }
        });

    }

}
