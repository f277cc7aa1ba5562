/*
 * One shared instance, returned by createGlideEngine, does PictureSelector's image loading. Every
 * method starts a Glide request tied to the given context: plain and grid images go straight into
 * the view, folder covers load as small bitmaps, and the preview path decodes a bitmap first so
 * its size can pick between the normal view and the subsampling long-image view.
 */
package com.renvevan.sharedspaceapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Image loading for PictureSelector, done with Glide.
 */
public class GlideEngine implements ImageEngine {

    /**
     * Eager and stateless, so one instance serves every caller.
     */
    private static final GlideEngine instance = new GlideEngine();

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        return instance;
    }

    /**
     * 加载图片
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // No size override here, so Glide sizes the request from the ImageView itself.
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * 加载网络图片适配长图方案（预览页）: a long image goes to longImageView, any other to imageView.
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url,
                          @NonNull final ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // asBitmap is needed because setResource reads the width and height to test for a long
        // image.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // A failure only hides the loading indicator; neither view's visibility
                        // changes.
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }

                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        if (callback != null) {
                            // Hidden before the null check, so a null resource still ends the
                            // loading state.
                            callback.onHideLoading();
                        }
                        if (resource != null) {
                            // MediaUtils.isLongImg decides from the bitmap's width and height;
                            // exactly one of the two views is then left visible.
                            boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                            if (eqLongImage) {
                                longImageView.setQuickScaleEnabled(true);
                                // With CENTER_CROP as the minimum scale, the image at its smallest
                                // zoom still fills the view.
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                // The centre point (0,0) places the view at the image's top-left,
                                // so a long image opens at its start.
                                longImageView.setImage(ImageSource.bitmap(resource),
                                        new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }

    /**
     * 加载相册目录封面
     */
    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // override(180, 180) sets the target size and sizeMultiplier(0.5f) halves it, so a cover
        // decodes at about 90 by 90 pixels.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .into(imageView);
    }

    /**
     * 加载图片列表图片
     */
    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Decodes at 200 by 200 pixels and center-crops, so grid cells get square thumbnails
        // whatever the source ratio.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .into(imageView);
    }
}
