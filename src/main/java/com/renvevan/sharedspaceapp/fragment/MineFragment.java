/*
 * Builds the "mine" page: it shows the signed-in user's name and round avatar, lets the user pick
 * and upload a new avatar, and opens the card, bill, password-change and contact screens from rows
 * and arrows. initView binds the views and reads the access token when the view is created.
 * onActivityCreated wires the avatar to the image picker. fetchData fills in the name and avatar
 * once, taking them from SpUtils when a cached avatar id exists and from the user-info call
 * otherwise. The picker's result comes back through onActivityResult, which uploads the file and
 * stores the returned id under the same SpUtils key, so later loads read it from cache.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.BillDetailActivity;
import com.renvevan.sharedspaceapp.activity.ChangePsdActivity;
import com.renvevan.sharedspaceapp.activity.ContactActivity;
import com.renvevan.sharedspaceapp.activity.PersonalCardActivity;
import com.renvevan.sharedspaceapp.bean.AvatarResponse;
import com.renvevan.sharedspaceapp.bean.UserRequest;
import com.renvevan.sharedspaceapp.bean.UserResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.GlideEngine;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for every row and arrow and as the EasyPermissions callback target,
 * so onClick and the permission methods receive events from views and requests set up in this
 * class.
 */
public class MineFragment extends BaseLazyFragment implements View.OnClickListener,EasyPermissions.PermissionCallbacks{

    private ImageView user_avatar;
    private TextView user_name;

    private ImageView bill_arrow,change_arrow,personal_arrow;

    /**
     * Becomes false after the first fetchData and stays false for the life of this instance. It is
     * never reset when a new view is created, so a recreated view is not filled again by initData.
     */
    private boolean isfirst = true;
    private ApiManager apiManager;

    /**
     * Read from SpUtils when the view is built and used only for the avatar upload; initData reads
     * the token from SpUtils again each time it runs.
     */
    private String access_token;
    private AutoRelativeLayout personal_r1,personal_r3,personal_r6,personal_r4;

    /**
     * Holds the picker's last result. It is handed back to the picker as the preselection, and it
     * is emptied and refilled on every confirmed pick.
     */
    private List<LocalMedia> selectImagesList=new ArrayList<>();

