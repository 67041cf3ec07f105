// Stand-in for the platform's service connection: calls are carried in-process, so connect hands
// back the implementation the device registered for the service.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public class Connection<I, C extends TServiceClient> {
    private final Device device;

    private final Description description;

    private I client;

    /**
     * The factory argument is ignored in this stub: connect hands back the object registered for
     * the service, not a client built by the factory, unlike the platform, which uses the Thrift
     * factory to make a client for the remote service.
     */
    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        this.device = device;
        this.description = description;
    }

    @SuppressWarnings("unchecked")
    public synchronized I connect() throws TException {
        Object implementation = WhisperLinkPlatform.service(device.getUuid(), description.getSid());
        if (implementation == null) {
            throw new TException("no service " + description.getSid() + " on device "
                    + device.getUuid());
        }
        client = (I) implementation;
        return client;
    }

    public synchronized I getClient() {
        return client;
    }

    public synchronized void close() {
        client = null;
    }
}
