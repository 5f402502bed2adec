/*
 * A RecyclerView that slides a header view up and a footer view down out of sight after enough
 * downward scrolling, brings them back on upward scrolling, and asks an ILoadMore listener for
 * more items near the end of the list. setHeaderView and setFooterView measure each view once and
 * keep its height. setOnScrollListener then builds the inner listener, which owns all scroll state
 * and reads those heights when it is created. The views and a LinearLayoutManager must therefore
 * be set before that call, and the methods that delegate to the listener only work after it.
 */
package com.drarivia.app.classes;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.adapters.EbayItemsAdapter;
import com.drarivia.app.interfaces.ILoadMore;

public class QuickReturnRecyclerView extends RecyclerView {

    private View mHeaderView, mFooterView;
    private int mHeaderViewHeight, mFooterViewHeight;
    private boolean mHasHeader = false, mHasFooter = false;
    private ILoadMore mLoadMoreListener;
    /**
     * Stays null until setOnScrollListener runs, so allItemsCompletelyVisible and
     * returnHeaderFooterToInitial depend on that call.
     */
    QuickReturnScrollListener mScrollListener;

    public QuickReturnRecyclerView(Context context) {
        super(context);
        init();
    }

    public QuickReturnRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickReturnRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {}

    public void setOnScrollListener(){
        // The cast requires a LinearLayoutManager to be set on this view already; each call adds
        // another listener without removing an earlier one.
        mScrollListener = new QuickReturnScrollListener((LinearLayoutManager)this.getLayoutManager());
        addOnScrollListener(mScrollListener);
    }

    public QuickReturnRecyclerView setFooterView(View footerView) {
        this.mFooterView = footerView;
        // A view without layout params is rejected with an exception instead of being measured
        // with defaults.
        if (mFooterView.getLayoutParams() == null) {
            throw new RuntimeException("The return view need to be put in a FrameLayout");
        } else {
            measureView(mFooterView);

            // Read once here; the listener moves the footer down by this height plus 2 pixels to
            // hide it.
            mFooterViewHeight = mFooterView.getMeasuredHeight();

            mHasFooter = true;

            return this;
        }
    }

    public QuickReturnRecyclerView setHeaderView(View headerView) {
        this.mHeaderView = headerView;
        if (mHeaderView.getLayoutParams() == null) {
            throw new RuntimeException("The header view need to be put in a FrameLayout");
        } else {
            measureView(mHeaderView);

            mHeaderViewHeight = mHeaderView.getMeasuredHeight();

            mHasHeader = true;

            return this;
        }
    }

    /**
     * Measures a view outside a layout pass so its natural height is known. A positive fixed
     * height gives an exact spec; anything else gives an unspecified spec, so the view reports its
     * content height.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();

        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        view.measure(childWidthSpec, childHeightSpec);
    }

    public QuickReturnRecyclerView setLoadMoreListener(ILoadMore loadMoreListener){
        this.mLoadMoreListener = loadMoreListener;
        return this;
    }

    public void scrollToBottom(){
        scrollToPosition(getLayoutManager().getItemCount() - 1);
    }

    public void scrollToTop(){
        scrollToPosition(0);
    }

    public boolean hasHeader() {
        return mHasHeader;
    }

    public boolean hasFooter() {
        return mHasFooter;
    }

    public boolean allItemsCompletelyVisible(){
        return mScrollListener.allItemsCompletelyVisible();
    }

    public void returnHeaderFooterToInitial(){
        mScrollListener.returnHeaderFooterToInitial();
    }

    public boolean hasBottomPadding(){
        // Works only when the adapter is an EbayItemsAdapter; any other adapter fails the cast.
        return (((EbayItemsAdapter)getAdapter()).lastItemIsPadding());
    }

    public void checkIfShouldLoadMore(){
        LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
        int visibleItemCount = getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // Example: 30 items, 8 child views and first visible 22 give 30 - 8 = 22 <= 22, so
        // onLoadMore(true) is called; first visible 21 does not trigger it.
        if ((totalItemCount - visibleItemCount) <= firstVisibleItemPosition || firstVisibleItemPosition == NO_POSITION) {
            mLoadMoreListener.onLoadMore(true);
        }
    }

    private class QuickReturnScrollListener extends RecyclerView.OnScrollListener {
        private int mFirstVisibleItem, mVisibleItemCount;
        /**
         * Both distances are fixed when the listener is constructed, so header and footer must be
         * set before setOnScrollListener.
         */
        private int mOffscreenFooterDistance = mFooterViewHeight + 2;
        private int mOffscreenHeaderDistance = -(mHeaderViewHeight + 2);
        private int mScrolledY;
        private boolean mIsDown = false, mOffScreen;
        private int previousTotal = 0;
        private int visibleThreshold = 2;
        private int mTotalItemCount;
        private LinearLayoutManager mLinearLayoutManager;
        private TimeInterpolator mShowInterpolator = new DecelerateInterpolator();
        private TimeInterpolator mHideInterpolator = new AccelerateInterpolator();
        private static final int TOUCH_THRESHOLD = 30;
        private static final int HEADER_ANIMATION_TIME = 150;
        private static final int FOOTER_ANIMATION_TIME = 250;

