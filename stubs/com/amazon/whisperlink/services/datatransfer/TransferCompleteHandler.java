// Stand-in for the platform's data transfer callback.
package com.amazon.whisperlink.services.datatransfer;

public interface TransferCompleteHandler {
    void transferComplete(String filePath);
}
