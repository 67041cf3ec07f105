/*
 * Android service that connects to the WhisperLink platform and, once connected, builds its
 * configuration, callbacks, activity view and receivers, then starts a server that hosts the
 * activity-provider and registrar callbacks. Screen and user-present intents that reach
 * onStartCommand drive the activity subscription: screen on starts the server and a fresh
 * subscription, screen off cancels it, and a child profile never subscribes. Subscription requests
 * go through clearQueueAndExecute to a one-thread executor with a one-slot queue, while server
 * start and stop run on ThreadUtils workers. CALLBACK_HANDLER_LOCK guards the server, the
 * needsStartCbHandler flag and object creation, and SUBSCRIPTION_LOCK guards the subscription
 * field. When the platform offers panel reveal and collapse intents, the view is shown only while
 * the panel is open; otherwise it is made visible as soon as setup ends.
 */
package com.amazon.whisperlink.activityview.android.service;

import android.amazon.res.AmazonInternalHelper;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.activityview.android.util.ActivityViewConstants;
import com.amazon.whisperlink.activityview.android.util.ActivityViewTaskExecutor;
import com.amazon.whisperlink.android.util.MultipleProfilesUtil;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.services.activity.ActivitySubscription;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * Service that binds to the WhisperLink platform, serves the ActivityProviderCB and RegistrarCB
 * callbacks through a default server, manages the activity subscription and drives the
 * ActivityView.
 */
