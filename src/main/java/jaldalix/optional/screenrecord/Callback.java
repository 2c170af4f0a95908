package jaldalix.optional.screenrecord;

/**
 * 编码回调。
 */
public interface Callback {
    /**
     * 写入事件。
     *
     * @param event 事件代码
     * @param object 写入事件数据
     */
    void onEvent(int event, Object object);

    /**
     * 编码完成
     *
     * @param successful 编码是否成功
     * @param filePath 编码输出文件
     */
    void onComplete(boolean successful, String filePath);

    /**
     * 编码错误
     *
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onError(int errorCode, String errorMsg);
}
