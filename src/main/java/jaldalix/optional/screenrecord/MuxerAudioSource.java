package jaldalix.optional.screenrecord;

/**
 * The audio source of a muxer from the given factory: encodes the hook's PCM to AAC the way
 * SyncAACEncoder does and writes it into the muxer the factory hands out.
 */
public class MuxerAudioSource extends SyncAACEncoder {
    public MuxerAudioSource(MuxerWrapper.MuxerFactory muxerFactory) {
        super(muxerFactory);
    }
}