        public QuickReturnScrollListener(LinearLayoutManager linearLayoutManager) {
            mLinearLayoutManager = linearLayoutManager;
        }

        /**
         * Counts the positions from first to last visible, inclusive, and compares that with the
         * adapter count. For example, first 0, last 9 and 10 items give 10 == 10, which is true;
         * 11 items give false.
         */
        public boolean allItemsCompletelyVisible(){
            int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
            mTotalItemCount = mLinearLayoutManager.getItemCount();

            return (mTotalItemCount == (lastVisibleItemPosition - firstVisibleItemPosition + 1));
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Check this first to ensure that if we change scroll direction, we update the state no matter what.
            boolean isDown = dy > 0;
            // A dy of zero counts as upward, so it also resets the count after a downward move.
            if (mIsDown != isDown) {
                mIsDown = isDown;
                mScrolledY = 0;
            }

            mScrolledY += dy;

            mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
            mVisibleItemCount = recyclerView.getChildCount();
            mTotalItemCount = mLinearLayoutManager.getItemCount();

            // At the top of the list never hide; scrolling up there always passes the threshold.
            if (mFirstVisibleItem == 0) {
                if (mIsDown)
                    return;
                else
                    mScrolledY = TOUCH_THRESHOLD + 1;
            }

            // Example: downward moves of 12, 12 and 10 pixels add up to 34, which is past 30, so
            // the views hide on the third event. Later downward events pass too but change nothing
            // while mOffScreen is true.
            if (Math.abs(mScrolledY) > TOUCH_THRESHOLD) {
                TimeInterpolator interpolator = null;

                boolean ensureOffScreenState = (mIsDown && !mOffScreen),
                        ensureOnScreenState = (!mIsDown && mOffScreen),
                        animate = false;

                // Both stay 0 when showing, so the animation returns the views to their resting
                // place.
                float headerYTranslation = 0;
                float footerYTranslation = 0;

                if (ensureOffScreenState) {
                    headerYTranslation = mOffscreenHeaderDistance;
                    footerYTranslation = mOffscreenFooterDistance;

                    interpolator = mHideInterpolator;

                    mOffScreen = true;
                    animate = true;
                } else if (ensureOnScreenState) {
                    interpolator = mShowInterpolator;

                    // we're on the way back up.
                    mOffScreen = false;
                    animate = true;
                }


                if (animate) {
                    if (mHasHeader)
                        mHeaderView.animate()
                                .setDuration(HEADER_ANIMATION_TIME)
                                .translationY(headerYTranslation);
                    if (mHasFooter)
                        mFooterView.animate()
                                .setInterpolator(interpolator)
                                .setDuration(FOOTER_ANIMATION_TIME)
                                .translationY(footerYTranslation);
                }
            }

            if(mLoadMoreListener.isInTransaction()){
                if (mTotalItemCount > previousTotal) {
                    previousTotal = mTotalItemCount;
                }
            }

            // Example: 30 items, 8 visible and first visible 20 give 22 <= 22, so
            // onLoadMore(false) fires. The listener is used without a null check, so
            // setLoadMoreListener must come before the first scroll.
            if (!mLoadMoreListener.isInTransaction() && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + visibleThreshold)) {
                mLoadMoreListener.onLoadMore(false);
            }
        }

        /**
         * Snaps the views back without animation and clears the direction and distance, so the
         * next scroll starts counting from zero.
         */
        public void returnHeaderFooterToInitial(){
            if(mHasHeader)
                mHeaderView.setTranslationY(0);
            if(mHasFooter)
                mFooterView.setTranslationY(0);
            mOffScreen = false;
            mScrolledY = 0;
            mIsDown = false;
        }
    }
}
