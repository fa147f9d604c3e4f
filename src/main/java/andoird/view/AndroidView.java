/*
 * Pages its children horizontally: onMeasure forces every child to pageWidth, onLayout lines them
 * up left to right, and scroll offsets centre one page in the view. Flings, drag releases and
 * arrow moves past a page edge all go through scrollToPage, which records targetPage and starts
 * the Scroller. computeScroll then steps the scroll each frame and commits targetPage to
 * currentPage only when the animation ends. setCurrentPage jumps without animating.
 */
package andoird.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public final class AndroidView extends ViewGroup
{
    /**
     * Set during onMeasure and never wider than this view.
     */
    private int pageWidth;
    /**
     * When true, the next onMeasure jumps the scroll to currentPage and then clears this flag.
     */
    private boolean pendingScroll;
    private int currentPage;
    /**
     * Page a running animation is heading to, or -1 when nothing waits to be committed.
     */
    private int targetPage;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchState;
    private int touchSlop;
    private float lastTouchX;
    private float lastTouchY;
    private int maxVelocity;
    private boolean longPressPending;
    /**
     * Set by setPageWidth and read at the next onMeasure; -1 means use the full measured width.
     */
    private int requestedWidth;

    // Scroll offset that centres the given page in the view.
    private int scrollForPage(int page) {
        // Example: measured width 480, pageWidth 400 and page 2 give 800 - 40 = 760, which leaves
        // a 40-pixel margin on each side.
        return pageWidth * page - (getMeasuredWidth() - pageWidth) / 2;
    }

    private void enableChildrenCache() {
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
    }

    /**
     * currentPage keeps its old value until computeScroll sees the Scroller finish.
     */
    private void scrollToPage(int page) {
        enableChildrenCache();
        boolean changing = page != currentPage;
        targetPage = page;
        View focusedChild = getFocusedChild();
        // Focus is dropped only when leaving the page that holds it.
        if (focusedChild != null && changing && focusedChild == getChildAt(currentPage)) {
            focusedChild.clearFocus();
        }
        int distance = scrollForPage(page) - getScrollX();
        // The duration is two milliseconds per pixel, so a 300-pixel move lasts 600 ms.
        scroller.startScroll(getScrollX(), 0, distance, 0, Math.abs(distance) * 2);
        invalidate();
    }

    @Override
    public final void addFocusables(ArrayList views, int direction) {
        // Only the current page and the neighbour in that direction are offered. Needs at least
        // one child.
        getChildAt(currentPage).addFocusables(views, direction);
        if (direction == FOCUS_LEFT) {
            if (currentPage > 0) {
                getChildAt(currentPage - 1).addFocusables(views, direction);
            }
        } else if (direction == FOCUS_RIGHT && currentPage < getChildCount() - 1) {
            getChildAt(currentPage + 1).addFocusables(views, direction);
        }
    }

    @Override
    public final void computeScroll() {
        // While the Scroller runs, each frame moves to its position and posts another redraw, so
        // this method keeps being called.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (targetPage != -1) {
            currentPage = targetPage;
            targetPage = -1;
            setChildrenDrawnWithCacheEnabled(false);
        }
    }

    @Override
    public final boolean dispatchUnhandledMove(View view, int direction) {
        // Arrow moves that focus cannot make inside the page turn the page instead; at the first
        // or last page the default handling applies.
        if (direction == FOCUS_LEFT) {
            if (getCurrentPage() > 0) {
                scrollToPage(getCurrentPage() - 1);
                return true;
            }
        } else if (direction == FOCUS_RIGHT && getCurrentPage() < getChildCount() - 1) {
            scrollToPage(getCurrentPage() + 1);
            return true;
        }
        return super.dispatchUnhandledMove(view, direction);
    }

    final int getCurrentPage() {
        return currentPage;
    }

    public final int getPageWidth() {
        return pageWidth;
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        // With pageWidth 400 and three visible children, the pages span 0-400, 400-800 and
        // 800-1200, all top-aligned.
        int childLeft = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Children that are GONE get no slot and take no width.
            if (child.getVisibility() != GONE) {
                int measuredWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + measuredWidth, child.getMeasuredHeight());
                childLeft += measuredWidth;
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured width of 480 with a request of 500 gives 480, a request of 300 gives
        // 300, and -1 gives 480.
        pageWidth = requestedWidth == -1 ? getMeasuredWidth() : requestedWidth;
        pageWidth = Math.min(pageWidth, getMeasuredWidth());
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Every child is forced to exactly pageWidth; the height spec is passed through
            // unchanged.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        if (pendingScroll) {
            scrollTo(scrollForPage(currentPage), 0);
            pendingScroll = false;
        }
    }

    @Override
    protected final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // During an animation, focus goes to the page being scrolled to. Returns false whether or
        // not the child took focus.
        getChildAt(targetPage != -1 ? targetPage : currentPage).requestFocus(direction, previouslyFocusedRect);
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(motionEvent);
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // touchState is 0 at rest and 1 while dragging horizontally.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touching stops a running animation where it is, and currentPage keeps its old
                // value.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == 1) {
                    // Velocity is in pixels per second. A positive value means the finger moved
                    // right, which goes to the previous page; a fling must pass 1000 and have a
                    // page to go to.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    int xVelocity = (int) velocityTracker.getXVelocity();
                    if (xVelocity > 1000 && currentPage > 0) {
                        scrollToPage(currentPage - 1);
                    } else if (xVelocity < -1000 && currentPage < getChildCount() - 1) {
                        scrollToPage(currentPage + 1);
                    } else {
                        // Snap to the neighbouring page once dragged past an eighth of the width
                        int pageScroll = scrollForPage(currentPage);
                        // Example: width 480 gives a margin of 60. With pageScroll 760, scrollX
                        // 690 picks the previous page, 830 picks the next one, and anything from
                        // 700 to 820 stays put.
                        int page = getScrollX() < pageScroll - getWidth() / 8 ? Math.max(0, currentPage - 1) : getScrollX() > (getWidth() / 8) + pageScroll ? Math.min(getChildCount() - 1, currentPage + 1) : currentPage;
                        scrollToPage(page);
                    }
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                }
                touchState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 0) {
                    int dx = (int) Math.abs(x - lastTouchX);
                    int dy = (int) Math.abs(y - lastTouchY);
                    boolean movedX = dx > touchSlop;
                    boolean movedY = dy > touchSlop;
                    // Movement on either axis cancels a pending long press, but only horizontal
                    // movement starts a drag.
                    if (movedX || movedY) {
                        if (movedX) {
                            touchState = 1;
                            enableChildrenCache();
                        }
                        if (longPressPending) {
                            longPressPending = false;
                            getChildAt(currentPage).cancelLongPress();
                        }
                    }
                } else if (touchState == 1) {
                    int delta = (int) (lastTouchX - x);
                    lastTouchX = x;
                    // Dragging beyond the first or last page moves at half speed
                    if (getScrollX() < 0 || getScrollX() > getChildAt(getChildCount() - 1).getLeft()) {
                        delta /= 2;
                    }
                    scrollBy(delta, 0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = 0;
                break;
        }
        return true;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(View view, Rect rect, boolean immediate) {
        // Returns true without scrolling when the child is not the current page or an animation is
        // running; returns false for the current page at rest.
        return indexOfChild(view) != currentPage || !scroller.isFinished();
    }

    public final void setCurrentPage(int page) {
        // With three children, 5 becomes 2 and -3 becomes 0; with no children the result is 0.
        // targetPage is left alone.
        currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        scrollTo(scrollForPage(currentPage), 0);
        invalidate();
    }

    public final void setPageWidth(int width) {
        requestedWidth = width;
    }

    protected AndroidView(Context context) {
        super(context);
        scroller = new Scroller(context);
        targetPage = -1;
        requestedWidth = -1;
        maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    /**
     * Adds the saved page to the superclass state; the constructor reads fields in the same order
     * that writeToParcel writes them.
     */
    public static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        int savedPage = -1;

        SavedState(Parcel parcel) {
            super(parcel);
            savedPage = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(savedPage);
        }
    }
}
