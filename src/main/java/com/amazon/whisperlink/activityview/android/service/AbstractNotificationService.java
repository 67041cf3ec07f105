/*
 * Runs a background service that keeps an activity view in step with activity changes reported by
 * a registrar. setUp hands setUpHelper to a worker, which builds the config, view, receivers and
 * callbacks once, creates a server for the two callback processors, and starts it. When the
 * provider callback starts, startSubscription searches activities, subscribes and sets up the view
 * on a single-thread executor. Stopping runs in reverse on workers: tear down the view, cancel the
 * subscription, remove the registrar callback and stop the server. CALLBACK_HANDLER_LOCK guards
 * the handler, its start flag and the one-time setup, while SUBSCRIPTION_LOCK guards only the
 * subscription swap.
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

import com.amazon.whisperlink.activityview.android.ui.ActivityView;
import com.amazon.whisperlink.activityview.android.util.ActivityViewTaskExecutor;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.services.activity.ActivitySubscription;
import com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.thrift.TException;

/**
 * <p>An abstract service which controls the Android notification. It
 * subscribes to activity changes and updates the activity view when
 * there's a change.
 */
public abstract class AbstractNotificationService extends DefaultAndroidWhisperPlayService {
    /**
     * Extra key read in onStartCommand; a value equal to the screen-off action stops the service,
     * and any other value or none starts the callback handler.
     */
    static final String KEY_ACTION = "action";
    private static final String TAG = "AbstractNotificationService";
    private static final int NUMBER_OF_THREADS = 1;
    private static final int QUEUE_SIZE = 1;
    /**
     * startSubscription hands its work to this executor; onCreate sizes its queue with QUEUE_SIZE
     * and onDestroy shuts it down.
     */
    private final ActivityViewTaskExecutor taskExecutor = new ActivityViewTaskExecutor(TAG, NUMBER_OF_THREADS);

    /**
     * Used to prevent the race condition between starting and stopping the callback handler.
     */
    private static final Object CALLBACK_HANDLER_LOCK = new Object();
    /**
     * Guards only the read-and-replace of subscription, so the cancel calls on old subscriptions
     * run outside the lock.
     */
    private static final Object SUBSCRIPTION_LOCK = new Object();

    /**
     * Null until the background setUpHelper has run, which is why the view start and stop methods
     * check for null.
     */
    private ActivityView activityView;
    /**
     * Null until the first setUpHelper; setUpHelper uses it to tell whether the one-time setup has
     * already happened.
     */
    private ServiceConfig serviceConfig;

    /**
     * Server for activityProviderCB and registrarCB; null until setUpHelper, which replaces it on
     * every call.
     */
    private WPServer callbackHandler;

    // this needs to be guarded by CALLBACK_HANDLER_LOCK
    private boolean needsStartCbHandler = false;

    /**
     * Current live subscription, swapped only by setSubscription and cancelSubscription under
     * SUBSCRIPTION_LOCK.
     */
    private ActivitySubscription subscription;

    private StartServiceReceiver systemEventReceiver;
    /**
     * Both action receivers are set in setUpReceivers and stay null if setup never reached it, so
     * onDestroy checks them first.
     */
    private DefaultActionReceiver defaultActionReceiver;
    private NotificationStateReceiver notificationStateReceiver;

    private static final int DEFAULT_MAX_THREADS = 10;
    private ActivityProviderCB activityProviderCB;
    private RegistrarCB registrarCB;
    /**
     * Cached result of the reflection probe in isPanelRevealIntentSupported; null means not
     * checked yet.
     */
    private static Boolean isPlatformSupportPanelRevealIntent = null;

    public ServiceConfig getServiceConfig( ) {
        return serviceConfig;
    }

    public ActivityView getActivityView( ) {
        return activityView;
    }

    // The real processors are served by the callback handler created in setUpHelper
    protected WPProcessor[] getProcessors( ) {
        return new WPProcessor[] { null };
    }

    @Override
    protected void setUp( ) {
        // The base setup runs on the caller's thread, then the rest moves to a worker so setUp
        // returns without waiting on registrar work.
        super.setUp( );

        // set up in the background
        ThreadUtils.runInWorker(new Runnable( ) { public void run( ) { setUpHelper( ); } } );
    }

    // Factory method for ActivityView in order to simplify testing
    protected ActivityView createActivityView(Context context, ServiceConfig serviceConfig) {
        return new ActivityView(context, serviceConfig, false);
    }

