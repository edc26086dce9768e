/*
 * ListView with pull-to-refresh. dispatchTouchEvent tracks a drag that begins with the first row
 * visible and grows the header to half the drag distance. On release it either starts a refresh or
 * collapses the header. While refreshing is set, touches are not tracked until onRefreshComplete
 * clears it. The header's layout height is both its open size and the release threshold.
 */
package solvobex.jalsavel.cn.juossapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import solvobex.jalsavel.cn.juossapp.R;

/**
 * A ListView with pull-to-refresh: pulling the top of the list down past the header's height and
 * letting go shows the refreshing header and calls OnRefreshListener.onRefresh().
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView header;
    private final int headerHeight;
    private OnRefreshListener onRefreshListener;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = (TextView) LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
        // Read before the header is collapsed to 0, so this keeps the layout's full height as the
        // threshold.
        headerHeight = header.getLayoutParams().height;
        setHeaderHeight(0);
        // Passed as not selectable, so list item selection skips the header.
        addHeaderView(header, null, false);
    }

    public void setonRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Shows the refreshing header without calling the listener.
     */
    public void beganRefresh() {
        refreshing = true;
        header.setText("正在刷新...");
        setHeaderHeight(headerHeight);
    }

    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While refreshing, touches go straight to the list and the header stays open.
        if (!refreshing) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    // A pull counts only if position 0, the header, is visible when the finger
                    // goes down.
                    pulling = getFirstVisiblePosition() == 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pulling) {
                        // Example: with a 60 px header, a 150 px drag gives 75, which passes the
                        // threshold and shows "release"; upward drags clamp to 0.
                        int pulled = (int) Math.max(0, (ev.getY() - downY) / 2);
                        header.setText(pulled >= headerHeight ? "松开刷新" : "下拉刷新");
                        setHeaderHeight(pulled);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Decided by the header's current height, so pulling back under the threshold
                    // before release collapses it.
                    if (pulling && header.getLayoutParams().height >= headerHeight) {
                        // Opens the refreshing header before the listener runs.
                        beganRefresh();
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                    pulling = false;
                    break;
            }
        }
        // Every event still reaches ListView, so normal scrolling keeps working.
        return super.dispatchTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        // Needed so the changed height is applied on the next layout pass.
        header.requestLayout();
    }
}
