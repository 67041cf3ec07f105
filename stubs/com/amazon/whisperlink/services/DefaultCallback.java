// Stand-in for the platform's callback base: a callback service of the local device.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TProcessor;

public abstract class DefaultCallback implements WPProcessor {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final DeviceCallback registeredCallback = new DeviceCallback(
            WhisperLinkPlatform.localDevice(),
            new Description("cb." + getClass().getSimpleName() + "." + NEXT_ID.incrementAndGet()));

    /**
     * The same object on every call: a callback under its own sid on the local device.
     */
    @Override
    public DeviceCallback getRegisteredCallback() {
        return registeredCallback;
    }

    @Override
    public abstract TProcessor createProcessor();

    @Override
    public abstract Object getProcessorImpl();

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }
}
