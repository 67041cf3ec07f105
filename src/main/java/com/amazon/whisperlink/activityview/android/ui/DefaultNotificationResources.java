package com.amazon.whisperlink.activityview.android.ui;

/**
 * This class defines the resource IDs to be used in building a custom notification layout.
 */
public class DefaultNotificationResources {
    // content
    static public final int R_ID_TEXT1 = 2131230720;                    // notification text line 1
    static public final int R_ID_TEXT2 = 2131230721;                    // notification text line 2
    static public final int R_ID_CONTENTLAYOUT = 2131230722;            // notification layout
    static public final int R_ID_ICON = 2131230723;                     // image icon on left
    /**
     * DefaultNotification never reads this value.
     */
    static public final int R_ID_DIVIDER = 0;                           // divider bar between line 1 & 2

    // control buttons
    static public final int R_ID_PLAYBTN = 2131230727;                  // play button
    static public final int R_ID_PAUSEBTN = 2131230728;                 // pause button
    static public final int R_ID_PREVBTN = 2131230726;                  // previous button
    static public final int R_ID_NEXTBTN = 2131230729;                  // next button
    /**
     * DefaultNotification compares the value looked up under this name with 0. 0 keeps hidden
     * prev/next buttons INVISIBLE; any other value makes them GONE.
     */
    static public final int REMOVE_PREV_NEXT_BUTTONS = 0;               // if defined, prev/next buttons are removed when they are not enabled

    /**
     * DefaultNotification hides this line when the lookup gives a positive id. InstallNotification
     * writes into it.
     */
    static public final int R_ID_TEXT3 = 2131230731;                    // notification text line 3
}
