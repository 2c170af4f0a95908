// Stand-in for the hot-patch framework's dispatcher (com.meituan.robust.PatchProxy): a call goes to
// the patch only when a redirect is installed and supports it; otherwise the original body runs.
package com.meituan.robust;

public final class PatchProxy {
    private PatchProxy() {
    }

    /** Returns null (run the original body) unless {@code redirect} is installed and supports the call. */
    public static PatchProxyResult proxy(Object[] args, Object thisOrNull, ChangeQuickRedirect redirect,
                                         boolean isStatic, String methodHash) {
        if (redirect == null || !redirect.isSupport(methodHash, args)) {
            return null;
        }
        return new PatchProxyResult(redirect.accessDispatch(methodHash, args));
    }
}
