/*
 * Builds the thumbnail grid in code: setList clears the view, opens a new horizontal row every
 * three URLs and gives each cell an equal weight, so three cells share a row's width. Glide loads
 * each URL into its cell. Each cell's click handler reads the listener field at tap time, so a
 * listener set or changed after setList still takes effect, and with none set a tap does nothing.
 */
package com.renvevan.sharedspaceapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Shows a post's thumbnails as square images, three to a row. A tap on an image reports its index
 * in the list to the OnItemClickListener set at that moment.
 */
public class MultiImageView extends LinearLayout {

    private static final int MAX_PER_ROW = 3;

    private OnItemClickListener mOnItemClickListener;
    //图片间距
    private int gap;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 4 dp in pixels, truncated to an int: at density 3 this is 12 px, at density 1.5 it is 6
        // px.
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the images with one per URL of urls. The URLs are read now; later changes to the
     * list do not show.
     */
    public void setList(List<String> urls) {
        // On a second call the old rows are dropped first, so images never pile up.
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < urls.size(); i++) {
            // A new row starts at indices 0, 3, 6 and so on; seven URLs give rows of 3, 3 and 1.
            if (i % MAX_PER_ROW == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ImageView imageView = new SquareImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A final copy of i for the click handler; it is the image's index in urls.
            final int position = i;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, position);
                    }
                }
            });
            row.addView(imageView, cellParams());
            Glide.with(getContext())
                    .load(urls.get(i))
                    .into(imageView);
        }
        // Empty cells fill the last row, so every image keeps a third of the width.
        if (row != null) {
            // row is null only for an empty list, which leaves the view empty. With seven URLs the
            // last row holds one image, so two blank views are added; a full last row gets none.
            for (int j = row.getChildCount(); j < MAX_PER_ROW; j++) {
                row.addView(new View(getContext()), cellParams());
            }
        }
    }

    private LayoutParams cellParams() {
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // Half the gap on every side, so neighbouring cells sit a full gap apart and the outer
        // edges keep half a gap.
        params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
        return params;
    }

    /**
     * An ImageView as tall as it is wide.
     */
    private static class SquareImageView extends AppCompatImageView {

        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec is passed as the height spec as well, so the measured height follows
            // the width; with weight 1 in a row of three, each cell is a third of the row wide and
            // just as tall.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
