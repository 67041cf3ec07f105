// Stand-in for the platform's processor type: a callback service that a WPServer serves.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

import org.apache.thrift.TProcessor;

public interface WPProcessor {
    TProcessor createProcessor();

    Object getProcessorImpl();

    DeviceCallback getRegisteredCallback();

    void onServerStart();

    void onServerStop();
}
