// Stand-in for the host SDK's image loader interface
// (com.bytedance.ttgame.tob.common.host.base.api.glide.IImageLoaderService). Host side:
// HostImageLoaderService.
package com.bytedance.ttgame.tob.common.host.base.api.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface IImageLoaderService extends IService {
    /** Loads the picture at {@code path} (an image, or a video's frame) into {@code target}. */
    void loadBitmap(Context context, String path, ImageView target, ImageOption option);
}
