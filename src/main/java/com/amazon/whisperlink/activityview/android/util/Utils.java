/*
 * Static helpers for the Activity View UI: fetching a bitmap over HTTP with a bounded number of
 * manual redirects, formatting playback durations, looking up activity properties by key,
 * resolving resource IDs by name through reflection, and querying installed packages and the
 * all-users handle. The methods share no state and each stands alone. Most failures are logged and
 * returned as null, false or 0 rather than thrown.
 */
package com.amazon.whisperlink.activityview.android.util;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserHandle;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.activityview.android.R;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class Utils {
    private static final String TAG = "Utils";

    /**
     * Downloads an image from the Internet.
     * 
     * @param stringUrl
     *            URL of the image
     * @return Bitmap of the downloaded image
     */
    public static Bitmap downloadImage(String stringUrl) {
        // Starts with two allowed redirects. The chain 2, 1, 0 follows at most two Location hops,
        // so at most three requests are made.
        return downloadImage(stringUrl, MAX_IMAGE_DOWNLOAD_REDIRECT);
    }

    private static final int MAX_IMAGE_DOWNLOAD_REDIRECT = 2;

    private static Bitmap downloadImage(String stringUrl, int numberOfRedirectAllowed) {

        Log.debug(TAG, "downloadImage:" + stringUrl + "; redirect=" + numberOfRedirectAllowed);

        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(stringUrl);

            conn = (HttpURLConnection) url.openConnection();
            // Redirects are followed here rather than by HttpURLConnection, so the counter bounds
            // them and each hop is logged.
            conn.setInstanceFollowRedirects(false);
            // Any non-200 code with a Location header counts as a redirect, not only 3xx codes. A
            // non-200 response without one, such as a plain 404, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.debug(TAG, "response code:" + conn.getResponseCode());
                // add redirection check
                String location = conn.getHeaderField("Location");
                Log.debug(TAG, "header location:" + location);
                if (location == null) {
                    Log.debug(TAG, "return null image, no redirection");
                    return null;
                } else if (numberOfRedirectAllowed <= 0) {
                    Log.debug(TAG, "return null image, max redirect reached");
                    return null;
                } else {
                    // The recursive result returns directly, and the finally block still
                    // disconnects this connection before it leaves.
                    return downloadImage(location, numberOfRedirectAllowed - 1);
                }
            }

            is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, so a 200
            // response can still produce null.
            bitmap = BitmapFactory.decodeStream(is);

        } catch (MalformedURLException e) {
            Log.error(TAG, "error downloading image", e);
        } catch (IOException e) {
            Log.error(TAG, "error downloading image", e);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
        }
        // Also null on a malformed URL or an I/O error, since both catches only log.
        return bitmap;
    }

    /**
     * Formats the given duration in milliseconds.
     */
    public static String formatDuration(Resources res, long duration) {
        String format;
        // One hour or more: exactly 3,600,000 ms reads 1:00:00.
        // 3,723,000 ms uses the hours format with 1 h 2 min 3 s.
        if (duration >= 60 * 60 * 1000) {
            format = res.getString(R.string.progress_hms_format);
        } else {
            format = res.getString(R.string.progress_ms_format);
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // The duration is read as milliseconds after the epoch. Formatting in GMT stops the
        // device's time-zone offset from being added to the hours, and in zones with a
        // non-whole-hour offset, to the minutes as well.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(duration));
    }

    public static String getWPActPropertyValue(List<Property> props, String key) {
        Property prop = getWPActProperty(props, key);
        return prop != null ? prop.getValue() : null;
    }

    /**
     * Linear scan that returns the first property whose key equals the given one. A null list or
     * no match gives null, which getWPActPropertyValue passes on as a null value.
     */
    public static Property getWPActProperty(List<Property> props, String key) {
        if (props != null) {
            for (Property p : props) {
                if (p.getKey().equals(key)) {
                    return p;
                }
            }
        }
        return null;
    }

    public static int getResourceId(String type, String name) {
        int id = 0;

        try {
            // Looks up the nested class R$type, such as R$drawable, and its public static int
            // field by name. For example, type layout reads R.layout.name.
            Class<?> c = Class.forName("com.amazon.whisperlink.activityview.android.R$" + type);
            Field cf = c.getField(name);
            id = cf.getInt(null);
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (SecurityException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (NoSuchFieldException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (ClassNotFoundException e) {
            Log.error(TAG, "error retrieving resource", e);
        }
        Log.debug(TAG, "getResourceId:" + type + ":" + name + "=" + id);
        // Every caught failure leaves id at 0, and 0 is never a valid Android resource ID, so
        // callers can test for it.
        return id;
    }
    
    public static int getDefaultNotificationResourceId(String name) {
        int id = 0;

        try {
            Class<?> c = Class.forName("com.amazon.whisperlink.activityview.android.ui.DefaultNotificationResources");
            // getDeclaredField also finds non-public fields, but getInt on one without
            // setAccessible throws IllegalAccessException, which is caught and gives 0. Fields
            // declared only in a superclass are not found.
            Field cf = c.getDeclaredField(name);
            id = cf.getInt(null);
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (SecurityException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (NoSuchFieldException e) {
            Log.error(TAG, "error retrieving resource", e);
        } catch (ClassNotFoundException e) {
            Log.error(TAG, "error retrieving resource", e);
        }
        Log.debug(TAG, "getDefaultNotificationResourceId:" + name + "=" + id);
        return id;
    }
    
    public  static boolean isPackageInstalled(Context context, String packageName) {
        // The cast throws ClassCastException at runtime on a package manager of any other type.
        AmazonPackageManager pm = (AmazonPackageManager) context.getPackageManager();
        boolean installed = false;
        try {
            // Only whether this call throws matters; the returned PackageInfo is unused. The check
            // covers just the foreground profile, so a package installed only in another profile
            // reports false.
            pm.getPackageInfoForUser(packageName, PackageManager.GET_META_DATA,
                    MultipleProfileHelper.getForegroundProfileId());
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    
    public static UserHandle getAllUserHandle() {
        try {
            // UserHandle.ALL is read by reflection instead of by name. Any caught failure is
            // logged and yields null, which callers must handle.
            Field field = UserHandle.class.getField("ALL");
            UserHandle userHandle = (UserHandle) field.get(null);
            Log.debug(TAG, "========== getUserHandle :" + userHandle);
            return userHandle;
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "error invoking getUserHandle", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "error invoking getUserHandle", e);
        } catch (NoSuchFieldException e) {
            Log.error(TAG, "error invoking getUserHandle", e);
        }
        return null;
    }
}