    protected void setUpHelper( ) {
        try {
            Log.debug( TAG, "setUpHelper" );

            // Holding the lock keeps startCallbackHandler and stopCallbackHandlerHelper from
            // seeing a half-built handler. The serviceConfig check builds the config, view,
            // receivers and callbacks only on the first call, while the server below is created on
            // every call.
            synchronized (CALLBACK_HANDLER_LOCK) {
            	if (serviceConfig == null) {
	                serviceConfig = ServiceConfig.createServiceConfig(this);
	                activityProviderCB = new ActivityProviderCB( this );
	
	                activityView = createActivityView(getApplicationContext( ), getServiceConfig( ));
	
	                setUpReceivers(activityView);
	
	                registrarCB = new RegistrarCB( activityView );
            	}
                // The new server always wraps the same two processors kept from the first setup.
                callbackHandler = WhisperLinkUtil.createDefaultServer(
                        new WPProcessor[]{ activityProviderCB, registrarCB },
                        DEFAULT_MAX_THREADS);
            }

            // Called outside the lock because startCallbackHandler takes the lock itself and hands
            // the actual start to a worker.
            startCallbackHandler( );
        } catch( Exception e ) {
            // Failures are only logged; if the handler was never created, later start requests
            // just set needsStartCbHandler.
            Log.error( TAG, "error during setUp", e);
        }
    }

    /**
     * Both receivers wrap the given activity view, so this must run after the view is created.
     */
    private void setUpReceivers(ActivityView actView) {
        // setup and register default action receiver, should be directly after activityview
        defaultActionReceiver = new DefaultActionReceiver(actView);
        registerReceiver( defaultActionReceiver,
                defaultActionReceiver.getIntentFilter( ) );

        // setup and register notificationState receiver, should be directly after activityview
        notificationStateReceiver = new NotificationStateReceiver(actView);
        registerReceiver( notificationStateReceiver,
                notificationStateReceiver.getIntentFilter( ) );
    }

    @Override
    protected void tearDown( ) {

        Log.metric( null, TAG, Log.LogHandler.Metrics.RECORD, 0 );


        // stopCallbackHandler only queues work on workers, so super.tearDown can run before the
        // handler has stopped.
        stopCallbackHandler( );

        super.tearDown( );
    }

    /**
     * Subscribing waits for this call so that the provider has a registered callback to subscribe
     * with.
     */
    public void onActivityProviderCBStarted( ) {
        startSubscription( );
    }


    protected final void startSubscription( ) {
        taskExecutor.clearQueueAndExecute(new Runnable( ) {
            public void run( ) {
                try {
                    Log.debug( TAG, "startSubscription" );
                    ActivitySubscription tmpSubscription = null;
                    // The callback is read once, so the subscribe call and the later validity
                    // check compare the same object.
                    DeviceCallback currentCallback = activityProviderCB.getRegisteredCallback();
                    tmpSubscription = subscribeToChanges(currentCallback);
                    if ( tmpSubscription != null ) {
                        // Checked after subscribing because the remote calls can take a while, and
                        // during them the handler may stop or the provider may register a
                        // different callback. In that case the new subscription is cancelled
                        // instead of kept.
                        if ( !isCallbackValid( currentCallback ) ) {
                            Log.debug( TAG, "startSubscription - canceling tmp subscription " + (tmpSubscription == null ? "null" : tmpSubscription.toString()));
                            if (tmpSubscription != null) {
                                tmpSubscription.cancel( );
                            }

                        } else {
                            // Only a validated subscription replaces the current one, and only
                            // then is the view set up.
                            setSubscription(tmpSubscription);
                            Log.debug( TAG, "Subcription:" + (subscription == null ? "null" : subscription.toString()));
                            activityView.setUp( );
                        }
                    }
                } catch( Exception e ) {
                    Log.error( TAG, "error during startSubscribing", e);
                }
            }

            // Swaps under the lock and cancels outside it, so a slow cancel never holds the lock;
            // cancelling the old subscription leaves just one live.
            private void setSubscription(ActivitySubscription tmpSubscription) {
                ActivitySubscription oldSubscription;
                synchronized(SUBSCRIPTION_LOCK) {
                    oldSubscription = subscription;
                    subscription = tmpSubscription;
                }
                //Cancel old subscription if any
                if (oldSubscription != null) {
                    oldSubscription.cancel();
                }
            }

            // A null handler or a null provider does not block the subscription; only a handler
            // that is not serving, or a different registered callback, does.
            private boolean isCallbackValid(DeviceCallback currentCallback) {
                synchronized (CALLBACK_HANDLER_LOCK) {
                    //If someone stopped the callback (and thus cancelled the subscription) while we were creating it, abort
                    return (callbackHandler == null || callbackHandler.isServing()) &&
                            (activityProviderCB == null || activityProviderCB.getRegisteredCallback() == currentCallback);
                }
            }

            private ActivitySubscription subscribeToChanges(DeviceCallback currentCallback) {
                try {
                    Log.debug( TAG, "startSubscription - searchActivities:"+WhisperLinkUtil.printDeviceCallback(currentCallback));
                    // The search result is only logged and is not otherwise used here.
                    List<Device> initialDeviceSet = ActivityRegistrarUtil.getInstance( ).searchActivities(currentCallback);
                    Log.debug( TAG, "searchActivities returned devices:" + (initialDeviceSet == null ? "null" : initialDeviceSet.size()));
                    ActivitySubscription tmpSubscription =
                            ActivityRegistrarUtil.getInstance( ).subscribeToChanges( currentCallback, true );
                    Log.debug( TAG, "startSubscription - subscription returned:" + (tmpSubscription == null ? "null" : tmpSubscription.toString( )));
                    return tmpSubscription;
                } catch (IllegalArgumentException illegalArgException) {
                    // Restart the callback handler so it binds to the registrar again. The stop
                    // runs here, not on a worker, so the start below sees the handler stopped.
                    Log.error( TAG, "Error during onActivityProviderCBStarted", illegalArgException );
                    // The view is torn down and the subscription cancelled before the restart, so
                    // neither outlives the old binding; returning null makes run skip
                    // setSubscription and the view setup.
                    tearDownActivityView( );
                    cancelSubscription( );
                    stopCallbackHandlerHelper( );
                    startCallbackHandler( );
                    return null;
                }
            }
        } );
    }

