package com.amazon.whisperlink.activityview.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String LAUNCH = "com.amazon.whisperlink.activityview.LAUNCH";
    }
}
