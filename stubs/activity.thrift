// Stand-in IDL for the platform's activity types and callback service: only what the project uses.
namespace java com.amazon.whisperlink.service.activity

include "whisperlink.thrift"
include "event.thrift"

struct BasicActivityKey {
    1: string serviceId
}

struct WPActivity {
    1: BasicActivityKey key,
    2: list<event.Property> properties,
    3: string storeId,
    4: string applicationId
}

enum ActivityAccessLevel {
    PUBLIC = 1,
    PRIVATE = 2
}

service ActivityProviderCallback {
    void activitiesFound(1: whisperlink.Device origin, 2: list<WPActivity> activities),
    void propertyChanged(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: event.Property property),
    void propertiesChanged(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: list<event.Property> properties),
    void extendedPropertyChanged(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: event.Property property, 4: whisperlink.DeviceCallback dataSource),
    void extendedPropertiesChanged(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: list<event.Property> properties, 4: whisperlink.DeviceCallback dataSource),
    void activityAdded(1: whisperlink.Device origin, 2: WPActivity activity),
    void activityRemoved(1: whisperlink.Device origin, 2: BasicActivityKey activityKey),
    void activityAccessLevelChanged(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: ActivityAccessLevel accessLevel, 4: whisperlink.Device changeRequester),
    void activityDevicesModified(1: whisperlink.Device origin, 2: BasicActivityKey activityKey,
            3: list<whisperlink.Device> devices)
}
