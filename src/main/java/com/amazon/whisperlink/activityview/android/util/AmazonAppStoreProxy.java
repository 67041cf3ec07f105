package com.amazon.whisperlink.activityview.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * This class is the proxy to the app-store. 
 * It Helps launching the app-store so that the library works seamlessly for the apps 
 **/
public class AmazonAppStoreProxy {

    private static final String BASE_URI = "amzn://apps/android";
    private static final String REFMARKER = "ref";
    private static final String URI_FOR_ASIN =  BASE_URI + "?asin=%s"; 

    /**
     * Allows you to pass a custom referrer tag in your call to the app-store so
     * that you can track visits from your app.
     *
     * @param refmarker
     * @invokedByApp
     */
    
    public static final Intent getLaunchIntent(Context context, String refmarker, String asin) {
        // The asin is inserted as given, without URI encoding; a null asin becomes the text "null"
        // in the query.
        Uri asinLink = Uri.parse(String.format(URI_FOR_ASIN, asin));
        Intent visitIntent = new Intent(Intent.ACTION_VIEW, asinLink);
        // Needed when the intent is started from a context that is not an Activity, which Android
        // otherwise rejects.
        visitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        visitIntent.putExtra(REFMARKER, refmarker);
        return visitIntent;
    }
}
