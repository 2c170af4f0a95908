// Stand-in for the hot-patch framework's redirect hook (com.meituan.robust.ChangeQuickRedirect):
// a patch installs one in a class's static changeQuickRedirect field to take over its methods.
package com.meituan.robust;

public interface ChangeQuickRedirect {
    /** Whether this redirect takes over the method with the given hash for these arguments. */
    boolean isSupport(String methodHash, Object[] args);

    /** Runs the patched method and returns its result. */
    Object accessDispatch(String methodHash, Object[] args);
}
