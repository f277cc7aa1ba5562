/*
 * Shows the signed-in user's access token as a QR code. fetchData starts initData once per view, a
 * worker thread encodes the token, and handler receives the bitmap on the main thread and puts it
 * into qr_img. decode follows the same path the other way, sending the decoded text as message 2,
 * which is only logged.
 */
package com.renvevan.sharedspaceapp.fragment.community;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;

/**
 * 社区的二维码
 */
public class MyQRFragment extends BaseLazyFragment {

    private ImageView qr_img;
    private String access_token;
    private boolean isfirst = true;

    /**
     * Decodes bitmap off the main thread and passes the resulting text, which may be empty or
     * null, to handler as what 2.
     */
    private void decode(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                String result = QRCodeDecoder.syncDecodeQRCode(bitmap);

                Message message = Message.obtain();
                message.what = 2;
                message.obj = result;
                handler.sendMessage(message);
            }
        }.start();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_my_qr, null);
        qr_img = (ImageView) inflate.findViewById(R.id.qr_img);
        /*用户的access_token*/
        access_token = SpUtils.getString(getContext(), "access_token", "");
        // A new view (the pager dropped the old one and kept this fragment) shows its code again.
        isfirst = true;
        return inflate;
    }

    @Override
    public void fetchData() {
        // Encodes only on the first call after onCreateView, then clears isfirst.
        if (isfirst) {
            initData();
            isfirst = false;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap means encoding failed, and a toast is shown instead.
                    if (bitmap != null) {
                        qr_img.setImageBitmap(bitmap);
                        /*打开imageviiew的缓存*/
                        qr_img.setDrawingCacheEnabled(true);
                    } else {
                        ToastUtil.showShortToast("生成二维码失败");
                    }
                    break;
                case 2:
                    String result = (String) msg.obj;
                    // Empty results are dropped; the others are only logged.
                    if (!TextUtils.isEmpty(result)) {
                        Log.d("MyQRFragment", result);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        // With no saved token nothing is encoded, and qr_img keeps its layout image.
        if (!TextUtils.isEmpty(access_token)) {
            new Thread() {
                @Override
                public void run() {
                    // The size is 200 dp converted to pixels; on a screen of density 3 that gives
                    // a 600 by 600 bitmap.
                    Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(access_token, BGAQRCodeUtil.dp2px(getContext(), 200f));
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = bitmap;
                    handler.sendMessage(message);
                }
            }.start();
        }
    }


}
