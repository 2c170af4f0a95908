// Stand-in for the host SDK's own image loader (the host's IImageLoaderService implementation, an
// image library in the real host): decodes on the host's disk thread (a video's first frame, or an
// image file) and sets the bitmap on the main thread, with the option's scale type and round corners.
package com.bytedance.ttgame.tob.common.host.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bytedance.ttgame.tob.common.host.base.api.glide.IImageLoaderService;
import com.bytedance.ttgame.tob.common.host.base.api.glide.ImageOption;
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;

import java.util.Map;
import java.util.WeakHashMap;

public class HostImageLoaderService implements IImageLoaderService {
    private static final String TAG = "HostImageLoader";

    /** The path each view waits for; touched on the main thread only. */
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    @Override
    public void loadBitmap(Context context, String path, ImageView target, ImageOption option) {
        if (option != null && option.getScaleType() != null) {
            target.setScaleType(option.getScaleType());
        }
        if (option != null && option.getRoundCorner() > 0) {
            final float radius = option.getRoundCorner();
            target.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            target.setClipToOutline(true);
        }
        // The view may be recycled for another path before the bitmap is ready.
        pending.put(target, path);
        AppExecutors.getInstance().diskIO().execute(() -> {
            final Bitmap bitmap = decode(path);
            AppExecutors.getInstance().mainThread().execute(() -> {
                if (path != null && path.equals(pending.get(target))) {
                    pending.remove(target);
                    target.setImageBitmap(bitmap);
                }
            });
        });
    }

    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            return bitmap;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            ALogger.w(TAG, "no picture in " + path + ": " + e.getMessage());
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }
}
