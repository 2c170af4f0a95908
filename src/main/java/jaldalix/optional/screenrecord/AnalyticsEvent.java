/*
 * Builds one named analytics event from three string-keyed maps (categories, metrics and extra)
 * that chained setters fill, then hands the event to MonitorManager on flush. Each event starts
 * with since_start and since_stop metrics read from EventConstants when it is built. The typed
 * helpers send numbers to metrics and other values to categories. toJSONObject nests a JSON form
 * of each map beside event_name.
 */
package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEvent {

    /**
     * Passed to every PatchProxy.proxy call in this class. When a call returns a non-null result,
     * the method returns that result, or just returns if it is void, and skips its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Becomes the "category" object of toJSONObject. A second value under the same key replaces
     * the first, and the same holds for metrics and extra.
     */
    private Map<String, Object> category = new HashMap<>();
    private Map<String, Object> metrics = new HashMap<>();
    private Map<String, Object> extra = new HashMap<>();
    private String eventName;

    /**
     * Package-private, so code outside the package goes through create. The two timing metrics are
     * read here, so they reflect when the event was built, not when it is flushed.
     */
    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
        metrics.put("since_start", EventConstants.sinceStartMs());
        metrics.put("since_stop", EventConstants.sinceStopMs());
    }

    public static AnalyticsEvent create(String eventName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{eventName}, null, changeQuickRedirect, true,
                "873478efc63eb07bee3b0228ca8b8f12");
        if (result != null) {
            return (AnalyticsEvent) result.result;
        }
        return new AnalyticsEvent(eventName);
    }

    /**
     * Entries are merged over existing categories, so an incoming key overwrites the current
     * value. The map first passes through ZeusTransformUtils.wrapperContextForParams, tagged with
     * the plugin name.
     */
    @SuppressWarnings("unchecked")
    public AnalyticsEvent addCategories(Map<String, Object> map) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{map}, this, changeQuickRedirect, false,
                "be123d8ee14f0d1a8f034908637f8dd5");
        if (result != null) {
            return (AnalyticsEvent) result.result;
        }
        map = (Map<String, Object>) ZeusTransformUtils.wrapperContextForParams(map, Map.class, "jaldalix.plugin.screenrecord");
        category.putAll(map);
        return this;
    }

    public AnalyticsEvent addCategory(String key, Object value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{key, value}, this, changeQuickRedirect, false,
                "9f6b2529d9c9e304a2b10d459fac9f53");
        if (result != null) {
            return (AnalyticsEvent) result.result;
        }
        category.put(key, value);
        return this;
    }

    public AnalyticsEvent addMetric(String key, Object value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{key, value}, this, changeQuickRedirect, false,
                "9c94f388c95ae60ec1498456a0876555");
        if (result != null) {
            return (AnalyticsEvent) result.result;
        }
        metrics.put(key, value);
        return this;
    }

    public AnalyticsEvent addExtra(String key, Object value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{key, value}, this, changeQuickRedirect, false,
                "605af973a4da8e8308fb417742cea78e");
        if (result != null) {
            return (AnalyticsEvent) result.result;
        }
        extra.put(key, value);
        return this;
    }

    /**
     * A number goes to the metrics; anything else to the categories: a boolean or a string as it
     * is, another object (an enum such as MediaType or Quality) as its text.
     */
    public AnalyticsEvent put(String key, Object value) {
        // Number is checked first, so Integer, Long, Float and Double values all land in metrics;
        // for example, put("fps", 30) stores metric fps=30.
        if (value instanceof Number) {
            return addMetric(key, value);
        }
        // Null is stored as a null category here, before the fallback below, because
        // String.valueOf(null) would otherwise record the text "null".
        if (value == null || value instanceof Boolean || value instanceof String) {
            return addCategory(key, value);
        }
        // Any other object is stored as its toString text, so an enum constant is recorded under
        // its name.
        return addCategory(key, String.valueOf(value));
    }

    public AnalyticsEvent putValue(String key, Object value) {
        return put(key, value);
    }

    public AnalyticsEvent putBoolean(String key, boolean value) {
        // The boolean is boxed and kept as a Boolean in categories, not turned into text.
        return addCategory(key, value);
    }

    public AnalyticsEvent putLong(String key, long value) {
        return addMetric(key, value);
    }

    public AnalyticsEvent putDouble(String key, double value) {
        return addMetric(key, value);
    }

    public void flush() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "a8d1a33be672d0d228ec2d6855df97de") != null) {
            return;
        }
        // Reporting goes through the MonitorManager singleton. The event's maps are left as they
        // are.
        MonitorManager.getInstance().report(this);
    }

    public String getName() {
        return eventName;
    }

    public JSONObject getCategory() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "be796f54fb9713fdec4954a5dad856bf");
        if (result != null) {
            return (JSONObject) result.result;
        }
        // Each call builds a new JSONObject from the current entries.
        return new JSONObject(category);
    }

    public JSONObject getMetrics() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "bc6ab627571b556d54641496e6f4a62a");
        if (result != null) {
            return (JSONObject) result.result;
        }
        return new JSONObject(metrics);
    }

    public JSONObject getExtra() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "fa396b9bc6a58ecbea192edaff814da1");
        if (result != null) {
            return (JSONObject) result.result;
        }
        return new JSONObject(extra);
    }

    public JSONObject toJSONObject() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "6e485cf6dcd0c92939ad194f3f2fef61");
        if (result != null) {
            return (JSONObject) result.result;
        }
        // Built through the three getters, so a getter whose PatchProxy call returns a result
        // supplies that section.
        Map<String, Object> map = new HashMap<>();
        map.put("event_name", eventName);
        map.put("category", getCategory());
        map.put("metrics", getMetrics());
        map.put("extra", getExtra());
        return new JSONObject(map);
    }

}
