// Stand-in for the plug-in framework's fragment base (com.volcengine.zeus.fragment.ZeusFragmentV4):
// a support-library Fragment whose inflater and resources the framework would point at the plug-in.
// The plug-in shares the app's resources here, so it is the plain support Fragment, plus the
// requireView() that support-fragment 28.0.0 lacks.
package com.volcengine.zeus.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public class ZeusFragmentV4 extends Fragment {

    /** The fragment's view; throws while there is none (before onCreateView, after onDestroyView). */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view now");
        }
        return view;
    }
}