public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    private static final int MAX_NUMBER_OF_THEADS = 1;

    private static final int QUEUE_SIZE = 1;

    private static final int NUMBER_OF_THREADS = 1;

    /**
     * First of the two timeouts handed to taskExecutor.shutDown in onDestroy; TOTAL_TIMEOUT is the
     * second.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000L;

    private static final long TOTAL_TIMEOUT = 5000L;

    /**
     * Thread limit passed to createDefaultServer when the callback server is built in setUpHelper.
     */
    private static final int DEFAULT_MAX_THREADS = 10;

    /**
     * Static, so it is shared by every instance; it guards creation of the config and callback
     * objects, the callbackHandler field and needsStartCbHandler.
     */
    private static final Object CALLBACK_HANDLER_LOCK = new Object();

    /**
     * Guards only the swap of the subscription field; cancel is always called after the lock is
     * released.
     */
    private static final Object SUBSCRIPTION_LOCK = new Object();

    private ActivityProviderCB activityProviderCB;

    private WPServer callbackHandler;

    private ActivityView activityView;

    /**
     * Set to true when a start is asked for before callbackHandler exists or when starting fails;
     * onActivityProviderCBStop checks it to start the server again.
     */
    private boolean needsStartCbHandler = false;

    private ServiceConfig serviceConfig;

    private StartServiceReceiver systemEventReceiver;

    private RegistrationEventHandler registrationReceiver;

    private ActivitySubscription subscription;

    /**
     * Written by the platform listener callbacks and read in onScreenOn, which decides whether to
     * rebind or to subscribe.
     */
    private volatile boolean isWhiperlinkPlatformConnected;

    /**
     * Cached result of the reflection probe in isPanelRevealIntentSupported; null means the probe
     * has not run yet.
     */
    private static Boolean isPlatformSupportPanelRevealIntent = null;

    private NotificationStateReceiver notificationStateReceiver;

    private DefaultActionReceiver defaultActionReceiver;

    private RegistrarCB registrarCB;

    private RevealCollapseReceiver revealCollapseReceiver;

    public ActivityView getActivityView() {
        return activityView;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /**
     * Runs the subscription work; its thread pool is supplied in onCreate with one thread and a
     * queue of QUEUE_SIZE.
     */
    private final ActivityViewTaskExecutor taskExecutor = new ActivityViewTaskExecutor(TAG, QUEUE_SIZE);

    /**
     * WhisperLink platform listener. Sets up on connect, tears down on disconnect and retries
     * binding a limited number of times when connecting fails.
     */
    private final WhisperLinkPlatformListener whisperLinkPlatformListener =
            new WhisperLinkPlatformListener() {
                // Counts consecutive failed connects and is reset on connect. Four failures in a
                // row cause three rebinds, and the fourth failure only unbinds, so no further
                // attempt is made from here.
                private volatile int numOfRetries = 0;

                private static final int MAX_RETRIES = 3;

                @Override
                public void onDisconnectFailed(int errorCode) {
                    Log.info(TAG, "On Disconnect failed: " + errorCode);
                }

                @Override
                public void onDisconnected() {
                    Log.info(TAG, "On Disonnected");
                    tearDown();
                    // Clearing the flag after unbinding makes the next SCREEN_ON call bind again
                    // instead of subscribing.
                    WhisperLinkPlatform.unbind(this);
                    isWhiperlinkPlatformConnected = false;
                }

                @Override
                public void onConnected() {
                    Log.info(TAG, "On Connected");
                    setUp();
                    // setUp only schedules setUpHelper on a worker, so this flag can become true
                    // before setup has finished.
                    isWhiperlinkPlatformConnected = true;
                    numOfRetries = 0;
                }

                @Override
                public void onConnectFailed(int errorCode) {
                    Log.info(TAG, "On Connect failed: " + errorCode);
                    if (numOfRetries < MAX_RETRIES) {
                        // Unbinds before binding again so the listener is not bound twice at the
                        // same time.
                        WhisperLinkPlatform.unbind(this);
                        WhisperLinkPlatform.bind(NotificationService.this, this);
                        ++numOfRetries;
                    } else {
                        WhisperLinkPlatform.unbind(this);
                    }
                }
            };

    protected void setUp() {
        // Moves the setup work off the listener callback thread.
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                setUpHelper();
            }
        });
    }

    protected void setUpHelper() {
        try {
            Log.debug(TAG, "setUpHelper");
            synchronized (CALLBACK_HANDLER_LOCK) {

                // create required objects - serviceConfig, activityProviderCB,
                // activityView, receivers, registrarCB
                if (serviceConfig == null) {
                    // A non-null serviceConfig marks the objects as built, so on a reconnect the
                    // same view, callbacks and receivers are reused and the receivers are not
                    // registered again; only the server is created anew.
                    serviceConfig = ServiceConfig.createServiceConfig(this);
                    activityProviderCB = new ActivityProviderCB(this);
                    activityView = new ActivityView(getApplicationContext(), serviceConfig);
                    setUpReceivers(activityView);
                    registrarCB = new RegistrarCB(activityView);
                }

                // create server serving the activity provider and registrar
                // callbacks
                callbackHandler = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {
                        activityProviderCB, registrarCB }, DEFAULT_MAX_THREADS);
            }
            // Called outside the lock because startCallbackHandler takes the lock itself and then
            // schedules the actual start on a worker.
            startCallbackHandler();

            // The probe result is cached, and registration is attempted on every connect that
            // reaches here.
            synchronized (this) {
                if (isPanelRevealIntentSupported()) {
                    if (revealCollapseReceiver == null) {
                        revealCollapseReceiver = new RevealCollapseReceiver();
                    }
                    // On failure the field goes back to null, so the check below shows the view at
                    // once and onDestroy has nothing to unregister.
                    if (!NotificationService.registerRevealCollapseReceiver(this,
                            getPackageName(), revealCollapseReceiver)) {
                        revealCollapseReceiver = null;
                    }
                }
            }

            // With a registered panel receiver, visibility follows the reveal and collapse
            // broadcasts instead.
            if (revealCollapseReceiver == null) {
                // only do this if no panel reveal/collapse receiver is
                // registered
                startActView();
            }

        } catch (Exception e) {
            // Any failure ends setup at that step and is only logged; the connected flag is still
            // set by onConnected.
            Log.error(TAG, "error during setUp", e);
        }
    }

    /*
     * Set up the receivers.
     */
    private void setUpReceivers(ActivityView actView) {
        // Both receivers share the one view and are unregistered in onDestroy.
        defaultActionReceiver = new DefaultActionReceiver(actView);

        this.registerReceiver(defaultActionReceiver, defaultActionReceiver.getIntentFilter());

        notificationStateReceiver = new NotificationStateReceiver(actView);
        this.registerReceiver(notificationStateReceiver, notificationStateReceiver.getIntentFilter());
    }

    protected void tearDown() {
        // Records a metric with value 0.0 before the server is stopped.
        Log.metric(null, TAG, Log.LogHandler.Metrics.RECORD, 0.0);
        // stopCallbackHandler also cancels the subscription and tears down the view.
        stopCallbackHandler();
    }

    /**
     * Subscribes only when the device is not in a child profile and the screen is on; otherwise it
     * returns and leaves everything as it is.
     */
    public void onActivityProviderCBStarted() {

        // Only subscribe when not in a child profile and the screen is on
        if (MultipleProfilesUtil.isChildProfile(getApplicationContext()) || !isScreenOn()) {
            return;
        }
        startSubscription();
    }

    private boolean isScreenOn() {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Builds a task that clears the old view and subscription, searches and subscribes with the
     * activity provider's current callback, checks that the callback is still current, stores the
     * subscription and then sets up the view.
     */
    protected final void startSubscription() {
        final Runnable subscribeRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // The previous view and subscription are removed first, so this path never
                    // leaves two subscriptions alive.
                    tearDownActivityView();
                    cancelSubscription();
                    Log.debug(TAG, "startSubscription");
                    // The callback is captured once and compared later, because the blocking
                    // search and subscribe calls can outlast a re-registration.
                    DeviceCallback currentCallback = activityProviderCB.getRegisteredCallback();

                    ActivitySubscription tmpSubscription = subscribeToChanges(currentCallback);

                    if (tmpSubscription == null) {
                        return;
                    }

                    // If the server stopped or a different callback was registered meanwhile, the
                    // new subscription is stale and is cancelled instead of stored.
                    if (!isCallbackValid(currentCallback)) {
                        Log.debug(TAG, "startSubscription - canceling tmp subscription "
                                + (tmpSubscription == null ? "null" : tmpSubscription.toString()));
                        if (tmpSubscription != null) {
                            tmpSubscription.cancel();
                        }
                        return;
                    }

                    // If another task stored a subscription in the meantime, setSubscription
                    // cancels that one.
                    setSubscription(tmpSubscription);

                    Log.debug(TAG, "Subcription:"
                            + (subscription == null ? "null" : subscription.toString()));

                    // The view is set up only after a valid subscription has been stored.
                    activityView.setUp();
                } catch (Exception e) {
                    Log.error(TAG, "error during startSubscribing", e);
                }
            }

            // Swaps in the new subscription under the lock and cancels the replaced one outside
            // it.
            private void setSubscription(ActivitySubscription tmpSubscription) {
                ActivitySubscription oldSubscription;

                synchronized (SUBSCRIPTION_LOCK) {
                    oldSubscription = subscription;
                    subscription = tmpSubscription;
                }

                if (oldSubscription != null) {
                    oldSubscription.cancel();
                }
            }

            private boolean isCallbackValid(DeviceCallback currentCallback) {
                synchronized (CALLBACK_HANDLER_LOCK) {
                    // True when the server is missing or serving, and the provider is missing or
                    // still holds the same callback. For example, a server that exists but is not
                    // serving gives false whatever the callback.
                    return !(callbackHandler != null && !callbackHandler.isServing())
                            && (activityProviderCB == null || activityProviderCB
                                    .getRegisteredCallback() == currentCallback);
                }
            }

            private ActivitySubscription subscribeToChanges(DeviceCallback currentCallback) {
                try {
                    Log.debug(TAG, "startSubscription - searchActivities:"
                            + WhisperLinkUtil.printDeviceCallback(currentCallback));
                    // The initial device list is only logged here and is fetched before the change
                    // subscription is opened.
                    List<Device> initialDeviceSet = ActivityRegistrarUtil.getInstance()
                            .searchActivities(currentCallback);

                    Log.debug(TAG, "searchActivities returned devices:"
                            + (initialDeviceSet == null ? "null" : initialDeviceSet.size()));

                    ActivitySubscription tmpSubscription = ActivityRegistrarUtil.getInstance()
                            .subscribeToChanges(currentCallback, true);

                    Log.debug(TAG,
                            "startSubscription - subscription returned:"
                                    + (tmpSubscription == null ? "null" : tmpSubscription
                                            .toString()));
                    return tmpSubscription;
                } catch (IllegalArgumentException e) {
                    Log.error(TAG, "Error during onActivityProviderCBStarted", e);
                    // Stop and start callback handler. The subscription and view were stopped
                    // above; the handler stops here, not on a worker, so the start sees it stopped.
                    stopCallbackHandlerHelper();
                    startCallbackHandler();
                }
                // Null tells the task to stop without storing a subscription or setting up the
                // view.
                return null;
            }
        };

        // Requests arriving in quick succession all pass through the same one-thread executor.
        taskExecutor.clearQueueAndExecute(subscribeRunnable);
    }

    /**
     * Starts the server again if an earlier start was deferred or failed; the lock is reentrant,
     * so the nested locking in startCallbackHandler does not block.
     */
    public void onActivityProviderCBStop() {
        synchronized (CALLBACK_HANDLER_LOCK) {
            Log.debug(TAG, "onActivityProviderCBStop");
            if (needsStartCbHandler) {
                startCallbackHandler();
            }
        }
    }

    /**
     * Returns early when there is no server yet (recording that a start is owed) or when it is
     * already serving; otherwise the start runs on a worker.
     */
    protected void startCallbackHandler() {
        Log.debug(TAG, "startCallbackHandler");
        synchronized (CALLBACK_HANDLER_LOCK) {
            if (callbackHandler == null) {
                Log.debug(TAG, "callbackHandler is null, setting needsStartCbHandler to true");
                needsStartCbHandler = true;
                return;
            } else if (callbackHandler.isServing()) {
                Log.debug(TAG, "callbackHandler is serving, setting needsStartCbHandler to false");
                needsStartCbHandler = false;
                return;
            }
        }

        // Start serving on a worker thread
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // The lock is taken again on the worker, so the start does not overlap
                // stopCallbackHandlerHelper.
                synchronized (CALLBACK_HANDLER_LOCK) {
                    Log.debug(TAG, "========================= startCallbackHandler:" + "callbackHandlerLock : "
                            + callbackHandler.toString());
                    try {
                        // The registrar callback is added only after the server starts; a
                        // TException from either call leaves needsStartCbHandler true for a later
                        // retry.
                        callbackHandler.start();
                        WhisperLinkUtil.addRegistrarCallback(registrarCB.getRegisteredCallback());
                        needsStartCbHandler = false;
                    } catch (TException e) {
                        Log.error(TAG, "Internal Error. Registrar down after got service up "
                                + "notification.", e);
                        needsStartCbHandler = true;
                    }
                }
            }
        });
    }

    /**
     * Runs on a ThreadUtils worker rather than taskExecutor, and tears down the view before
     * cancelling, like startSubscription.
     */
    protected final void stopSubscription() {
        // the callback handler is left running
        ThreadUtils.runInWorker(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.debug(TAG, "stopSubscription");
                    tearDownActivityView();
                    cancelSubscription();
                } catch (Exception e) {
                    Log.error(TAG, "error during stopSubscription", e);
                }
            }
        });
    }

    /**
     * Schedules two separate worker tasks: one cancels the subscription and view, the other stops
     * the server.
     */
    protected void stopCallbackHandler() {
        Log.debug(TAG, "stopCallbackHandler");
        stopSubscription();
        ThreadUtils.runInWorker(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.debug(TAG, "stopCallbackHandler - calling stopCallbackHandlerHelper");
                    stopCallbackHandlerHelper();
                } catch (Exception e) {
                    Log.error(TAG, "error during stopCallbackHandler", e);
                }
            }
        });
    }

    private void tearDownActivityView() {
        if (activityView != null) {
            activityView.tearDown();
        }
    }

    /**
     * Takes the subscription and nulls the field under the lock, so a second call finds null and
     * does nothing.
     */
    private void cancelSubscription() {
        ActivitySubscription tmpSubscription;
        synchronized (SUBSCRIPTION_LOCK) {
            tmpSubscription = subscription;
            subscription = null;
        }
        if (tmpSubscription != null) {
            tmpSubscription.cancel();
        }
    }

    /**
     * The registrar callback is removed before the server stops; a TException from that removal is
     * logged and the server is stopped anyway. The field is kept, so startCallbackHandler can
     * start the same server again.
     */
    protected void stopCallbackHandlerHelper() {
        synchronized (CALLBACK_HANDLER_LOCK) {
            if (callbackHandler != null) {

                try {
                    WhisperLinkUtil.removeRegistrarCallback(registrarCB.getRegisteredCallback());
                } catch (TException e) {
                    Log.error(TAG, "exception in stopCallbackHandlerHelper", e);
                }

                callbackHandler.stop();
            }
        }
    }

    /**
     * Does nothing before setup has created the view.
     */
    protected void startActView() {
        Log.debug(TAG, "startActView");
        if (activityView != null) {
            activityView.setUXVisible(true);
        }
    }

    protected void stopActView() {
        if (activityView != null) {
            activityView.setUXVisible(false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, "onCreate");

        // One worker thread with a queue capacity of QUEUE_SIZE; this must happen before any
        // subscription request reaches taskExecutor.
        taskExecutor.initialize(
            new ThreadPoolExecutor(NUMBER_OF_THREADS, NUMBER_OF_THREADS, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(QUEUE_SIZE)), false);

        // set up receivers
        systemEventReceiver = new StartServiceReceiver(this);
        this.registerReceiver(systemEventReceiver, systemEventReceiver.getIntentFilter());

        registrationReceiver = new RegistrationEventHandler(this);
        this.registerReceiver(registrationReceiver, registrationReceiver.getIntentFilter());

        // The connection outcome arrives at whisperLinkPlatformListener, whose onConnected runs
        // setUp.
        WhisperLinkPlatform.bind(this, whisperLinkPlatformListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system restart the service, possibly with a null intent, which
        // handleCommand treats as having no action.
        return START_STICKY;
    }

    protected void handleCommand(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;

        Log.info(TAG, "handleCommand:" + intent);

        // Screen off is checked first, so the subscription stops even in a child profile; the
        // child-profile check comes before screen on, so a child profile never subscribes. Any
        // other action is ignored.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            onScreenOff();
        } else if (MultipleProfilesUtil.isChildProfile(getApplicationContext())) {
            Log.info(TAG, "Not starting activity view, device in kids mode");
            stopSubscription();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            onScreenOn();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            onUserPresent();
        }
    }

    private void onScreenOff() {
        stopSubscription();
    }

    private void onScreenOn() {
        // When not connected, it binds again instead of subscribing.
        if (!isWhiperlinkPlatformConnected) {
            Log.warning(TAG, "Whisperlink platform is not connected");
            WhisperLinkPlatform.bind(this, whisperLinkPlatformListener);
        } else {
            startCallbackHandler();
            Log.debug(TAG, "calling startSubscribing due to SCREEN_ON");
            startSubscription();
            if (activityView != null) {
                // Marks the view as shown on the lock screen; onUserPresent clears this after
                // unlock.
                activityView.setLockScreen(true);
            }
        }
    }

    private void onUserPresent() {
        if (activityView != null) {
            activityView.setLockScreen(false);
        }
    }

    @Override
    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        // The executor is shut down first, so queued subscription work stops before the rest of
        // the teardown.
        taskExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);

        if (serviceConfig != null) {
            serviceConfig.tearDown();
        }
        stopCallbackHandler();
        stopActView();

        // unregister system event receiver
        unregisterReceiverSafely(systemEventReceiver);

        // Unregister activity view UI related receivers
        unregisterReceiverSafely(notificationStateReceiver);

        unregisterReceiverSafely(defaultActionReceiver);

        unregisterReceiverSafely(registrationReceiver);

        // unregisterRevealCollapseReceiver does nothing when the field is null, which is the case
        // if registration failed.
        if (isPanelRevealIntentSupported()) {
            NotificationService.unregisterRevealCollapseReceiver(this, revealCollapseReceiver);
        }

        WhisperLinkPlatform.unbind(whisperLinkPlatformListener);

        super.onDestroy();
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered; that case is logged and skipped.
     */
    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        if (receiver == null) {
            Log.debug(TAG, "null receiver");
        } else {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.info(TAG, "Receiver not registered, message=" + e.getMessage());
            }
        }
    }

    /**
     * Starts or stops the activity view when the notification panel is revealed or collapsed.
     */
    protected class RevealCollapseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.debug(TAG, "====================================== onReceive: " + intent);
                // Any other action is ignored, and any exception is caught so the broadcast does
                // not crash the service.
                if (ActivityViewConstants.ACTVIEW_START_ACTION.equals(intent.getAction())) {
                    startActView();
                } else if (ActivityViewConstants.ACTVIEW_STOP_ACTION.equals(intent.getAction())) {
                    stopActView();
                }
            } catch (Exception e) {
                Log.error(TAG, "Error in onReceive", e);
            }
        }
    }

    /**
     * Probes once by reflection for the platform helper class and its registerPanelRevealedIntent
     * method, and caches false if either is missing. For example, a class without the method gives
     * false, and the probe is never repeated.
     */
    protected static synchronized boolean isPanelRevealIntentSupported() {
        if (isPlatformSupportPanelRevealIntent == null) {
            Method registerIntentMethod = null;
            try {
                Class<?> notificationManagerClass = Class
                        .forName("android.amazon.res.AmazonInternalHelper$NotificationManager");

                registerIntentMethod = notificationManagerClass.getMethod(
                        "registerPanelRevealedIntent", new Class[] { NotificationManager.class,
                                PendingIntent.class });
            } catch (ClassNotFoundException e) {
                Log.debug(TAG, "isPanelRevealIntentSupported: class not found", e);
            } catch (NoSuchMethodException e) {
                Log.debug(TAG, "isPanelRevealIntentSupported: method not found", e);
            }

            isPlatformSupportPanelRevealIntent = registerIntentMethod != null;
        }

        return isPlatformSupportPanelRevealIntent;
    }

    /**
     * Registers two broadcasts limited to this package, one for panel reveal and one for panel
     * collapse, then registers the receiver for both actions. It returns true only if every step
     * succeeds.
     */
    protected static boolean registerRevealCollapseReceiver(Context context, String packageName,
            BroadcastReceiver revealCollapseReceiver) {
        boolean rv = false;
        try {
            Log.debug(TAG, "=================================== registerRevealCollapseReceiver");
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // AmazonInternalHelper.NotificationManager.registerPanelRevealedIntent takes a
            // PendingIntent, not an Intent.
            Intent startIntent = new Intent(ActivityViewConstants.ACTVIEW_START_ACTION);
            startIntent.setPackage(packageName);
            // Request codes 0 and 1 keep the start and stop PendingIntents distinct;
            // FLAG_UPDATE_CURRENT reuses an existing one with the same code.
            PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AmazonInternalHelper.NotificationManager.registerPanelRevealedIntent(
                    notificationManager, startPendingIntent);

            Intent stopIntent = new Intent(ActivityViewConstants.ACTVIEW_STOP_ACTION);
            stopIntent.setPackage(packageName);
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 1, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AmazonInternalHelper.NotificationManager.registerPanelCollapsedIntent(
                    notificationManager, stopPendingIntent);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ActivityViewConstants.ACTVIEW_START_ACTION);
            intentFilter.addAction(ActivityViewConstants.ACTVIEW_STOP_ACTION);
            context.registerReceiver(revealCollapseReceiver, intentFilter);
            rv = true;
        } catch (Exception e) {
            Log.error(TAG, "Failed in registering reveal collapse receiver", e);
        }
        return rv;
    }

    /**
     * A null receiver means nothing was registered, so the call does nothing; any exception is
     * logged.
     */
    protected static void unregisterRevealCollapseReceiver(Context context,
            BroadcastReceiver revealCollapseReceiver) {
        try {
            Log.debug(TAG, "======================================= unregisterRevealCollapseReceiver");
            if (revealCollapseReceiver != null) {
                context.unregisterReceiver(revealCollapseReceiver);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                AmazonInternalHelper.NotificationManager.unregisterPanelRevealedIntent(notificationManager);
                AmazonInternalHelper.NotificationManager.unregisterPanelCollapsedIntent(notificationManager);
            }
        } catch (Exception e) {
            Log.error(TAG, "Failed in registering reveal collapse receiver", e);
        }
    }
}