    /**
     * Retries a start that was recorded earlier. Example: onStartCommand arrives before
     * setUpHelper has built the handler, so the flag is set to true; when this runs later,
     * startCallbackHandler is called again.
     */
    public void onActivityProviderCBStop( ) {
        synchronized( CALLBACK_HANDLER_LOCK ) {
            Log.debug( TAG, "onActivityProviderCBStop" );

            if( needsStartCbHandler ) {
                startCallbackHandler( );
            }
        }
    }

    /**
     * Three cases. A null handler only records needsStartCbHandler as true. A serving handler
     * clears the flag. Otherwise the start is queued on a worker. Example: a second call while the
     * first start is still queued sees the handler not yet serving and queues another start.
     */
    protected void startCallbackHandler( ) {
        Log.debug( TAG, "startCallbackHandler" );

        synchronized( CALLBACK_HANDLER_LOCK ) {
            if (callbackHandler == null) {
                Log.debug( TAG, "callbackHandler is null, setting needsStartCbHandler to true" );
                needsStartCbHandler = true;
                return;
            } else if (callbackHandler.isServing( )) {
                Log.debug( TAG, "callbackHandler is serving, setting needsStartCbHandler to false" );
                needsStartCbHandler = false;
                return;
            }
        }
        ThreadUtils.runInWorker( new Runnable( ) {
            public void run( ) {
                // The lock is taken again in the worker, and it uses whatever handler is current
                // at that point, which setUpHelper may have replaced since the check above.
                synchronized( CALLBACK_HANDLER_LOCK ) {
                    Log.debug( TAG, "========================= startCallbackHandler:callbackHandlerLock : "
                            + callbackHandler.toString( ) );
                    try {
                        callbackHandler.start( );
                        // The registrar callback is added only after the server starts. A
                        // TException leaves the flag true, so the next onActivityProviderCBStop
                        // tries the start again.
                        WhisperLinkUtil.addRegistrarCallback( registrarCB.getRegisteredCallback( ) );
                        needsStartCbHandler = false;
                    } catch( TException e ) {
                        Log.error( TAG, "Internal Error. Registrar down after got service up notification.", e );
                        needsStartCbHandler = true;
                    }
                }
            }
        } );
    }

    /**
     * Runs on a worker, not the task executor; the view is torn down before the subscription is
     * cancelled, and any error is only logged.
     */
    protected final void stopSubscription( ) {
        ThreadUtils.runInWorker( new Runnable( ) {
            public void run( ) {
                try {
                    Log.debug( TAG, "stopSubscription" );

                    tearDownActivityView( );
                    cancelSubscription();
                } catch ( Exception e ) {
                    Log.error( TAG, "error during stopSubscription", e );
                }
            }
        } );
    }

