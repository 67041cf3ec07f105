// Stand-in IDL for the platform's event types: only what the project uses.
namespace java com.amazon.whisperlink.service.event

struct Property {
    1: string key,
    2: string value
}
