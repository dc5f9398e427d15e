package com.android.slidingmenu.swype;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A stack of cards made by an adapter. The adapter's first item is the top card: the user drags it
 * left or right, or a caller swipes it through getTopCardListener(). Up to MAX_VISIBLE cards are
 * laid out on top of each other, placed by their layout gravity (centred by default).
 *
 * A card that leaves reports removeFirstObjectInAdapter and then onLeftCardExit or
 * onRightCardExit with its item; the listener removes that item from the data and notifies the
 * adapter, and the stack is laid out again from the adapter. A notification that leaves the item
 * in place puts its card back on top.
 */
public class SwipeFlingAdapterView extends MeasuredAdapterView<Adapter> {

    public interface OnFlingListener {

        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        /** -1 at the left boundary, 0 in the middle, 1 at the right boundary. */
        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {

        void onItemClicked(int itemPosition, Object dataObject);
    }

    private static final int MAX_VISIBLE = 4;

    /** At this many items or fewer the fling listener hears onAdapterAboutToEmpty. */
    private static final int MIN_ADAPTER_STACK = 6;

    /** The tilt, in degrees, of a card dragged across half the view. */
    private static final float ROTATION_DEGREES = 15f;

    private Adapter adapter;

    private OnFlingListener flingListener;

    private OnItemClickListener itemClickListener;

    private View topCard;

    private SwipeDismissListener topCardListener;

    private boolean inLayout = false;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public SwipeFlingAdapterView(Context context) {
        super(context);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        requestLayout();
    }

    public void setFlingListener(OnFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** The top card's view, or null when the stack is empty. */
    @Override
    public View getSelectedView() {
        return topCard;
    }

    /** The top card's swipe handler (swipeLeft, swipeRight), or null when the stack is empty. */
    public SwipeDismissListener getTopCardListener() {
        return topCardListener;
    }

    @Override
    public void requestLayout() {
        // Adding the cards during layout must not ask for another layout.
        if (!inLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null) {
            return;
        }

        inLayout = true;
        final int count = adapter.getCount();

        if (count == 0) {
            removeAllViewsInLayout();
            topCard = null;
            topCardListener = null;
        } else if (topCard != null && topCardListener != null && topCardListener.isTouching()
                && indexOfChild(topCard) >= 0) {
            // The top card is being dragged: it stays under the finger, and only the cards
            // below it are made again.
            removeViewsInLayout(0, indexOfChild(topCard));
            addCards(1, count);
        } else {
            removeAllViewsInLayout();
            addCards(0, count);
            attachTopCard();
        }

        inLayout = false;

        if (count <= MIN_ADAPTER_STACK && flingListener != null) {
            flingListener.onAdapterAboutToEmpty(count);
        }
    }

    /**
     * Adds the cards of positions first up to MAX_VISIBLE, each under the ones before it, so the
     * adapter's first item is the last child and is drawn on top.
     */
    private void addCards(int first, int count) {
        final int last = Math.min(count, MAX_VISIBLE);
        for (int position = first; position < last; position++) {
            View card = adapter.getView(position, null, this);
            addCard(card);
        }
    }

    private void addCard(View card) {
        ViewGroup.LayoutParams given = card.getLayoutParams();
        FrameLayout.LayoutParams params;
        if (given == null) {
            params = generateDefaultLayoutParams();
        } else if (given instanceof FrameLayout.LayoutParams) {
            params = (FrameLayout.LayoutParams) given;
        } else {
            params = generateLayoutParams(given);
        }
        addViewInLayout(card, 0, params, true);

        int horizontal = getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin;
        int vertical = getPaddingTop() + getPaddingBottom() + params.topMargin + params.bottomMargin;
        card.measure(getChildMeasureSpec(getWidthMeasureSpec(), horizontal, params.width),
                getChildMeasureSpec(getHeightMeasureSpec(), vertical, params.height));

        Rect container = new Rect(getPaddingLeft() + params.leftMargin, getPaddingTop() + params.topMargin,
                getWidth() - getPaddingRight() - params.rightMargin,
                getHeight() - getPaddingBottom() - params.bottomMargin);
        Rect frame = new Rect();
        int gravity = params.gravity == -1 ? Gravity.CENTER : params.gravity;
        Gravity.apply(gravity, card.getMeasuredWidth(), card.getMeasuredHeight(), container, frame,
                getLayoutDirection());
        card.layout(frame.left, frame.top, frame.right, frame.bottom);
    }

    /** Makes the top card draggable; it must be laid out already. */
    private void attachTopCard() {
        if (getChildCount() == 0) {
            topCard = null;
            topCardListener = null;
            return;
        }

        topCard = getChildAt(getChildCount() - 1);
        topCardListener = new SwipeDismissListener(topCard, adapter.getItem(0), ROTATION_DEGREES,
                new SwipeDismissListener.DismissCallback() {

                    @Override
                    public void onDismissed() {
                        topCard = null;
                        topCardListener = null;
                        if (flingListener != null) {
                            flingListener.removeFirstObjectInAdapter();
                        }
                    }

                    @Override
                    public void onDismissedLeft(Object dismissCookie) {
                        if (flingListener != null) {
                            flingListener.onLeftCardExit(dismissCookie);
                        }
                    }

                    @Override
                    public void onDismissedRight(Object dismissCookie) {
                        if (flingListener != null) {
                            flingListener.onRightCardExit(dismissCookie);
                        }
                    }

                    @Override
                    public void onClick(Object dismissCookie) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClicked(0, dismissCookie);
                        }
                    }

                    @Override
                    public void onSwipeProgress(float progress) {
                        if (flingListener != null) {
                            flingListener.onScroll(progress);
                        }
                    }
                });
        topCard.setOnTouchListener(topCardListener);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new FrameLayout.LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof FrameLayout.LayoutParams;
    }
}
