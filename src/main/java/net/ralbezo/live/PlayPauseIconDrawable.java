/*
 * Draws either two rounded pause bars or a play triangle in one solid colour, centred on the
 * drawable's bounds, with every size converted from dp through the activity. The intrinsic size
 * reported to layouts comes from the constructor, not from the shape drawn.
 */
package net.ralbezo.live;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class PlayPauseIconDrawable extends Drawable {
    public final MainActivity activity;
    public final int color;
    public final boolean pause;
    public final int width;
    public final int height;
    public PlayPauseIconDrawable(MainActivity activity, int color, boolean pause, int width, int height) {
        this.activity = activity;
        this.color = color;
        this.pause = pause;
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas) {
        // A fresh anti-aliased paint is built on each draw from the fixed colour.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Each bar is barWidth wide (2.3dp) and the bars sit barSpacing (2.6dp) apart, both 9dp tall
        // around the centre.
        if (pause) {
            float barWidth = activity.dp(2.3F);
            float h = activity.dp(9F);
            float barSpacing = activity.dp(2.6F);
            float radius = activity.dp(1.1F);
            // With a dp factor of 1 and cx 12, the left bar spans 8.4 to 10.7 and the right 13.3
            // to 15.6, leaving a 2.6 gap centred on cx.
            RectF left = new RectF(cx - barSpacing / 2F - barWidth, cy - h / 2F, cx - barSpacing / 2F, cy + h / 2F);
            RectF right = new RectF(cx + barSpacing / 2F, cy - h / 2F, cx + barSpacing / 2F + barWidth, cy + h / 2F);
            canvas.drawRoundRect(left, radius, radius, paint);
            canvas.drawRoundRect(right, radius, radius, paint);
        } else {
            float w = activity.dp(8F);
            float h = activity.dp(9F);
            Path path = new Path();
            // The base sits at 0.4w left of centre and the tip 0.6w right, so with w 8 the
            // triangle spans cx-3.2 to cx+4.8, shifted right of centre.
            path.moveTo(cx - w * 0.4F, cy - h / 2F);
            path.lineTo(cx + w * 0.6F, cy);
            path.lineTo(cx - w * 0.4F, cy + h / 2F);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because only the shape's pixels are painted.
        return android.graphics.PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
