/*
 * Holds the request code, result code and intent of one activity result.
 */
package jaldalix.optional.screenrecord

import android.content.Intent

data class MediaProjectData(
    val requestCode: Int,
    val resultCode: Int,
    val intent: Intent?
)
