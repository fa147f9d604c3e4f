package andoird.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager. Children sit side by side, each measured to pageWidth, and the current page is
 * centred in the view.
 */
public final class AndroidView extends ViewGroup
{
    private int pageWidth;
    private boolean pendingScroll;
    private int currentPage;
    private int targetPage;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchState;
    private int touchSlop;
    private float lastTouchX;
    private float lastTouchY;
    private int maxVelocity;
    private boolean longPressPending;
    private int requestedWidth;

    // Scroll offset that centres the given page in the view.
    private int scrollForPage(int i) {
        // With a measured width of 1000 and pageWidth 800, page 2 gives 1600 - 100 = 1500.
        return pageWidth * i - (getMeasuredWidth() - pageWidth) / 2;
    }

    private void enableChildrenCache() {
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
    }

    /**
     * currentPage is not changed here. The target is committed in computeScroll once the scroller
     * finishes. Duration is 2 ms per pixel, so a 300 px move takes 600 ms.
     */
    private void scrollToPage(int i) {
        enableChildrenCache();
        boolean z = i != currentPage;
        targetPage = i;
        View focusedChild = getFocusedChild();
        // Focus is dropped only when leaving the page that holds it.
        if (focusedChild != null && z && focusedChild == getChildAt(currentPage)) {
            focusedChild.clearFocus();
        }
        int i2 = scrollForPage(i) - getScrollX();
        scroller.startScroll(getScrollX(), 0, i2, 0, Math.abs(i2) * 2);
        invalidate();
    }

    @Override
    public final void addFocusables(ArrayList arrayList, int i) {
        // 17 and 66 are View.FOCUS_LEFT and FOCUS_RIGHT. Only the current page and the neighbour
        // in that direction are offered. Needs at least one child.
        getChildAt(currentPage).addFocusables(arrayList, i);
        if (i == 17) {
            if (currentPage > 0) {
                getChildAt(currentPage - 1).addFocusables(arrayList, i);
            }
        } else if (i == 66 && currentPage < getChildCount() - 1) {
            getChildAt(currentPage + 1).addFocusables(arrayList, i);
        }
    }

    @Override
    public final void computeScroll() {
        // While the animation runs, each frame posts the next one. When it ends, a pending
        // targetPage (-1 means none) becomes currentPage.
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
    public final boolean dispatchUnhandledMove(View view, int i) {
        boolean z = true;
        // When focus search runs off the current page, this moves one page. At either end it falls
        // back to super.
        if (i == 17) {
            if (getCurrentPage() > 0) {
                scrollToPage(getCurrentPage() - 1);
                return z;
            }
        } else if (i == 66 && getCurrentPage() < getChildCount() - 1) {
            scrollToPage(getCurrentPage() + 1);
            return z;
        }
        z = super.dispatchUnhandledMove(view, i);
        return z;
    }

    final int getCurrentPage() {
        return currentPage;
    }

    public final int getPageWidth() {
        return pageWidth;
    }

    @Override
    protected final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int childCount = getChildCount();
        int i5 = 0;
        for (int i6 = 0; i6 < childCount; i6++) {
            View childAt = getChildAt(i6);
            // Children with visibility 8 (GONE) get no slot and take no width.
            if (childAt.getVisibility() != 8) {
                int measuredWidth = childAt.getMeasuredWidth();
                childAt.layout(i5, 0, i5 + measuredWidth, childAt.getMeasuredHeight());
                i5 += measuredWidth;
            }
        }
    }

