// Stand-in for the platform's connection listener.
package com.amazon.whisperlink.services.android;

public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int errorCode);

    void onDisconnectFailed(int errorCode);
}
