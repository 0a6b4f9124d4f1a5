/*
 * Implements a finger signature pad. Touch events grow a smoothed Path that is drawn live and then
 * stamped onto an offscreen bitmap when the finger lifts. onSizeChanged creates that bitmap and
 * its Canvas, and onDraw, touch_up and clear all use them, so they only work once the view has a
 * size. setPaint is the only place that sets the stroke paint, so it must be called before any
 * drawing. mSigned records whether a stroke has been committed since creation or the last clear,
 * and getSignature hands out a snapshot of the bitmap only in that case.
 */
package fr.syvato.derogation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    public int width;
    public int height;
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    private boolean mSigned;
    Context context;
    /**
     * The blue outline of a 30-pixel circle that follows the finger while drawing; it is never
     * written to the bitmap.
     */
    private Paint circlePaint;
    private Path circlePath;

    /**
     * The minimum travel in pixels along either axis before a move adds to the path; smaller
     * jitter is dropped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * The last accepted touch point. It is the control point of the next curve segment and the end
     * of the final line.
     */
    private float mX, mY;

    /**
     * Used when the view is inflated from a layout; its setup matches the code-only constructor
     * below.
     */
    public DrawingView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context=c;

        // we set a new Path
        mPath = new Path();

        // and we set a new Paint with the desired attributes
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);
    }

    public DrawingView(Context context) {
        super(context);
        this.context=context;

        // we set a new Path
        mPath = new Path();

        // and we set a new Paint with the desired attributes
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // your Canvas will draw onto the defined Bitmap
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the mPath with the mPaint on the canvas when onDraw
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        // Committed strokes come from the bitmap. The stroke still in progress and the finger
        // circle are drawn over them on each frame.
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath( circlePath,  circlePaint);
    }

    private void touch_start(float x, float y) {
        // Each touch-down starts a fresh stroke, because earlier strokes already live in the
        // bitmap.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Starting from (10,10), a move to (60,10) gives dx=50, so a curve is added with control
        // point (10,10) ending at the midpoint (35,10). Ending each segment on a midpoint keeps
        // the joints between segments smooth.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;

            circlePath.reset();
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
        }
    }

    private void touch_up() {
        // The stroke closes at the last accepted point, not at the lift point: after moves up to
        // x=160, a lift at x=200 still ends the line at 160.
        mPath.lineTo(mX, mY);
        circlePath.reset();
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
        // This is set even for a tap with no movement, which commits a zero-length path.
        mSigned = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only down, move and up are handled; other actions, such as cancel, leave the path as it
        // is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void clear() {
        // The bitmap is cleared to transparent rather than white, so an emptied pad gives a fully
        // transparent bitmap.
        mBitmap.eraseColor(Color.TRANSPARENT);
        mSigned = false;
        invalidate();
    }

    public Bitmap getSignature() {
        // The immutable copy is detached from later strokes or a clear. Null means nothing was
        // drawn since creation or the last clear.
        return mSigned ? mBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
    }
}
