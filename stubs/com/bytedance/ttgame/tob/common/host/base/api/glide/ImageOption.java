// Stand-in for the host SDK's image load options (com.bytedance.ttgame.tob.common.host.base.api.glide.ImageOption).
package com.bytedance.ttgame.tob.common.host.base.api.glide;

import android.widget.ImageView;

public class ImageOption {
    private final int roundCorner;
    private final ImageView.ScaleType scaleType;

    private ImageOption(Builder builder) {
        roundCorner = builder.roundCorner;
        scaleType = builder.scaleType;
    }

    /** Corner radius in px; 0 for square corners. */
    public int getRoundCorner() {
        return roundCorner;
    }

    /** null keeps the view's own scale type. */
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public static class Builder {
        private int roundCorner;
        private ImageView.ScaleType scaleType;

        public Builder roundCorner(int px) {
            roundCorner = px;
            return this;
        }

        public Builder scaleType(ImageView.ScaleType type) {
            scaleType = type;
            return this;
        }

        public ImageOption build() {
            return new ImageOption(this);
        }
    }
}
