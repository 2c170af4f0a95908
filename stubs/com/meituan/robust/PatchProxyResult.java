// Stand-in for the hot-patch framework's result holder (com.meituan.robust.PatchProxyResult): what a
// patched method returned.
package com.meituan.robust;

public class PatchProxyResult {
    public Object result;

    public PatchProxyResult(Object result) {
        this.result = result;
    }
}
