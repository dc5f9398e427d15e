/*
 * A touch listener drags one view with the finger, tilts it with the drag and reports progress
 * from -1 to 1 through DismissCallback. On release past a quarter-width boundary it animates the
 * view off-screen and reports the side; otherwise it springs the view back and reports a click if
 * it barely moved. swipeLeft and swipeRight start the same exit animation without touch. The
 * view's position, size and parent width are read once in the constructor, so the view must
 * already be laid out and attached to a ViewGroup.
 */
package com.android.slidingmenu.swype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Generates visual feedback when swiping left or right.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    private static final String TAG = SwipeDismissListener.class.getSimpleName();

    private final float originalX;

    private final float originalY;

    private final int viewHeight;

    private final Object dismissToken;

    private final int parentWidth;

    private final DismissCallback callback;

    private float downX;
    private float downY;
    private float currentX;
    private float currentY;

    private float rotationDegrees;

    /**
     * -1 means no finger is down; isTouching and the pointer-up handling rely on this value.
     */
    private int activePointerId = -1;

    private View targetView = null;

    private final int touchAbove = 0;
    private final int touchBelow = 1;

    private int touchPosition;

    private final int viewWidth;

    private final Object lock = new Object();

    private final float halfWidth;

    /**
     * Set for the whole exit animation, so swipeLeft and swipeRight do nothing while a dismissal
     * is running.
     */
    private boolean animating = false;

    public float getLeftBoundary() {
        // For a parent 400 wide, the boundaries are 100 and 300; the view counts as swiped once
        // its centre passes one of them.
        return parentWidth * 1 / 4f;
    }

    public float getRightBoundary() {
        return parentWidth * 3 / 4f;
    }

    private float getOvershoot() {
        // The extra distance lets the rotated view clear the edge: a width of 100 gives 100/0.707
        // - 100, about 41.4.
        return viewWidth / cos45 - viewWidth;
    }

    public void swipeLeft() {
        if (!animating) {
            animateDismiss(true, originalY, 200);
        }
    }

    public void swipeRight() {
        if (!animating) {
            animateDismiss(false, originalY, 200);
        }
    }

    public boolean isTouching() {
        return activePointerId != -1;
    }

    public PointF getPosition() {
        return new PointF(currentX, currentY);
    }

    protected interface DismissCallback {

        void onDismissed();

        void onDismissedLeft(Object dismissCookie);

        void onDismissedRight(Object dismissCookie);

        void onClick(Object dismissCookie);

        void onSwipeProgress(float progress);
    }

    public SwipeDismissListener(View targetView, Object dismissToken, float rotationDegrees, DismissCallback callback) {

        this.targetView = targetView;

        originalX = targetView.getX();
        originalY = targetView.getY();
        viewHeight = targetView.getHeight();

        viewWidth = targetView.getWidth();
        halfWidth = viewWidth / 2f;
        this.dismissToken = dismissToken;

        parentWidth = ((ViewGroup) targetView.getParent()).getWidth();

        this.rotationDegrees = rotationDegrees;

        this.callback = callback;
    }

    /**
     * Builds a line through the start point and the current drag point and evaluates it at x = d,
     * so the view leaves along the direction it was dragged.
     */
    private float predictY(int d) {
        float[] x = {originalX, currentX};
        float[] y = {originalY, currentY};

        LinearRegression lr = new LinearRegression(x, y);
        return (float) lr.slope() * d + (float) lr.intercept();
    }

    /**
     * The result is at most 2 * rotationDegrees, scaled by how far from the left edge the view
     * started; rotationDegrees 15 and originalX 0 give 30. The sign depends on which half was grabbed
     * and on the exit side.
     */
    private float exitRotation(boolean left) {
        float maxRotation = 2 * rotationDegrees;
        float rotation = (maxRotation * (parentWidth - originalX) / parentWidth);

        if (touchPosition == touchBelow) {
            rotation = -rotation;
        }

        if (left) {
            rotation = -rotation;
        }

        return rotation;
    }

    private boolean isSwipedLeft() {
        return currentX + halfWidth < getLeftBoundary();
    }

    private boolean isSwipedRight() {
        return currentX + halfWidth > getRightBoundary();
    }

    private float computeProgress() {
        if (isSwipedLeft()) {
            return -1f;
        } else if (isSwipedRight()) {
            return 1f;
        }

        // normal progress
        final float rightBoundary = getRightBoundary();
        final float leftBoundary = getLeftBoundary();
        final float fullMove = rightBoundary - leftBoundary;
        // Example: with boundaries 100 and 300 and the view centre at 250, this gives (250 - 100)
        // / 200 = 0.75, which maps to 0.5 below.
        final float midPoint = (currentX + halfWidth - leftBoundary) / fullMove;

        // center around 0
        return midPoint * 2 - 1;
    }

    /**
     * Moves the view past the parent edge by the overshoot and applies the exit rotation. When the
     * animation ends it calls onDismissed before the side-specific callback and then clears
     * animating.
     */
    public void animateDismiss(final boolean toLeft, float endY, final long duration) {
        animating = true;

        float outX;
        if (toLeft) {
            outX = -viewWidth - getOvershoot();
        } else {
            outX = parentWidth + getOvershoot();
        }

        targetView.animate().setDuration(duration).setInterpolator(new AccelerateInterpolator()).x(outX).y(endY).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (toLeft) {
                    callback.onDismissed();
                    callback.onDismissedLeft(dismissToken);
                } else {
                    callback.onDismissed();
                    callback.onDismissedRight(dismissToken);
                }
                animating = false;
            }
        }).rotation(exitRotation(toLeft));
    }

    /**
     * This field initializer runs before the constructor body, so getOvershoot always sees the
     * computed cosine.
     */
    private float cos45 = (float) Math.cos(Math.toRadians(45));

    private boolean finishSwipe() {
        if (isSwipedLeft()) {
            // The short 100 ms animation follows the predicted y at the exit edge, so the view
            // keeps the angle of the drag.
            animateDismiss(true, predictY(-viewWidth), 100);
            callback.onSwipeProgress(-1f);
        } else if (isSwipedRight()) {
            animateDismiss(false, predictY(parentWidth), 100);
            callback.onSwipeProgress(1f);
        } else {
            float delta = Math.abs(currentX - originalX);

            // Resetting to 0 makes the next ACTION_DOWN reload currentX and currentY from the
            // view's actual position.
            downX = currentX = 0F;
            downY = currentY = 0F;

            targetView.animate().setDuration(200).setInterpolator(new OvershootInterpolator(1.5f)).x(originalX).y(originalY).rotation(0f);

            callback.onSwipeProgress(0f);

            // A total horizontal movement under 4 pixels is treated as a tap, not a swipe.
            if (delta < 4) {
                callback.onClick(dismissToken);
            }
        }

        // The return value is not used by onTouch, which always returns true.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_POINTER_UP:

                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // Only two pointers are tracked: when the active one lifts, the other of index
                    // 0 and 1 takes over.
                    pointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(pointerIndex);
                }

                break;

            case MotionEvent.ACTION_DOWN:

                activePointerId = event.getPointerId(0);
                boolean success = false;
                float x = 0;
                float y = 0;
                try {
                    // The pointer id is passed where an index is expected, so an
                    // IllegalArgumentException is caught and logged, and the down position is not
                    // recorded.
                    x = event.getX(activePointerId);

                    y = event.getY(activePointerId);
                    success = true;
                } catch (IllegalArgumentException exception) {

                    Log.w(TAG, "Exception in onTouch(view, event) : " + activePointerId, exception);
                }
                if (success) {
                    downX = x;
                    downY = y;

                    if (currentX == 0F) {
                        currentX = targetView.getX();
                    }
                    if (currentY == 0F) {
                        currentY = targetView.getY();
                    }

                    // y is in the view's own coordinates, so this tells whether the upper or the
                    // lower half was grabbed; the lower half flips the tilt direction.
                    touchPosition = (y < viewHeight / 2) ? touchAbove : touchBelow;
                }

                if (v != null && v.getParent() != null) {
                    // Stops the parent from taking over the gesture while the view is being
                    // dragged.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }

                break;

            case MotionEvent.ACTION_UP:

                activePointerId = -1;
                finishSwipe();

                if (v != null && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;

            case MotionEvent.ACTION_CANCEL:

                // A cancel releases the pointer but leaves the view where it is, because
                // finishSwipe is not called here.
                activePointerId = -1;

                if (v != null && v.getParent() != null) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }

                break;

            case MotionEvent.ACTION_MOVE:
                pointerIndex = event.findPointerIndex(activePointerId);
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);

                // Event coordinates are relative to the view, which moves with the finger, so x -
                // downX stays the step since the last move and is added to the running position.
                float dx = x - downX;
                float dy = y - downY;
                currentX += dx;
                currentY += dy;

                // Rotation is in degrees: a drag across the whole parent width gives 2 *
                // rotationDegrees, the same scale as exitRotation.
                float rotation = (currentX - originalX) * rotationDegrees * 2 / parentWidth;
                if (touchPosition == touchBelow) {
                    rotation = -rotation;
                }

                targetView.setX(currentX);
                targetView.setY(currentY);
                targetView.setRotation(rotation);

                // The progress is reported on every move, so the callback sees -1 or 1 as soon as
                // a boundary is crossed, even before release.
                callback.onSwipeProgress(computeProgress());
                break;
        }

        return true;
    }
}
