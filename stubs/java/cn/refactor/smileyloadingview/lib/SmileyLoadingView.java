/*
 * Draws an arc smile with two eye points. After start() it turns with the uptime clock, about 90
 * degrees at 250 ms, and each draw schedules the next until stop().
 */
package cn.refactor.smileyloadingview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for SmileyLoadingView (cn.refactor.smileyloadingview.lib): a loading spinner drawn as a
 * smile (an arc under two eyes) that turns once a second between start() and stop().
 */
public class SmileyLoadingView extends View {
    private static final long TURN_MILLIS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mFace = new RectF();
    private boolean mRunning;
    private long mStartTime;

    public SmileyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(0xFFFFA000);
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public void stop() {
        mRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float radius = size / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mPaint.setStrokeWidth(stroke);
        mFace.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.save();
        if (mRunning) {
            long elapsed = (SystemClock.uptimeMillis() - mStartTime) % TURN_MILLIS;
            canvas.rotate(360f * elapsed / TURN_MILLIS, cx, cy);
        }
        canvas.drawArc(mFace, 20, 140, false, mPaint);
        canvas.drawPoint(cx - radius / 2f, cy - radius / 2f, mPaint);
        canvas.drawPoint(cx + radius / 2f, cy - radius / 2f, mPaint);
        canvas.restore();

        if (mRunning) {
            postInvalidateOnAnimation();
        }
    }
}
