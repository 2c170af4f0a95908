/*
 * Builds one log event as a name plus a parameter map, stamped at construction with the time since
 * the shared start and stop marks, and hands itself to the MonitorManager singleton on flush.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.EventConstants.EVENT_NAME_KEY;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Monitor {

    private static final String TAG = "Monitor";

    private String eventName;
    private Map<String, Object> params;

    Monitor(final String eventName) {
        this.params = new HashMap<>();
        this.eventName = eventName;
        this.params.put(EventConstants.SINCE_START_KEY, EventConstants.sinceStartMs());
        this.params.put(EventConstants.SINCE_STOP_KEY, EventConstants.sinceStopMs());
    }

    public static Monitor create(final String eventName) {
        return new Monitor(eventName);
    }

    public Monitor put(final String key, final Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Params are copied after the name, so a params entry under EVENT_NAME_KEY overrides eventName
     * in the output.
     */
    public JSONObject toJSONObject() {
        final Map<String, Object> map = new HashMap<>();
        map.put(EVENT_NAME_KEY, eventName);
        if (params != null) {
            map.putAll(params);
        }
        return new JSONObject(map);
    }

    public void flush() {
        MonitorManager.getInstance().report(this);
    }

    /**
     * Existing keys, including the two timing stamps, are overwritten by entries of the same name.
     */
    public void putAll(final Map<String, Object> extraParams) {
        if (extraParams != null) {
            this.params.putAll(extraParams);
        }
    }
}
