/*
 * Holds the string keys and Android intent action names shared by the Activity View code: service
 * IDs, UI and media-control intent actions, activity property keys, and extras for notification
 * and control intents. There is no state and there are no methods. Callers compare against these
 * values with String.equals, so changing a value means changing it for every sender and receiver
 * of that string at once.
 */
package com.amazon.whisperlink.activityview.android.util;

/**
 * All the constants used by Activity View and its related code
 * 
 **/
public class ActivityViewConstants {
    public static final String AIV_SEQUENCE_NUMBER =
            "sequenceNumber";
    
    public static final String AIV_STATE_EVENT = "statusEvent";
    
    // service IDs
    public static final String AIV_SERVICE_ID = "amzn.aiv";
    public static final String AIV_PLAYER_STATUS = "player_status";
    
    // UI related constants
    public static final String ACTVIEW_START_ACTION =
            "com.amazon.whisperlink.actview.intent.START_ACTVIEW";
    public static final String ACTVIEW_STOP_ACTION =
            "com.amazon.whisperlink.actview.intent.STOP_ACTVIEW";
    public static final String NOTIFICATION_STATE_INTENT = "com.amazon.whisperlink.actview.NOTIFICATION_STATE";
    public static final String ACT_VIEW_NOTIFICATION_DEFAULT = "com.amazon.whisperlink.actview.ui.DEFAULT_UX";
    public static final String ACT_VIEW_NOTIFICATION_CUSTOM_LAYOUT = "com.amazon.whisperlink.actview.ui.CUSTOM_LAYOUT";
    public static final String ACT_VIEW_NOTIFICATION_SELECTION = "com.amazon.whisperlink.actview.ui.SELECTION";
    public static final String CONTROL_INTENT = "com.amazon.whisperlink.intent.action.CONTROL";
    /**
     * PLAY_INTENT, PAUSE_INTENT, PREVIOUS_INTENT and NEXT_INTENT are the only actions
     * MediaServiceWrapper.invokeAction recognizes, by exact String.equals. Any other action,
     * PLAY_LOCAL_INTENT included, still gets a media service client but makes no media call.
     */
    public static final String PLAY_INTENT = "com.amazon.whisperlink.intent.action.PLAY";
    public static final String PLAY_LOCAL_INTENT = "com.amazon.whisperlink.intent.action.PLAY_LOCAL";
    public static final String PAUSE_INTENT = "com.amazon.whisperlink.intent.action.PAUSE";
    public static final String PREVIOUS_INTENT = "com.amazon.whisperlink.intent.action.PREVIOUS";
    public static final String NEXT_INTENT = "com.amazon.whisperlink.intent.action.NEXT";
    public static final String SHOW_STATUS_INTENT = "com.amazon.whisperlink.STATE_CHANGED" ;
    
    // activity property keys
    public static final String PROPERTY_APP_PACKAGE_NAME = "wp_av_app_package_name";
    /**
     * These keys are matched exactly by Utils.getWPActProperty, which returns the first property
     * with an equal key, so a list holding the same key twice yields only its first value.
     */
    public static final String PROPERTY_ASIN = "wp_av_asin";
    public static final String PROPERTY_SUBTITLE = "wp_av_subtitle";
    public static final String PROPERTY_HIDE_NOW_PLAYING = "wp_av_hide_now_playing";
    
    // intent extra information
    public static final String ACT_VIEW_KEY_SHOW_LOCAL = "showLocalActivity";
    /**
     * ACT_VIEW_KEY_SID and PARAM_SERVICE_ID share the value sid, so in one Intent or Bundle they
     * address the same extra, and writing one overwrites the other.
     */
    public static final String ACT_VIEW_KEY_SID = "sid";
    public static final String ACT_VIEW_KEY_SHOW_PREV_NEXT_BUTTONS = "showPrevNextButtons";
    public static final String ACT_VIEW_KEY_LAYOUT_PKG = "layoutPackage";
    public static final String ACT_VIEW_KEY_LAYOUT_ID = "layoutResource";
    public static final String ACT_VIEW_KEY_ACTION_PKG = "actionPackage";
    public static final String ACT_VIEW_KEY_CONTENT_INTENT = "contentIntent";
    public static final String ACT_VIEW_KEY_PLAYER_PREVIOUS_BUTTON = "prevBtn";
    public static final String ACT_VIEW_KEY_PLAYER_NEXT_BUTTON = "nextBtn";
    public static final String ACT_VIEW_KEY_STATUS_PLAYING = "status_playing";
    public static final String ACT_VIEW_KEY_STATUS_PAUSED = "status_paused";
    public static final String ACT_VIEW_KEY_COMPANION_PKG = "companionPackage";
    public static final String ACT_VIEW_KEY_COMPANION_ACT = "companionActivity";
    
    // Control intent extra information
    public static final String PARAM_ENABLE = "enable";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_SERVICE_ID = "sid";
    public static final String PARAM_ACTIVE = "active";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_APP_INTENT = "app_intent";
}
