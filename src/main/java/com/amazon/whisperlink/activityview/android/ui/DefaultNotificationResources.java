package com.amazon.whisperlink.activityview.android.ui;

import com.amazon.whisperlink.activityview.android.R;

/**
 * This class defines the resource IDs to be used in building a custom notification layout.
 */
public class DefaultNotificationResources {
    // content
    static public final int R_ID_TEXT1 = R.id.text1;                    // notification text line 1
    static public final int R_ID_TEXT2 = R.id.text2;                    // notification text line 2
    static public final int R_ID_CONTENTLAYOUT = R.id.contentLayout;    // notification layout
    static public final int R_ID_ICON = R.id.icon;                      // image icon on left
    /**
     * DefaultNotification never reads this value.
     */
    static public final int R_ID_DIVIDER = 0;                           // divider bar between line 1 & 2

    // control buttons
    static public final int R_ID_PLAYBTN = R.id.playBtn;                // play button
    static public final int R_ID_PAUSEBTN = R.id.pauseBtn;              // pause button
    static public final int R_ID_PREVBTN = R.id.prevBtn;                // previous button
    static public final int R_ID_NEXTBTN = R.id.nextBtn;                // next button
    /**
     * DefaultNotification compares the value looked up under this name with 0. 0 keeps hidden
     * prev/next buttons INVISIBLE; any other value makes them GONE.
     */
    static public final int REMOVE_PREV_NEXT_BUTTONS = 0;               // if defined, prev/next buttons are removed when they are not enabled

    /**
     * DefaultNotification hides this line when the lookup gives a positive id. InstallNotification
     * writes into it.
     */
    static public final int R_ID_TEXT3 = R.id.text3;                    // notification text line 3
}
