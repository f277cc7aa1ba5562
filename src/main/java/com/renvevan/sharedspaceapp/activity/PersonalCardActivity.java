/*
 * Shows the user's card with name, avatar, e-mail and a QR code. The name and avatar come from
 * SharedPreferences when present; when no avatar is cached, they are fetched from the user info
 * endpoint and stored. The e-mail is always requested from the IDS user endpoint. The QR code is
 * encoded from the cached userId on a worker thread and posted to the main-thread handler. That
 * userId is read before the user info callback can store one, so a value fetched now only produces
 * a QR code on a later opening.
 */
package com.renvevan.sharedspaceapp.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.IDSUerRequest;
import com.renvevan.sharedspaceapp.bean.IDSUerResponse;
import com.renvevan.sharedspaceapp.bean.UserRequest;
import com.renvevan.sharedspaceapp.bean.UserResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalCardActivity extends AutoLayoutActivity {

    private ImageView per_card_back, pcard_pqr, pcard_user_avatar;
    private TextView pcard_user_name, pcard_user_email;
    /**
     * Message 1 carries an encoded QR bitmap for display; message 2 carries a decoded QR string,
     * which is only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap qrcode = (Bitmap) msg.obj;
                    if (qrcode != null) {
                        pcard_pqr.setImageBitmap(qrcode);
                        // Enables and builds the view's drawing cache after the bitmap is set; the
                        // returned cache is not kept here.
                        pcard_pqr.setDrawingCacheEnabled(true);
                        pcard_pqr.getDrawingCache();
                    } else {
                        ToastUtil.showShortToast("生成二维码失败");
                    }
                    break;
                case 2:
                    String decodeResult = (String) msg.obj;
                    if (!TextUtils.isEmpty(decodeResult)) {
                        Log.d("PersonalCardActivity", decodeResult);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private String access_token, ids_token;
    private ApiManager apiManager;

    /**
     * Decodes the bitmap on a new thread and posts the text, possibly empty, to the handler as
     * message 2.
     */
    private void decode(final Bitmap bitmap) {
        new Thread() {
            @Override
            public void run() {
                String decodeResult = QRCodeDecoder.syncDecodeQRCode(bitmap);
                Message message = Message.obtain();
                message.what = 2;
                message.obj = decodeResult;
                handler.sendMessage(message);
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_card);
        initVar();
        initView();
    }

    private void initVar() {
        // Both tokens default to an empty string when absent; they are used as-is for the e-mail
        // request below.
        access_token = SpUtils.getString(this, "access_token", "");
        ids_token = SpUtils.getString(this, "ids_token", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
    }

    private void initView() {
        per_card_back = findViewById(R.id.per_card_back);
        pcard_pqr = findViewById(R.id.pcard_pqr);

        per_card_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pcard_user_avatar = findViewById(R.id.pcard_user_avatar);
        pcard_user_name = findViewById(R.id.pcard_user_name);
        pcard_user_email = findViewById(R.id.pcard_user_email);
        String name = SpUtils.getString(this, "username", "");
        String avatarUrl = SpUtils.getString(this, "userAvatar", "");
        if (!TextUtils.isEmpty(name)) {
            pcard_user_name.setText(name);
        }
        if (!TextUtils.isEmpty(avatarUrl)) {

            // A cached avatar file id is loaded at 600×600 without cropping, while a freshly
            // fetched one is loaded at 200×200 and circle-cropped.
            Glide.with(this).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + avatarUrl + "&style=image/resize,w_600,h_600")).into(pcard_user_avatar);
        } else {
            // The user info fetch only runs when no avatar is cached. It stores the user id, name
            // and avatar, but only the avatar is shown now; the stored name appears on a later
            // opening.
            apiManager.getUserInfo(SpUtils.getString(PersonalCardActivity.this, "access_token", ""), new UserRequest()).enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {

                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().getCode() == 200) {
                                UserResponse.DataBean dataBean = response.body().getData();
                                if (dataBean != null) {
                                    SpUtils.setString(PersonalCardActivity.this, "userId", dataBean.getId());
                                    SpUtils.setString(PersonalCardActivity.this, "username", dataBean.getUsername());
                                    // An empty avatar is neither stored nor loaded, so the next
                                    // opening will fetch user info again.
                                    if (!TextUtils.isEmpty(dataBean.getAvatar())) {
                                        SpUtils.setString(PersonalCardActivity.this, "userAvatar", dataBean.getAvatar());
                                        RequestOptions options = RequestOptions.circleCropTransform();
                                        Glide.with(PersonalCardActivity.this).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + dataBean.getAvatar() + "&style=image/resize,w_200,h_200")).apply(options).into(pcard_user_avatar);
                                    }
                                }
                            } else {
                                ToastUtil.showShortToast(response.body().getErrMsg());
                            }
                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }

        // Runs on every opening; the label is set only when the body has a non-empty email, and a
        // non-200 status shows an unknown error.
        apiManager.getIDSUerInfo(access_token, new IDSUerRequest(ids_token)).enqueue(new Callback<IDSUerResponse>() {
            @Override
            public void onResponse(Call<IDSUerResponse> call, Response<IDSUerResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null && !TextUtils.isEmpty(response.body().getEmail())) {
                        pcard_user_email.setText("E-mail：" + response.body().getEmail());
                    }

                } else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<IDSUerResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });


        String userId = SpUtils.getString(this, "userId", "");
        // With no cached userId, no QR code is made and no failure toast is shown.
        if (!TextUtils.isEmpty(userId)) {
            new Thread() {
                @Override
                public void run() {
                    // Encodes the userId text at a size of 200 dp converted to pixels for this
                    // screen; a null result makes the handler show the failure toast.
                    Bitmap qrCodeBitmap = QRCodeEncoder.syncEncodeQRCode(userId, BGAQRCodeUtil.dp2px(PersonalCardActivity.this, 200));
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = qrCodeBitmap;
                    handler.sendMessage(message);
                }
            }.start();
        }
    }
}
