/*
 * Serves one ImageView per image URL to a ViewPager. instantiateItem builds and adds the view,
 * loads the URL with Glide, and returns the view itself as the page key. isViewFromObject compares
 * that key by identity, and destroyItem removes it. The page count always equals the list size.
 */
package com.renvevan.sharedspaceapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One full-size image page per URL of the preview.
 */
public class ImagePreviewAdapter extends PagerAdapter {

    private Context context;
    private List<String> imageList;
    //图片所在的列表项位置
    private int itemPosition;

    public ImagePreviewAdapter(Context context, List<String> imageList, int itemPosition) {
        this.context = context;
        this.imageList = imageList;
        this.itemPosition = itemPosition;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new view is made for every page, so views are never reused. FIT_CENTER fits the whole
        // image inside the page.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Glide.with(context)
                .load(imageList.get(position))
                .into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
