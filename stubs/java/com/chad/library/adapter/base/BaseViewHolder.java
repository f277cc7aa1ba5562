// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder: a RecyclerView.ViewHolder that
// caches child views by id, offers chained setters, and records which child ids report clicks
// (addOnClickListener) and which child views are nested lists whose taps are not reported
// (setNestView). listener.OnItemChildClickListener reads both sets.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final Set<Integer> childClickViewIds = new LinkedHashSet<>();
    private final Set<Integer> nestViewIds = new LinkedHashSet<>();
    BaseQuickAdapter adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setImageResource(int viewId, int imageResId) {
        ImageView view = getView(viewId);
        view.setImageResource(imageResId);
        return this;
    }

    /**
     * Registers child ids whose taps are reported to a listener.OnItemChildClickListener on the
     * RecyclerView. When this holder's adapter has a BaseQuickAdapter.OnItemChildClickListener,
     * the child's click also goes to it.
     */
    public BaseViewHolder addOnClickListener(int... viewIds) {
        for (int id : viewIds) {
            childClickViewIds.add(id);
            final BaseQuickAdapter.OnItemChildClickListener listener =
                    adapter == null ? null : adapter.getOnItemChildClickListener();
            View view = getView(id);
            if (listener != null && view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemChildClick(adapter, v, position);
                        }
                    }
                });
            }
        }
        return this;
    }

    /** Marks child views (nested lists) whose taps the row's child-click listener ignores. */
    public BaseViewHolder setNestView(int... viewIds) {
        for (int id : viewIds) {
            nestViewIds.add(id);
        }
        return this;
    }

    /** Child ids registered with addOnClickListener (read by listener.OnItemChildClickListener). */
    public Set<Integer> getChildClickViewIds() {
        return childClickViewIds;
    }

    /** Child ids registered with setNestView (read by listener.OnItemChildClickListener). */
    public Set<Integer> getNestViews() {
        return nestViewIds;
    }
}