    /**
     * Both steps are handed to worker threads, so this returns before either the subscription or
     * the handler has been stopped.
     */
    protected void stopCallbackHandler( ) {
        Log.debug( TAG, "stopCallbackHandler" );

        stopSubscription();

        ThreadUtils.runInWorker( new Runnable( ) {
            public void run( ) {
                try {
                    Log.debug( TAG, "stopCallbackHandler - calling stopCallbackHandlerHelper" );
                    stopCallbackHandlerHelper( );
                } catch( Exception e ) {
                    Log.error( TAG, "error during stopCallbackHandler", e );
                }
            }
        } );
    }

    private void tearDownActivityView( ) {
        if ( activityView != null ) {
            activityView.tearDown( );
        }
    }


    /**
     * Takes and clears the field under the lock, then cancels outside it; a second call finds null
     * and does nothing.
     */
    private void cancelSubscription() {
        ActivitySubscription tmpSubscription;
        synchronized(SUBSCRIPTION_LOCK) {
            tmpSubscription = subscription;
            subscription = null;
        }
        // cancel the current subscription if any
        if( tmpSubscription != null ) {
            tmpSubscription.cancel( );
        }
    }

    /**
     * Runs on the caller's thread while holding the lock. A failure to remove the registrar
     * callback is logged and the handler is still stopped; a null handler means nothing is done.
     */
    protected void stopCallbackHandlerHelper( ) {
        synchronized( CALLBACK_HANDLER_LOCK ) {
            if( callbackHandler != null ) {
                // remove the registrar callback before stopping the handler
                try {
                    WhisperLinkUtil.removeRegistrarCallback(registrarCB.getRegisteredCallback() );
                } catch(TException e) {
                    Log.error( TAG, "exception in stopCallbackHandlerHelper", e) ;
                }

                callbackHandler.stop( );
            }
        }
    }

    /**
     * Called by RevealCollapseReceiver when the notification panel is revealed; it does nothing
     * before the view exists.
     */
    protected void startActView( ) {
        Log.debug( TAG, "startActView" );
        if( activityView != null ) {
            activityView.setUXVisible( true );
        }
    }

    protected void stopActView( ) {
        if( activityView != null ) {
            activityView.setUXVisible( false );
        }
    }

    @Override
    public void onCreate( ) {
        Log.debug( TAG, "onCreate" );
        // The executor queue is sized before the base onCreate runs; onDestroy shuts it down.
        taskExecutor.initialize( QUEUE_SIZE );
        super.onCreate( );

        // The receiver is given this concrete subclass, not the abstract type.
        systemEventReceiver = new StartServiceReceiver(this.getClass() );
        registerReceiver( systemEventReceiver, systemEventReceiver.getIntentFilter( ) );
    }

