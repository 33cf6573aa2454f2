/*
 * Stand-in for the pull-to-refresh layout with load-more (the in.srain.cube ptr load-more fork, which
 * no registry serves). There is no pull gesture: autoRefresh() starts a refresh, and, once load-more
 * is enabled, a list child scrolled to its last item starts a load-more. The header shows while
 * refreshing, the footer while loading more; refreshComplete() ends either.
 */
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;


public class PtrFrameLayout extends FrameLayout {

    public interface PtrHandler {
        void onLoadMore(PtrFrameLayout frame);

        void onRefreshBegin(PtrFrameLayout frame);
    }

    /** A view that follows the refresh: the header and footer views. */
    public interface PtrUIHandler {
    }

    private PtrHandler handler;
    private View header;
    private View footer;
    private boolean busy;
    private boolean loadMoreEnable;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof AbsListView)) continue;
            ((AbsListView) getChildAt(i)).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {
                    // Once per end reached: busy holds until refreshComplete.
                    if (state != SCROLL_STATE_IDLE || busy || !loadMoreEnable
                            || view.getLastVisiblePosition() != view.getCount() - 1) return;
                    begin(footer);
                    handler.onLoadMore(PtrFrameLayout.this);
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                }
            });
        }
    }

    public void setHeaderView(View view) {
        header = view;
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void setFooterView(View view) {
        footer = view;
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** The header and footer are shown and hidden by this layout itself; nothing more to tell them. */
    public void addPtrUIHandler(PtrUIHandler uiHandler) {
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    /** No close animation here: the footer hides at once whatever the duration. */
    public void setDurationToCloseFooter(int duration) {
    }

    public void autoRefresh() {
        begin(header);
        handler.onRefreshBegin(this);
    }

    public void refreshComplete() {
        busy = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void begin(View shown) {
        busy = true;
        shown.setVisibility(VISIBLE);
    }
}
