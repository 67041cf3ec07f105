// Stand-in for the platform's file transfer: the devices here share this machine's files.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.datatransfer.TransferCompleteHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class DataTransferUtil {
    private DataTransferUtil() {
    }

    /**
     * Copies remotePath of the device to localPath, then tells the handler. An unknown device is
     * an IllegalArgumentException.
     */
    public static void getFile(Description description, Device device, String remotePath,
            String localPath, TransferCompleteHandler handler) throws IOException {
        if (device == null || WhisperLinkUtil.getDevice(device.getUuid()) == null) {
            throw new IllegalArgumentException("unknown device: "
                    + WhisperLinkUtil.printDeviceUuid(device));
        }
        Files.copy(new File(remotePath).toPath(), new File(localPath).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        handler.transferComplete(localPath);
    }
}