    private String[] params = {Manifest.permission.CALL_PHONE};
    private final int PERMISSION_CODE = 104;
    /**
     * EasyPermissions calls this method again once every permission in params is granted for
     * PERMISSION_CODE, so the second pass finds the permission held and starts the call. A first
     * pass without the permission requests it and shows the rationale text.
     */
    @AfterPermissionGranted(PERMISSION_CODE)
    private void checkPerm(){
        if (EasyPermissions.hasPermissions(getActivity(),params)){
            //拨打电话
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:000-00000000"));
            startActivity(intent);
        }else {
            EasyPermissions.requestPermissions(this,"需拨打电话权限。",PERMISSION_CODE,params);
        }
    }
    /**
     * Reached through EasyPermissions.onRequestPermissionsResult when the request grants
     * permissions; it starts the same ACTION_CALL intent as checkPerm.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        //拨打电话
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:000-00000000"));
        startActivity(intent);
    }

    /**
     * Any denial of the phone permission ends in a long toast asking the user to enable it in
     * settings, and no call is made.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        ToastUtil.showLongToast("用户授权失败，请前往设置中打开电话权限后继续使用。");
    }

    /**
     * Without this forwarding, EasyPermissions never sees the system result, so neither the
     * granted/denied callbacks nor the annotated checkPerm would run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine,null);
        initView(v);
        return v;
    }
    private void initView(View view){
        // Taken from the RetrofitClient singleton and set here, before fetchData can run initData,
        // which uses it.
        apiManager=RetrofitClient.getInstance().getApiManager();
        user_avatar = view.findViewById(R.id.user_avatar);
        user_name = view.findViewById(R.id.user_name);

        bill_arrow = view.findViewById(R.id.bill_arrow);
        bill_arrow.setOnClickListener(this);

        change_arrow = view.findViewById(R.id.change_arrow);
        change_arrow.setOnClickListener(this);

        personal_arrow = view.findViewById(R.id.personal_arrow);
        personal_arrow.setOnClickListener(this);

        // If no token was saved, an empty string is stored, and that empty value is then sent with
        // uploads.
        access_token= SpUtils.getString(getActivity(),"access_token","");

        personal_r1 = view.findViewById(R.id.personal_r1);
        personal_r1.setOnClickListener(this);

        personal_r3 = view.findViewById(R.id.personal_r3);
        personal_r3.setOnClickListener(this);

        personal_r6 = view.findViewById(R.id.personal_r6);
        personal_r6.setOnClickListener(this);

        personal_r4 = view.findViewById(R.id.personal_r4);
        personal_r4.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is created on this fragment, so its result is delivered to this fragment's
        // onActivityResult under PictureConfig.CHOOSE_REQUEST.
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PictureSelector.create(MineFragment.this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_default_style)
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .selectionMode(PictureConfig.SINGLE)
                        .previewImage(true)
                        .isCamera(true)
                        .isZoomAnim(true)
                        .selectionMedia(selectImagesList)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        });
    }

    @Override
    public void fetchData() {
        if (isfirst) {
            initData();
            isfirst = false;
        }
    }

    private void initData(){
        // Both values come from SpUtils and default to empty; the avatar value is a file id that
        // is turned into a URL below.
        String username = SpUtils.getString(getContext(),"username","");
        String avatar = SpUtils.getString(getContext(),"userAvatar","");

        // With no stored name, the text already in the layout stays.
        if (!TextUtils.isEmpty(username)){
            user_name.setText(username);
        }
        if (!TextUtils.isEmpty(avatar)){
            // For example, with id abc the image is requested from BASE_URL +
            // "oss/get?fileid=abc&style=image/resize,w_200,h_200" and then cropped to a circle.
            RequestOptions options=RequestOptions.circleCropTransform();
            Glide.with(getContext()).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + avatar + "&style=image/resize,w_200,h_200")).apply(options).into(user_avatar);
        }else {
            // With no cached avatar id, the server is asked for the user, and the id, name and
            // avatar id are cached in SpUtils so the next initData takes the cached branch. The
            // fetched name is only stored; the name view is not set here.
            apiManager.getUserInfo(SpUtils.getString(getActivity(),"access_token",""),new UserRequest()).enqueue(new Callback<UserResponse>() {
                @Override
                public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                    // Success needs two levels of status: HTTP 200, then the body's own code 200.
                    // Any other body code shows that body's errMsg, a non-200 HTTP status shows a
                    // generic error toast, and a null body shows nothing.
                    if (response.code()==200){
                        if (response.body()!=null){
                            if (response.body().getCode()==200){
                                UserResponse.DataBean dataBean=response.body().getData();
                                if (dataBean!=null){
                                    // The avatar view's context is used for the SpUtils writes
                                    // because it stays non-null, while getContext() can be null
                                    // once the fragment has detached; only the Glide load below
                                    // checks for that.
                                    SpUtils.setString(user_avatar.getContext(),"userId",dataBean.getId());
                                    SpUtils.setString(user_avatar.getContext(),"username",dataBean.getUsername());
                                    if (!TextUtils.isEmpty(dataBean.getAvatar())){
                                        SpUtils.setString(user_avatar.getContext(),"userAvatar",dataBean.getAvatar());

                                        RequestOptions options=RequestOptions.circleCropTransform();
                                        //the page may have left its screen by now
                                        if (getContext()!=null){
                                            Glide.with(getContext()).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + dataBean.getAvatar() + "&style=image/resize,w_200,h_200")).apply(options).into(user_avatar);
                                        }
                                    }
                                }
                            }else {
                                ToastUtil.showShortToast(response.body().getErrMsg());
                            }
                        }
                    }else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }
                @Override
                public void onFailure(Call<UserResponse> call, Throwable t) {
                    // A network failure, or a response that cannot be converted, ends here with a
                    // connection-failed toast.
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns another result code, which leaves selectImagesList and the
        // avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // The list is cleared first so that it holds only this pick.
                    selectImagesList.clear();
                    selectImagesList.addAll(PictureSelector.obtainMultipleResult(data));
                    if (selectImagesList.size() > 0) {
                        LocalMedia localMedia = selectImagesList.get(0);

                        // The file at the picked item's real path must exist and be non-empty;
                        // otherwise only an image-file-error toast appears and nothing is sent.
                        String imgePath=localMedia.getRealPath();
                        File file=new File(imgePath);
                        if (file.exists() && file.length() != 0) {

                            // The upload is multipart. The MIME type travels as its own text part,
                            // and the image goes as form field "file" under its own file name,
                            // typed with the same MIME type.
                            RequestBody mimeTypeRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"),localMedia.getMimeType());
                            RequestBody requestBody = RequestBody.create(MediaType.parse(localMedia.getMimeType()), file);
                            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),requestBody);

                            // The full upload URL is passed into the call together with the token
                            // read in initView.
                            apiManager.uploadAvatarOss(access_token,RetrofitClient.BASE_URL + "oss/uploaduserAvatar",part,mimeTypeRequestBody).enqueue(new Callback<AvatarResponse>() {
                                @Override
                                public void onResponse(Call<AvatarResponse> call, Response<AvatarResponse> response) {
                                    if (response.code()==200){
                                        if (response!=null && response.body().getCode()==200){
                                            ToastUtil.showShortToast("头像上传成功");
                                            // The returned data is the new avatar id; saving it
                                            // under userAvatar lets the next initData load it from
                                            // cache.
                                            SpUtils.setString(user_avatar.getContext(),"userAvatar",response.body().getData());

                                            RequestOptions options=RequestOptions.circleCropTransform();
                                            //the page may have left its screen by now
                                            if (getContext()!=null){
                                                Glide.with(getContext()).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + response.body().getData()) + "&style=image/resize,w_200,h_200").apply(options).into(user_avatar);
                                            }
                                        }else {
                                            ToastUtil.showShortToast(response.body().getErrMsg());
                                        }
                                    }else {
                                        ToastUtil.showShortToast("未知错误");
                                    }
                                }

                                @Override
                                public void onFailure(Call<AvatarResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });
                        }else {
                            ToastUtil.showShortToast("图片文件错误");
                        }
                    }
            }
        }
    }

    /**
     * Each arrow and its row open the same screen, and personal_r4, which has no arrow, opens the
     * contact screen. Clicks on any other id do nothing.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.personal_arrow:
            case R.id.personal_r1:
                startActivity(new Intent(getActivity(), PersonalCardActivity.class));
                break;
            case R.id.bill_arrow:
            case R.id.personal_r3:
                startActivity(new Intent(getActivity(), BillDetailActivity.class));
                break;
            case R.id.change_arrow:
            case R.id.personal_r6:
                Intent intent=new Intent(getActivity(), ChangePsdActivity.class);
                // From this page, ChangePsdActivity is always opened with type set to "change".
                intent.putExtra("type","change");
                startActivity(intent);
                break;
            case R.id.personal_r4:
                startActivity(new Intent(getActivity(), ContactActivity.class));
                break;
        }
    }
}
