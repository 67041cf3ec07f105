// Stand-in for the platform's profile helper: a child profile is a restricted user in UserManager.
package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.content.pm.UserInfo;
import android.os.Process;
import android.os.UserManager;

public final class MultipleProfilesUtil {
    private MultipleProfilesUtil() {
    }

    public static boolean isChildProfile(Context context) {
        return isChildProfile(context, Process.myUserHandle().getIdentifier());
    }

    public static boolean isChildProfile(Context context, int userId) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserInfo info = userManager.getUserInfo(userId);
        return info != null && info.isRestricted();
    }
}
