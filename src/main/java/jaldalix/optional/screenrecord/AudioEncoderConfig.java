/*
 * Holds the audio encoder settings (output format, bit rate, sample rate, channel count and output
 * path) as plain mutable fields for subclasses to extend; nothing here checks the values.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

/**
 * Abstract though it declares no abstract method, so only subclasses are created.
 */
public abstract class AudioEncoderConfig {
    public static ChangeQuickRedirect changeQuickRedirect;
    private OutputFormat format;
    private int bitRate;
    private int sampleRate;//采样频率(一秒采集次数)
    private int channelCount;//声道数
    private String outputPath;//编码输出文件路径

    /**
     * Stores each argument as given; no defaults are applied and a null format or path is kept.
     */
    public AudioEncoderConfig(OutputFormat format, int bitRate, int sampleRate, int channelCount, String outputPath) {
        this.format = format;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;    //采样频率(一秒采集次数)
        this.channelCount = channelCount;    //声道数
        this.outputPath = outputPath;
    }

    public OutputFormat getFormat() {
        return format;
    }

    public void setFormat(OutputFormat mediaFormat) {
        this.format = mediaFormat;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "d9708bf1219fe8ed7082292bc0a6b07b");
        if (result != null) {
            return (String) result.result;
        }
        // Leaves out format and bit rate, so a log of this string shows only rate, channels and
        // path.
        return "AudioEncoderConfig{" +
                "sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", outputPath='" + outputPath + '\'' +
                '}';
    }
}
