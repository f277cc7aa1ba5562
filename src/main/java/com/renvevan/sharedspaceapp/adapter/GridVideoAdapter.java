/*
 * Feeds a RecyclerView grid from a list of LocalMedia items plus one trailing add tile.
 * getItemCount adds that tile only while the list is shorter than selectMax, and getItemViewType
 * treats position list.size() as the add tile, so the two must agree. Picture tiles load the media
 * path with Glide. Taps go either to the add-picture callback or to the optional item listener.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.PublishActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the pictures or video chosen for a post. While fewer than selectMax are chosen, the
 * last tile is an "add" tile that opens the picker through onAddPicClickListener.
 */
public class GridVideoAdapter extends RecyclerView.Adapter<GridVideoAdapter.ViewHolder> {

    public static final int TYPE_ADD = 1;
    public static final int TYPE_PICTURE = 2;

    private LayoutInflater mInflater;
    private PublishActivity publishActivity;
    /**
     * setList stores the caller's list reference and does not notify the RecyclerView, so the
     * caller must refresh the adapter after changing it.
     */
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * For example, with 9, three items give 4 tiles with the add tile at position 3, and nine
     * items give 9 tiles and no add tile.
     */
    private int selectMax = 9;
    private onAddPicClickListener mOnAddPicClickListener;
    private OnItemClickListener mItemClickListener;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public GridVideoAdapter(Context context, PublishActivity publishActivity, onAddPicClickListener mOnAddPicClickListener) {
        this.mInflater = LayoutInflater.from(context);
        this.publishActivity = publishActivity;
        this.mOnAddPicClickListener = mOnAddPicClickListener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.mItemClickListener = l;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView fiv;

        ViewHolder(View view) {
            super(view);
            fiv = view.findViewById(R.id.fiv);
        }
    }

    @Override
    public int getItemCount() {
        if (list.size() < selectMax) {
            return list.size() + 1;
        } else {
            return list.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowAddItem(position)) {
            return TYPE_ADD;
        } else {
            return TYPE_PICTURE;
        }
    }

    private boolean isShowAddItem(int position) {
        return position == list.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Both view types use the same layout, and only onBindViewHolder tells them apart.
        View view = mInflater.inflate(R.layout.item_grid_video, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            //添加按钮
            viewHolder.fiv.setImageResource(android.R.drawable.ic_input_add);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This callback is called without a null check, so the constructor must be
                    // given one.
                    mOnAddPicClickListener.onAddPicClick();
                }
            });
        } else {
            //已选的图片或视频
            LocalMedia media = list.get(position);
            Glide.with(publishActivity)
                    .load(media.getPath())
                    .centerCrop()
                    .into(viewHolder.fiv);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // getAdapterPosition is read at click time, so it stays current after
                        // items move. It can be NO_POSITION (-1) while the holder is being
                        // removed.
                        mItemClickListener.onItemClick(viewHolder.getAdapterPosition(), v);
                    }
                }
            });
        }
    }
}
