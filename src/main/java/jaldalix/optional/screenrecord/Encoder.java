package jaldalix.optional.screenrecord;

/**
 * Lifecycle: prepare once, pass buffers to encode, then stop. BaseEncoder runs these on a worker
 * thread.
 */
public interface Encoder {
    /**
     * 准备编码
     *
     * @param config 编码配置
     * @param callback 回调
     */
    void prepare(AudioEncoderConfig config, Callback callback);

    /**
     * 结束编码
     *
     * @param immediately 是否立即结束，丢弃尚未处理的消息
     */
    void stop(boolean immediately);

    /**
     * 音频编码
     *
     * @param buffer 数据
     */
    void encode(AudioBuffer buffer);
}
