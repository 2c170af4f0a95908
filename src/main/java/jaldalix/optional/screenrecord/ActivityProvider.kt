/*
 * Supplies the current Activity on demand, which may be null.
 */
package jaldalix.optional.screenrecord

import android.app.Activity

/**
 * Activity 动态获取
 */
interface ActivityProvider {
    fun getActivity(): Activity?
}
