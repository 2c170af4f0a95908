/*
 * Reports free space on the data partition in whole megabytes.
 */
package jaldalix.optional.screenrecord

import android.os.Environment
import android.os.StatFs

fun getAvailableStorageMb(): Long {
    val path = Environment.getDataDirectory()
    val statFs = StatFs(path.path)
    val blockSize = statFs.blockSizeLong
    val availableBlocks = statFs.availableBlocksLong
    // Blocks times block size gives bytes, and dividing twice by 1024 truncates to whole
    // megabytes. For example, 1000 blocks of 4096 bytes is 4,096,000 bytes, which becomes 4000 KB
    // and then 3 MB.
    return availableBlocks * blockSize / KILOBYTE / KILOBYTE
}

private const val KILOBYTE = 1024