    @Override
    protected final void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // -1 means "use the full width". The result never exceeds the view's own measured width.
        pageWidth = requestedWidth == -1 ? getMeasuredWidth() : requestedWidth;
        pageWidth = Math.min(pageWidth, getMeasuredWidth());
        int childCount = getChildCount();
        for (int i3 = 0; i3 < childCount; i3++) {
            // 1073741824 is MeasureSpec.EXACTLY. Every child is forced to exactly pageWidth; the
            // height spec is passed through unchanged.
            getChildAt(i3).measure(MeasureSpec.makeMeasureSpec(pageWidth, 1073741824), i2);
        }
        // Deferred until here because scrollForPage needs this pass's measured widths.
        if (pendingScroll) {
            scrollTo(scrollForPage(currentPage), 0);
            pendingScroll = false;
        }
    }

    @Override
    protected final boolean onRequestFocusInDescendants(int i, Rect rect) {
        // Focus goes to the page being scrolled to, if any.
        getChildAt(targetPage != -1 ? targetPage : currentPage).requestFocus(i, rect);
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
        // Actions: 0 down, 1 up, 2 move, 3 cancel. touchState is 0 at rest and 1 while dragging
        // horizontally.
        switch (action) {
            case 0:
                // Stops a running snap so the finger catches the page where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = x;
                break;
            case 1:
                if (touchState == 1) {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in px per second, capped at maxVelocity. A positive value means
                    // the finger moved right, which goes to the previous page.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    int xVelocity = (int) velocityTracker.getXVelocity();
                    if (xVelocity > 1000 && currentPage > 0) {
                        scrollToPage(currentPage - 1);
                    } else if (xVelocity < -1000 && currentPage < getChildCount() - 1) {
                        scrollToPage(currentPage + 1);
                    } else {
                        // Snap to the neighbouring page once dragged past an eighth of the width
                        int pageScroll = scrollForPage(currentPage);
                        int i = currentPage;
                        // With a width of 800 the threshold is 100 px either side of the centred
                        // offset.
                        int page = getScrollX() < pageScroll - getWidth() / 8 ? Math.max(0, i - 1) : getScrollX() > (getWidth() / 8) + pageScroll ? Math.min(getChildCount() - 1, i + 1) : i;
                        scrollToPage(page);
                    }
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                }
                // Any release ends a drag, even one that never started.
                touchState = 0;
                break;
            case 2:
                if (touchState == 0) {
                    int abs = (int) Math.abs(x - lastTouchX);
                    int abs2 = (int) Math.abs(y - lastTouchY);
                    // Only horizontal movement past touchSlop starts a drag. Vertical movement
                    // past slop only cancels a pending long press.
                    boolean z = abs > touchSlop;
                    boolean z2 = abs2 > touchSlop;
                    if (z || z2) {
                        if (z) {
                            touchState = 1;
                            enableChildrenCache();
                        }
                        if (longPressPending) {
                            longPressPending = false;
                            getChildAt(currentPage).cancelLongPress();
                        }
                    }
                } else if (touchState == 1) {
                    // A positive delta (finger moving left) scrolls toward later pages.
                    int delta = (int) (lastTouchX - x);
                    lastTouchX = x;
                    // Dragging beyond the first or last page moves at half speed
                    if (getScrollX() < 0 || getScrollX() > getChildAt(getChildCount() - 1).getLeft()) {
                        delta /= 2;
                    }
                    scrollBy(delta, 0);
                }
                break;
            case 3:
                // Cancel leaves the position where it is, with no snap.
                touchState = 0;
                break;
        }
        return true;
    }

    @Override
    public final boolean requestChildRectangleOnScreen(View view, Rect rect, boolean z) {
        // Returns true for other pages or while a scroll is running, so ancestors do not bring
        // them into view.
        return indexOfChild(view) != currentPage || !scroller.isFinished();
    }

    public final void setCurrentPage(int i) {
        // Clamped to a valid page. With no children this gives 0.
        currentPage = Math.max(0, Math.min(i, getChildCount() - 1));
        scrollTo(scrollForPage(currentPage), 0);
        invalidate();
    }

    public final void setPageWidth(int i) {
        // Takes effect at the next measure pass.
        requestedWidth = i;
    }

    protected AndroidView(Context context) {
        super(context);
        scroller = new Scroller(context);
        targetPage = -1;
        requestedWidth = -1;
        maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }
}
