// Stand-in for SmartRefreshLayout 1.0.x's SmartRefreshLayout: a FrameLayout around one scrolling
// child (its first child, a RecyclerView in the app). Dragging down by at least 60 dp while the
// child is at its top, then lifting the finger, starts a refresh (OnRefreshListener.onRefresh);
// dragging up by 60 dp while the child is at its end starts a load-more (OnLoadmoreListener.onLoadmore).
// Unless setEnableAutoLoadmore(false), a user scroll of a RecyclerView child that reaches its end
// also starts a load-more (layout alone never does). A started refresh/load-more gives no new
// callback of its kind until finishRefresh()/finishLoadmore(); setEnableRefresh(false) /
// setEnableLoadmore(false) block that kind until re-enabled. While dragged, the child follows
// the finger at half the distance; no header or footer is drawn.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean enableAutoLoadmore = true;
    private boolean refreshing;
    private boolean loading;
    private float downX;
    private float downY;
    private int pull = NONE;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 60 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setEnableAutoLoadmore(boolean enable) {
        enableAutoLoadmore = enable;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadmore() {
        loading = false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && enableAutoLoadmore && !recyclerView.canScrollVertically(1)) {
                        startLoadmore();
                    }
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pull = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                pull = pullDirection(ev);
                break;
            default:
                break;
        }
        return pull != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pull = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pull == NONE) {
                    pull = pullDirection(ev);
                }
                if (pull != NONE && content != null) {
                    float dy = ev.getY() - downY;
                    content.setTranslationY(pull == PULL_DOWN ? Math.max(0, dy) / 2 : Math.min(0, dy) / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                if (pull == PULL_DOWN && dy >= triggerDistance) {
                    startRefresh();
                } else if (pull == PULL_UP && -dy >= triggerDistance) {
                    startLoadmore();
                }
                endPull(content);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endPull(content);
                return true;
            default:
                return true;
        }
    }

    /** PULL_DOWN / PULL_UP once a mostly vertical drag past the touch slop can start that kind, else NONE. */
    private int pullDirection(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        View content = getChildAt(0);
        if (content == null || Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return NONE;
        }
        if (dy > 0 && enableRefresh && !refreshing && refreshListener != null && !content.canScrollVertically(-1)) {
            return PULL_DOWN;
        }
        if (dy < 0 && enableLoadmore && !loading && loadmoreListener != null && !content.canScrollVertically(1)) {
            return PULL_UP;
        }
        return NONE;
    }

    private void endPull(View content) {
        pull = NONE;
        if (content != null) {
            content.setTranslationY(0);
        }
    }

    private void startRefresh() {
        if (enableRefresh && !refreshing && refreshListener != null) {
            refreshing = true;
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadmore() {
        if (enableLoadmore && !loading && loadmoreListener != null) {
            loading = true;
            loadmoreListener.onLoadmore(this);
        }
    }
}
