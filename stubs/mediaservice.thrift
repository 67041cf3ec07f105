// Stand-in IDL for the platform's media service: only the transport calls the project makes.
namespace java com.amazon.whisperlink.mediaservice

service MediaService {
    void play(),
    void pause(),
    void previousMedia(),
    void nextMedia()
}
