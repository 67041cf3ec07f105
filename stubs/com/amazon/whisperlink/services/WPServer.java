// Stand-in for the platform's callback server: serves its processors through the platform.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import org.apache.thrift.TException;

public class WPServer {
    private final WPProcessor[] processors;

    private volatile boolean serving;

    public WPServer(WPProcessor[] processors) {
        this.processors = processors.clone();
    }

    public void start() throws TException {
        synchronized (this) {
            if (serving) {
                return;
            }
            for (WPProcessor processor : processors) {
                WhisperLinkPlatform.serve(processor.getRegisteredCallback(),
                        processor.getProcessorImpl());
            }
            serving = true;
        }
        for (WPProcessor processor : processors) {
            processor.onServerStart();
        }
    }

    public void stop() {
        synchronized (this) {
            if (!serving) {
                return;
            }
            for (WPProcessor processor : processors) {
                WhisperLinkPlatform.unserve(processor.getRegisteredCallback());
            }
            serving = false;
        }
        for (WPProcessor processor : processors) {
            processor.onServerStop();
        }
    }

    public boolean isServing() {
        return serving;
    }
}
