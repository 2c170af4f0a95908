package jaldalix.optional.screenrecord

import android.content.Intent

data class MediaProjectData2(
    val requestCode: Int,
    val resultCode: Int,
    val intent: Intent?
) {
    /**
     * The output is labelled MediaProjectData, not MediaProjectData2.
     */
    override fun toString(): String {
        return "MediaProjectData(requestCode=$requestCode, resultCode=$resultCode, intent=$intent)"
    }
}
