// Stand-in for the host SDK's own delegate service (the host's HostService implementation): its
// crash-reporter delegate keeps the custom tags in memory (there is no crash reporter here).
package com.bytedance.ttgame.tob.common.host.impl;

import com.bytedance.ttgame.tob.common.host.delegate.api.HostService;
import com.bytedance.ttgame.tob.common.host.delegate.api.NpthDelegate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostDelegateService implements HostService {

    /** The crash reporter's tags, key to value. */
    public static final class TagKeeper implements NpthDelegate {
        private final Map<String, String> tags = new ConcurrentHashMap<>();

        @Override
        public void addOrReplaceTag(String key, String value) {
            tags.put(key, value);
        }
    }

    private final TagKeeper npthDelegate = new TagKeeper();

    @Override
    public TagKeeper getNpthDelegate() {
        return npthDelegate;
    }
}
