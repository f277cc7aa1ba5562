/*
 * Renders each comment of a post as one text line in BaseQuickAdapter's list. convert builds the
 * text and registers the line as a clickable child view.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.CommentResponse;

import java.util.List;

/**
 * Comments under a post, one line each: "name: text", or "name 回复 target: text" for a reply.
 * A tap on the line goes to the adapter's OnItemChildClickListener.
 */
public class TrendCommentAdapter extends BaseQuickAdapter<CommentResponse.DataBean.ListBean, BaseViewHolder> {

    public TrendCommentAdapter(int layoutResId, @Nullable List<CommentResponse.DataBean.ListBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CommentResponse.DataBean.ListBean item) {
        String comment;
        // A null or empty reply target marks a top-level comment, e.g. "X: text". Otherwise the
        // line reads "X 回复 Y: text". A null name or content shows as the word null.
        if (TextUtils.isEmpty(item.getReplytargetName())) {
            comment = item.getCreatorName() + ": " + item.getContent();
        } else {
            comment = item.getCreatorName() + " 回复 " + item.getReplytargetName() + ": " + item.getContent();
        }
        helper.setText(R.id.item_comment_txt, comment)
                .addOnClickListener(R.id.item_comment_txt);
    }
}
