// Stand-in IDL for the platform's core types and registrar services: only what the project uses.
namespace java com.amazon.whisperlink.service

struct Route {
}

struct Device {
    1: string friendlyName,
    2: string uuid,
    3: map<string, Route> routes
}

struct Description {
    1: string sid
}

struct DeviceCallback {
    1: Device device,
    2: Description callbackService
}

service Registrar {
    list<Description> getServicesByDevice(1: Device device)
}

service RegistrarCb {
    void discoveryComplete(1: string discoveryId),
    void searchComplete(1: string discoveryId),
    void serviceAdded(1: Device device, 2: Description description, 3: string explorerId),
    void serviceRemoved(1: Device device, 2: Description description, 3: string explorerId)
}
