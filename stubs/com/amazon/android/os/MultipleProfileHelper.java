// Stand-in for the device OS's profile helper; this process runs the one foreground profile.
package com.amazon.android.os;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

public final class MultipleProfileHelper {
    private MultipleProfileHelper() {
    }

    public static int getForegroundProfileId() {
        return Process.myUserHandle().getIdentifier();
    }

    public static void startActivityForProfile(Context context, Intent intent, Bundle options,
            int userId) {
        context.startActivity(intent, options);
    }
}
