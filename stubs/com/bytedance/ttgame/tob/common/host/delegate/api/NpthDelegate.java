// Stand-in for the host's crash-reporter delegate (the type HostService.getNpthDelegate() returns):
// custom tags that go with every crash report.
package com.bytedance.ttgame.tob.common.host.delegate.api;

public interface NpthDelegate {
    void addOrReplaceTag(String key, String value);
}