    public int onStartCommand( Intent intent, int flags, int startId ) {
        String action = null;
        // The null checks cover a sticky restart, which can deliver a null intent, and intents
        // without extras; both lead to starting the callback handler.
        if (intent != null && intent.getExtras( ) != null) {
            action = intent.getExtras( ).getString( KEY_ACTION );
        }
        Log.debug( TAG, "onStartCommand:" + intent + ";action=" + action );

        if( Intent.ACTION_SCREEN_OFF.equals( action ) ) {
            // stop the service when the screen turns off
            stopSelf( );
        } else {
            // Safe to repeat: startCallbackHandler returns at once if the handler is already
            // serving.
            startCallbackHandler( );
        }

        // restart the service if it is killed
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy( ) {
        Log.debug( TAG, "onDestroy" );
        // The executor stops first; the stop work below goes through ThreadUtils workers instead.
        taskExecutor.shutDown( );

        if (serviceConfig != null) {
            serviceConfig.tearDown();
        }

        stopCallbackHandler( );
        stopActView( );
        // systemEventReceiver is always set in onCreate, so it needs no null check; the other two
        // may never have been registered.
        unregisterReceiver( systemEventReceiver );
        if (notificationStateReceiver != null) {
            unregisterReceiver( notificationStateReceiver );
        }
        if (defaultActionReceiver != null) {
            unregisterReceiver(defaultActionReceiver);
        }
        super.onDestroy( );
    }

    /**
     * Static and synchronized, so the reflection probe runs once per process. Example: on a
     * platform without the helper class, the first call logs ClassNotFoundException and caches
     * false, and later calls return false without reflecting. A found method caches true.
     */
    protected static synchronized boolean isPanelRevealIntentSupported( ) {
        // For compatibility with devices that don't support panel reveal intent
        // Check once. If supported, return TRUE.
        if( isPlatformSupportPanelRevealIntent == null ) {
            Method registerIntentMethod = null;
            try {
                Class<?> clz = Class.forName( "android.amazon.res.AmazonInternalHelper$NotificationManager" );
                registerIntentMethod =
                        clz.getMethod( "registerPanelRevealedIntent", NotificationManager.class, PendingIntent.class );
            } catch( ClassNotFoundException cnfe ) {
                Log.debug( TAG, "isPanelRevealIntentSupported: class not found", cnfe );
            } catch( NoSuchMethodException nsme ) {
                Log.debug( TAG, "isPanelRevealIntentSupported: method not found", nsme );
            }

            isPlatformSupportPanelRevealIntent = ( registerIntentMethod == null ? false : true );
        }

        return isPlatformSupportPanelRevealIntent.booleanValue( );
    }

    /**
     * Maps the two panel broadcasts to view visibility; any exception is logged so the broadcast
     * handling never throws.
     */
    protected class RevealCollapseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            try {
                Log.debug( TAG, "====================================== onReceive: " + intent );

                if( "com.amazon.whisperlink.actview.intent.START_ACTVIEW".equals( intent.getAction( ) ) ) {
                    startActView( );
                } else if( "com.amazon.whisperlink.actview.intent.STOP_ACTVIEW"
                        .equals( intent.getAction( ) ) ) {
                    stopActView( );
                }
            } catch( Exception e ) {
                Log.error( TAG, "Error in onReceive", e );
            }
        }
    }

    /**
     * Creates two broadcast pending intents, each limited to packageName, with request codes 0 and
     * 1, and hands them to the platform's reveal and collapse hooks; then one filter with both
     * actions registers the receiver. Returns true only if every step succeeded. On an exception
     * it returns false, and any hooks registered before the failure stay registered.
     */
    protected static boolean registerRevealCollapseReceiver( Context context, String packageName,
            BroadcastReceiver revealCollapseReceiver ) {
        boolean rv = false;

        try {
            Log.debug( TAG, "=================================== registerRevealCollapseReceiver" );

            // register the broadcasts sent when the notification panel is revealed and collapsed
            NotificationManager notificationManager =
                    ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
            Intent intentActView = new Intent( "com.amazon.whisperlink.actview.intent.START_ACTVIEW" );
            intentActView.setPackage( packageName );
            PendingIntent pendingIntentActView =
                    PendingIntent.getBroadcast( context, 0, intentActView, PendingIntent.FLAG_UPDATE_CURRENT );
            AmazonInternalHelper.NotificationManager.registerPanelRevealedIntent( notificationManager,
                    pendingIntentActView );

            intentActView = new Intent( "com.amazon.whisperlink.actview.intent.STOP_ACTVIEW" );
            intentActView.setPackage( packageName );
            pendingIntentActView =
                    PendingIntent.getBroadcast( context, 1, intentActView, PendingIntent.FLAG_UPDATE_CURRENT );
            AmazonInternalHelper.NotificationManager.registerPanelCollapsedIntent( notificationManager,
                    pendingIntentActView );

            // listen for both broadcasts
            IntentFilter filter = new IntentFilter( );
            filter.addAction( "com.amazon.whisperlink.actview.intent.START_ACTVIEW" );
            filter.addAction( "com.amazon.whisperlink.actview.intent.STOP_ACTVIEW" );
            context.registerReceiver( revealCollapseReceiver, filter );

            rv = true;
        } catch( Exception e ) {
            Log.error( TAG, "Failed in registering reveal collapse receiver", e );
        }

        return rv;
    }

    /**
     * The receiver is unregistered first, then both platform hooks; a null receiver skips
     * everything, hooks included, and any exception is only logged.
     */
    protected static void unregisterRevealCollapseReceiver( Context context,
            BroadcastReceiver revealCollapseReceiver ) {
        try {
            Log.debug( TAG, "======================================= unregisterRevealCollapseReceiver" );

            if( revealCollapseReceiver != null ) {
                context.unregisterReceiver( revealCollapseReceiver );

                NotificationManager notificationManager =
                        ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
                AmazonInternalHelper.NotificationManager.unregisterPanelRevealedIntent( notificationManager );
                AmazonInternalHelper.NotificationManager.unregisterPanelCollapsedIntent( notificationManager );
            }
        } catch( Exception e ) {
            Log.error( TAG, "Failed in registering reveal collapse receiver", e );
        }
    }
}
