/*
 * Lets a signed-in user create a group in the stored community, with an optional avatar. initVar
 * reads the token and community id once. Tapping the avatar opens a single-image picker, and
 * onActivityResult turns the chosen file into a multipart part that uploadAvatar sends. A
 * successful upload stores the returned file id in grouplogo and shows a round preview. Tapping
 * create checks the name, token and community id, then passes a request to doCreateGroup; the
 * request carries grouplogo only if an upload has succeeded. A text watcher holds the description
 * to 50 characters and keeps a counter up to date.
 */
package com.renvevan.sharedspaceapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.AddGroupRequest;
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.UploadFileResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.GlideEngine;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddGroupActivity extends AutoLayoutActivity implements View.OnClickListener {

    private String LOGTAG = "AddGroupActivity";

    private ImageView add_group_back, add_group_avatar;
    private EditText add_group_name, add_group_msg;
    private TextView add_group_count;
    private Button add_group_create;
    /**
     * An empty value makes doCreateGroup and uploadAvatar send nothing, and makes the create
     * button show the "complete the info" toast.
     */
    private String access_token;
    private ApiManager apiManager;
    /**
     * Read from the "id" preference key; create refuses to run while it is empty.
     */
    private String communityid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        initVar();
        initView();
    }

    /**
     * Both values are read only here, so they stay fixed for the life of this activity.
     */
    private void initVar() {
        access_token = SpUtils.getString(this, "access_token", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
        communityid = SpUtils.getString(this, "id", "");
    }

    private void initView() {
        add_group_back = findViewById(R.id.add_group_back);
        add_group_avatar = findViewById(R.id.add_group_avatar);
        add_group_create = findViewById(R.id.add_group_create);
        add_group_name = findViewById(R.id.add_group_name);
        add_group_msg = findViewById(R.id.add_group_msg);
        add_group_count = findViewById(R.id.add_group_count);
        add_group_back.setOnClickListener(this);
        add_group_avatar.setOnClickListener(this);
        add_group_create.setOnClickListener(this);
        // Enforces the 50-character limit on the description and updates the counter beneath it.
        add_group_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the full current text so afterTextChanged can compare its length against
                // the limit.
                wordNum = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                add_group_count.setText(s.length() + "/50");
                selectionStart = add_group_msg.getSelectionStart();
                selectionEnd = add_group_msg.getSelectionEnd();
                if (wordNum.length() > 50) {
                    // Removes the character just before the cursor, so typing a 51st character at
                    // the end deletes that character and leaves 50.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    add_group_msg.setText(s);
                    add_group_msg.setSelection(tempSelection);//设置光标在最后
                }
            }
        });
    }

    /**
     * Passed back to the picker so the image chosen last time shows as already selected; each
     * picker result replaces it.
     */
    private List<LocalMedia> selectImagesList = new ArrayList<>();
    /**
     * Built in onActivityResult and read by uploadAvatar, so it always holds the most recently
     * picked valid file.
     */
    private MultipartBody.Part mPart = null;
    /**
     * Stays null until an upload succeeds; it then feeds both the preview URL and the create
     * request.
     */
    private String grouplogo;
    private CharSequence wordNum;
    private int selectionStart;
    private int selectionEnd;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_group_back:
                AddGroupActivity.this.finish();
                break;
            case R.id.add_group_avatar:
                // Single-image gallery that also offers the camera; the choice comes back through
                // onActivityResult under CHOOSE_REQUEST.
                PictureSelector.create(AddGroupActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(R.style.picture_default_style)
                        .imageEngine(GlideEngine.createGlideEngine())
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .selectionMode(PictureConfig.SINGLE)
                        .previewImage(true)
                        .isCamera(true)
                        .isZoomAnim(true)
                        .selectionMedia(selectImagesList)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                break;
            case R.id.add_group_create:
                String tempName = add_group_name.getText().toString().trim();
                // Name, token and community id are all required, but the avatar is not.
                if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(tempName) || TextUtils.isEmpty(communityid)) {
                    ToastUtil.showShortToast("请完善信息");
                } else {
                    AddGroupRequest groupRequest;
                    // With no uploaded logo, the two-argument request is used, so no logo field is
                    // set.
                    if (TextUtils.isEmpty(grouplogo)) {
                        groupRequest = new AddGroupRequest(tempName, communityid);
                    } else {
                        groupRequest = new AddGroupRequest(tempName, communityid, grouplogo);
                    }
                    doCreateGroup(groupRequest);
                }
                break;
        }
    }

    /**
     * Sends the create request and reports the outcome only through toasts. Success needs both
     * HTTP 200 and a body code of 200, and it closes the screen. Any other body code shows the
     * server's errMsg. An HTTP 200 with a null body shows nothing.
     */
    private void doCreateGroup(AddGroupRequest groupRequest) {
        if (!TextUtils.isEmpty(access_token)) {
            apiManager.doAddGroup(access_token, groupRequest).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().getCode() == 200) {
                                ToastUtil.showShortToast("群组创建成功");
                                String data = response.body().getData();
                                Log.d(LOGTAG, data);
                                AddGroupActivity.this.finish();
                            } else {
                                ToastUtil.showShortToast(response.body().getErrMsg());
                            }
                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed picker result; a cancelled pick leaves the avatar and grouplogo
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            selectImagesList = PictureSelector.obtainMultipleResult(data);
            if (selectImagesList.size() > 0) {
                // Sent as extra form fields alongside the file: a fixed description and the picked
                // image's MIME type.
                RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), "群组头像上传");
                LocalMedia localMedia = selectImagesList.get(0);
                RequestBody type = RequestBody.create(MediaType.parse("multipart/form-data"), localMedia.getMimeType());
                String realPath = localMedia.getRealPath();
                File file = new File(realPath);
                // Rejects a missing or empty file before any part is built, so mPart keeps its
                // previous value.
                if (!file.exists() || file.length() == 0) {
                    ToastUtil.showShortToast("图片文件错误");
                } else {
                    // The form field is named "file" and carries the file's own name and the MIME
                    // type reported by the picker.
                    mPart = MultipartBody.Part.createFormData("file", file.getName(),
                            RequestBody.create(MediaType.parse(localMedia.getMimeType()), file));
                    uploadAvatar(description, type);
                }

            }
        }
    }

    private void uploadAvatar(RequestBody description, RequestBody type) {
        if (!TextUtils.isEmpty(access_token)) {
            // The upload endpoint is passed as a full URL built from BASE_URL, not as a relative
            // path.
            apiManager.uploadImageOss(access_token, RetrofitClient.BASE_URL + "oss/uploadattachedImg", mPart, description, type).enqueue(new Callback<UploadFileResponse>() {
                @Override
                public void onResponse(Call<UploadFileResponse> call, Response<UploadFileResponse> response) {
                    if (response.code() == 200) {
                        if (response != null && response.body().getCode() == 200) {
                            ToastUtil.showShortToast("群组头像上传成功");
                            grouplogo = response.body().getData();
                            RequestOptions options = RequestOptions.circleCropTransform();
                            // With a returned id of abc, this loads BASE_URL +
                            // "oss/get?fileid=abc&style=image/resize,w_400,h_400" and crops the
                            // image to a circle.
                            Glide.with(AddGroupActivity.this).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + grouplogo + "&style=image/resize,w_400,h_400")).apply(options).into(add_group_avatar);
                        } else {
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<UploadFileResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }
}
