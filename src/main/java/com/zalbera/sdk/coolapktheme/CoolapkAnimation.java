/*
 * A full-window overlay that takes a snapshot of the activity's decor view, draws it over the live
 * UI, and erases a growing circle from it, so the UI underneath shows through from one point
 * outward. create() finds the centre of a source view by adding up positions along its parent
 * chain, and the constructor works out the largest radius needed. start() takes the snapshot, adds
 * the overlay to the decor view and runs a float animator from 0 to that radius. Each frame stores
 * the radius and redraws. When the animator ends, the callback runs and the overlay removes
 * itself, releasing the bitmap, the root reference and the paint.
 */
package com.zalbera.sdk.coolapktheme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class CoolapkAnimation extends View {

    private float mStartX;
    private float mStartY;
    private ViewGroup mRootView;
    private Bitmap mBackground;
    private Paint mPaint;

    private int mMaxRadius;
    private int mCurrentRadius;

    private long mDuration;

    private boolean isStarted;

    private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener;
    private Animator.AnimatorListener mAnimatorListener;
    private OnAnimationEndListener mOnAnimationEndListener;

    /**
     * The context must unwrap to an Activity. The maximum radius is computed here from the decor
     * view's current bounds, so it does not follow later resizes.
     */
    private CoolapkAnimation(Context context, float x, float y) {
        super(context);
        mRootView = (ViewGroup) getActivityFromContext(context).getWindow().getDecorView();
        mStartX = x;
        mStartY = y;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        updateMaxRadius();
        initListener();
    }

    /**
     * Unwraps base contexts until one is an Activity. A chain that ends at a context that is not a
     * wrapper throws instead of returning null.
     */
    private Activity getActivityFromContext(Context context){
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return  (Activity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }

        throw new RuntimeException("Activity not found!");
    }

    /**
     * Integer halves truncate. A view at absolute (100, 200) sized 61x40 gives a start point of
     * (130, 220).
     */
    public static CoolapkAnimation create(View view) {
        Context context = view.getContext();
        int viewHalfWidth = view.getWidth() / 2;
        int viewHalfHeight = view.getHeight() / 2;
        float x = CoolapkAnimation.getAbsoluteX(view) + viewHalfWidth;
        float y = CoolapkAnimation.getAbsoluteY(view) + viewHalfHeight;

        return new CoolapkAnimation(context, x, y);
    }

    /**
     * The isStarted flag stops a second animator while one is running; the end listener clears it.
     * The snapshot is taken before the overlay is added, so the overlay itself is not captured.
     */
    public void start() {
        if (!isStarted) {
            isStarted = true;
            updateBackground();
            attachToRootView();
            getAnimator().start();
        }
    }

    /**
     * Read only when start() builds the animator, so it must be set first; if never set it stays
     * 0.
     */
    public CoolapkAnimation setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * The end callback runs the user listener before detaching. The update listener truncates the
     * float value to whole pixels and uses postInvalidate, which may be called from any thread.
     */
    private void initListener() {
        mAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOnAnimationEndListener != null) {
                    mOnAnimationEndListener.onAnimationEnd();
                }

                isStarted = false;

                detachFromRootView();
            }
        };
        mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                CoolapkAnimation.this.mCurrentRadius = (int) value;

                CoolapkAnimation.this.postInvalidate();
            }
        };
    }

    /**
     * The start point splits the root into four rectangles, and the farthest root corner is the
     * far corner of the rectangle with the longest diagonal. For a 1080x1920 root and a start
     * point of (540, 1600), the top rectangles measure 540x1600 with a diagonal of about 1688.7.
     * That gives mMaxRadius 1688, so the final circle clears the whole snapshot.
     */
    private void updateMaxRadius() {
        RectF rectLT = new RectF(
                0, 0,
                mStartX, mStartY
        );
        RectF rectRT = new RectF(
                rectLT.right, 0,
                mRootView.getRight(), rectLT.bottom
        );
        RectF rectLB = new RectF(
                0, rectLT.bottom,
                rectLT.right, mRootView.getBottom()
        );
        RectF rectRB = new RectF(
                rectLB.right, rectLT.bottom,
                mRootView.getRight(), rectLB.bottom
        );

        double diagonalLengthLT = Math.sqrt(Math.pow(rectLT.width(), 2) + Math.pow(rectLT.height(), 2));
        double diagonalLengthRT = Math.sqrt(Math.pow(rectRT.width(), 2) + Math.pow(rectRT.height(), 2));
        double diagonalLengthLB = Math.sqrt(Math.pow(rectLB.width(), 2) + Math.pow(rectLB.height(), 2));
        double diagonalLengthRB = Math.sqrt(Math.pow(rectRB.width(), 2) + Math.pow(rectRB.height(), 2));

        mMaxRadius = (int) Math.max(Math.max(diagonalLengthLT, diagonalLengthRT), Math.max(diagonalLengthLB, diagonalLengthRB));
        Log.v("max", String.valueOf(mMaxRadius));
    }

    /**
     * MATCH_PARENT keeps the overlay's coordinates aligned with the snapshot and the start point.
     * Adding it as the last child makes it draw on top.
     */
    private void attachToRootView() {
        // The overlay covers the whole root.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRootView.addView(this);
    }

    /**
     * Each step is guarded by a null check, so a repeated call does nothing more.
     */
    private void detachFromRootView() {
        if (mRootView != null) {
            mRootView.removeView(this);
            mRootView = null;
        }
        if (mBackground != null) {
            if (!mBackground.isRecycled()) {
                mBackground.recycle();
            }
            mBackground = null;
        }
        if (mPaint != null) {
            mPaint = null;
        }
    }

    /**
     * Recycles any earlier snapshot, then reads the drawing cache and creates a bitmap from it
     * while caching is briefly enabled.
     */
    private void updateBackground() {
        if (mBackground != null && !mBackground.isRecycled()) {
            mBackground.recycle();
        }

        mRootView.setDrawingCacheEnabled(true);

        mBackground = mRootView.getDrawingCache();
        mBackground = Bitmap.createBitmap(mBackground);

        mRootView.setDrawingCacheEnabled(false);
    }

    /**
     * Adds getX (which includes translation) for the view and each View ancestor. It stops at the
     * first parent that is not a View. A view at x=20 inside a parent at x=100 inside a root at 0
     * gives 120.
     */
    private static float getAbsoluteX(View view) {
        float x = view.getX();
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof View) {
            return x + getAbsoluteX((View) parent);
        }

        return x;
    }
    private static float getAbsoluteY(View view) {
        float y = view.getY();
        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof View) {
            return y + getAbsoluteY((View) parent);
        }

        return y;
    }

    /**
     * Takes every touch, so nothing underneath gets input while the overlay is attached.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * The offscreen layer lets the CLEAR circle make only the snapshot's pixels transparent, which
     * exposes the real views beneath. restoreToCount then draws the layer back onto the canvas.
     * The API check picks the saveLayer overload that fits each platform level.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int sc;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        } else {
            sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }

        canvas.drawBitmap(mBackground, 0, 0, null);
        canvas.drawCircle(mStartX, mStartY, mCurrentRadius, mPaint);

        canvas.restoreToCount(sc);
    }

    /**
     * A new animator is built on each start, reading mDuration and mMaxRadius at that moment.
     */
    private ValueAnimator getAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, mMaxRadius).setDuration(mDuration);
        animator.addUpdateListener(mAnimatorUpdateListener);
        animator.addListener(mAnimatorListener);

        return animator;
    }

    /**
     * Returns this so it can be chained after create() and setDuration().
     */
    public CoolapkAnimation setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
        mOnAnimationEndListener = onAnimationEndListener;
        return this;
    }
}
