/*
 * The checked flag picks both the track colour and the thumb side in onDraw, and every state
 * change calls invalidate to redraw. performClick flips the state before calling the listener, so
 * the listener receives the new value.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch drawn as a track with a thumb. A click toggles it while it is enabled and
 * tells the listener; setChecked only changes the state, so the listener hears the user alone.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private static final int COLOR_ON = 0xFF2E7D32;
    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_THUMB = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Setting the same value does nothing, so no redraw happens.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    /**
     * Disabling blocks toggling in performClick and dims the drawing to alpha 110 of 255.
     */
    public void setEnable(boolean enable) {
        setEnabled(enable);
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        if (isEnabled()) {
            setChecked(!checked);
            if (listener != null) {
                listener.onCheckedChanged(checked);
            }
        }
        // super is called even when disabled, so a registered OnClickListener still runs.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 by 28 dp, and resolveSize honours exact or at-most specs; at
        // density 2 the default is 96 by 56 pixels.
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int alpha = isEnabled() ? 255 : 110;
        // Half the height makes the track ends semicircles. At height 56 the radius is 28, the
        // thumb radius is 22.4, and the thumb centre sits at x 28 when off or at width minus 28
        // when on.
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        // setColor also resets alpha to the colour's own, so alpha must be set after each
        // setColor.
        paint.setAlpha(alpha);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(COLOR_THUMB);
        paint.setAlpha(alpha);
        canvas.drawCircle(checked ? getWidth() - radius : radius, radius, radius * 0.8f, paint);
    }
}
