/*
 * Holds two style switches for the screen-record pages, read from the settings JSON stored under
 * screen_record_ab_config. load parses that entry into this class. When parsing yields null, it
 * falls back to a fresh instance with both styles at their default of 0.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser;
import com.google.gson.annotations.SerializedName;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class ScreenRecordAbConfig {
    public static final int PAGE_STYLE_DEFAULT = 0;
    public static final int PAGE_STYLE_ALTERNATE = 1;

    public static final int EDIT_ICON_STYLE_DEFAULT = 0;
    public static final int EDIT_ICON_STYLE_ALTERNATE = 1;

    public static final String AB_CONFIG_KEY = "screen_record_ab_config";

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * JSON key page_style: 0 selects the default page and 1 the alternate one.
     */
    @SerializedName("page_style")
    public int pageStyle = PAGE_STYLE_DEFAULT;

    @SerializedName("edit_icon_style")
    public int editIconStyle = EDIT_ICON_STYLE_DEFAULT;

    public static ScreenRecordAbConfig load() {
        // Static method, so the proxy gets null as the instance and true as the static flag; a
        // non-null result supplies the config directly.
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true,
                "0eaa690259a4feec65e547fcf43e238f");
        if (result != null) {
            return (ScreenRecordAbConfig) result.result;
        }
        ScreenRecordAbConfig config = (ScreenRecordAbConfig) ZeusTransformUtils.preCheckCast(
                SettingsJsonParser.parse(ScreenRecordAbConfig.class, AB_CONFIG_KEY),
                ScreenRecordAbConfig.class, "jaldalix.plugin.screenrecord");
        if (config == null) {
            config = new ScreenRecordAbConfig();
        }
        return config;
    }
}
