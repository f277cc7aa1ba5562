/*
 * Lets the user attach up to nine images or one video, type some text, and post it as a trend. On
 * submit, the per-submit state is reset, the text is checked and the button is disabled. Each
 * selected file is then uploaded as its own multipart request. Every successful upload callback
 * posts a Message to handler, which collects the returned ids and calls trendsPublish once all
 * uploads are in. With nothing selected, publishToTrend posts the text alone. Every failure path
 * re-enables submit, and a successful publish finishes the activity.
 */
package com.renvevan.sharedspaceapp.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.GridVideoAdapter;
import com.renvevan.sharedspaceapp.bean.TrendPublishRequest;
import com.renvevan.sharedspaceapp.bean.TrendPublishResponse;
import com.renvevan.sharedspaceapp.bean.UploadFileResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.FullyGridLayoutManager;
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

public class PublishActivity extends AutoLayoutActivity {
    private RecyclerView publish_video_rl;
    private EditText publish_title;
    private TextView publish_cancel;
    private Button publish_submit;
    /**
     * The same list object is handed to the adapter and to the picker's selectionMedia.
     * onActivityResult refills it in place with clear and addAll rather than assigning a new list,
     * so those holders keep seeing the current selection.
     */
    private List<LocalMedia> selectImagesList = new ArrayList<>();
    private GridVideoAdapter videoAdapter;
    private FullyGridLayoutManager videoManager;
    /**
     * Caps the image picker and sets the adapter's slot count through setSelectMax.
     */
    private int maxSelectNum = 9;

    /**
     * Used as the minimum in image mode and as both minimum and maximum in video mode, so the
     * video picker allows exactly one file.
     */
    private int minSelectNum = 1;
    private int themeId;
    /**
     * Decides which picker the add button opens. It starts at 0 and onActivityResult overwrites it
     * with the type of the first picked item, so later picks stay limited to that kind.
     */
    public int mode = 0;
    private ApiManager apiManager;
    /**
     * Holds only the most recently built file part; each file reassigns it before its request is
     * enqueued, and submit resets it to null.
     */
    private MultipartBody.Part mPart = null;
    /**
     * Incremented in each successful upload callback and copied into message.arg1, which lets the
     * handler tell when the last image has arrived.
     */
    int uploadCount = 0;
    private String access_token;
    private String content;
    /**
     * Server ids returned by the uploads; both lists are sent in the publish request and cleared
     * at the start of every submit.
     */
    private List<String> uploadImagesIds = new ArrayList<>();
    private List<String> uploadVideoIds = new ArrayList<>();
    private String communityName;
    private PublishActivity publishActivity;
    String param[] = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    /**
     * Read from preferences in onCreate and passed as the third argument of every
     * TrendPublishRequest.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        themeId = R.style.picture_default_style;
        apiManager = RetrofitClient.getInstance().getApiManager();
        publishActivity=this;
        // Token, community name and id default to an empty string when missing; the upload
        // branches skip their requests when the token is empty.
        access_token = SpUtils.getString(this, "access_token", "");
        communityName =SpUtils.getString(this, "communityName", "");
        id =SpUtils.getString(this, "id", "");
        initView();

    }

    private void initView() {
        publish_cancel = findViewById(R.id.publish_cancel);
        publish_submit = findViewById(R.id.publish_submit);
        publish_title = findViewById(R.id.publish_title);
        publish_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        publish_video_rl = findViewById(R.id.publish_video_rl);
        // Four columns, matching imageSpanCount(4) in the picker.
        videoManager = new FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        publish_video_rl.setLayoutManager(videoManager);
        // onVideoAddPicClickListener is a field initializer, so it is already set when initView
        // runs from onCreate.
        videoAdapter = new GridVideoAdapter(this,publishActivity, onVideoAddPicClickListener);
        videoAdapter.setList(selectImagesList);
        videoAdapter.setSelectMax(maxSelectNum);
        publish_video_rl.setAdapter(videoAdapter);
        videoAdapter.setOnItemClickListener(new GridVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                ImageView imageView = view.findViewById(R.id.fiv);
                // Guards against taps when nothing is selected.
                if (selectImagesList.size() > 0) {
                    LocalMedia media = selectImagesList.get(position);
                    // The preview kind comes from the tapped item's choose model: images open the
                    // gallery preview at that position, videos play by path.
                    int mediaType = media.getChooseModel();
                    switch (mediaType) {
                        case PictureConfig.TYPE_IMAGE:
                            // 预览图片
                            PictureSelector.create(PublishActivity.this).themeStyle(themeId).openExternalPreview(position, selectImagesList);
                            break;
                        case PictureConfig.TYPE_VIDEO:
                            // 预览视频
                            PictureSelector.create(PublishActivity.this).externalPictureVideo(media.getPath());
                            break;
                    }
                }
            }
        });
        publish_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPart=null;
                // 每次提交重新计数上传的文件 失败后再次提交不沿用上次的结果
                uploadCount = 0;
                uploadImagesIds.clear();
                uploadVideoIds.clear();
                content = publish_title.getText().toString().trim();
                // Text is required only while the field's hint still equals the default hint. With
                // another hint, empty content passes and is sent as "content:" with nothing after
                // it.
                if (TextUtils.isEmpty(content) && publish_title.getHint().toString().trim().equals("分享动态")){
                    ToastUtil.showShortToast("请输入文字内容");
                    return;
                }
                // 发布结束或失败前不再接受提交 双击不会重复上传和发布
                publish_submit.setEnabled(false);

                // With media, publishing waits for the uploads through handler; without media, the
                // trend is published at once.
                if (selectImagesList.size() > 0) {
                    // Only the first item's MIME type picks the branch, so the whole selection is
                    // handled either as images or as the single video at index 0.
                    int type = PictureMimeType.getMimeType(selectImagesList.get(0).getMimeType());

                    switch (type) {
                        //图片上传
                        case PictureConfig.TYPE_IMAGE:
                            // One description body, a fixed prefix plus the current millisecond
                            // time, is shared by every image request in this submit.
                            String fileStr = "zxxTestMultiPictures";
                            fileStr += String.valueOf(System.currentTimeMillis());
                            RequestBody descriptionStrRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), fileStr);
                            //通过for循环多图上传
                            for (int i = 0; i < selectImagesList.size(); i++) {
                                LocalMedia media = selectImagesList.get(i);
                                // A separate form part carries each file's MIME type next to the
                                // file itself.
                                RequestBody mediaTypeStrRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), media.getMimeType());
                                String path =media.getRealPath();
                                File file = new File(path);
                                // 先判断文件是否存在，以及是否为空
                                if (file.exists() && file.length() != 0) {
                                    // Each image goes out in its own request under the form field
                                    // "file", using the file's name and MIME type.
                                    mPart=MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse(media.getMimeType()), file));
                                } else {
                                    ToastUtil.showShortToast("图片文件错误");
                                    publish_submit.setEnabled(true);
                                    return;
                                }
                                if (!TextUtils.isEmpty(access_token)) {
                                    // Each upload is enqueued asynchronously, so the callbacks can
                                    // complete in any order; only the running uploadCount, not the
                                    // list index, tells the handler when all of them are done.
                                    apiManager.uploadImageOss(access_token, RetrofitClient.BASE_URL + "oss/uploadattachedImg", mPart, descriptionStrRequestBody,mediaTypeStrRequestBody).enqueue(new Callback<UploadFileResponse>() {
                                        @Override
                                        public void onResponse(Call<UploadFileResponse> call, Response<UploadFileResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null && response.body().getCode() == 200) {
                                                    Message message = Message.obtain();
                                                    // The counter is incremented before it is copied
                                                    // into arg1, so with three images the messages carry
                                                    // 1, 2 and 3, and the one carrying 3 triggers the
                                                    // publish.
                                                    uploadCount++;
                                                    message.what = 1;
                                                    message.arg1 = uploadCount;
                                                    // The response data is the uploaded file's id; the
                                                    // handler casts it to String.
                                                    message.obj = response.body().getData();
                                                    handler.sendMessage(message);
                                                }else {
                                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                                    // A server-side error re-enables submit so the user
                                                    // can retry; the next submit clears the ids gathered
                                                    // so far.
                                                    publish_submit.setEnabled(true);
                                                }
                                            }else {
                                                ToastUtil.showShortToast("未知错误");
                                                publish_submit.setEnabled(true);
                                            }



                                        }

                                        @Override
                                        public void onFailure(Call<UploadFileResponse> call, Throwable t) {
                                            ToastUtil.showShortToast("服务器连接失败");
                                            publish_submit.setEnabled(true);

                                            t.printStackTrace();
                                        }
                                    });
                                }
                            }
                            break;
                        //视频上传
                        case PictureConfig.TYPE_VIDEO:
                            String descriptionVideoStr = "zxxTestVideo";
                            descriptionVideoStr += String.valueOf(System.currentTimeMillis());
                            RequestBody videoDescriptionStr = RequestBody.create(MediaType.parse("multipart/form-data"), descriptionVideoStr);
                            // Only the first selected item is uploaded on the video path.
                            LocalMedia media = selectImagesList.get(0);
                            RequestBody videoTypeStrRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), media.getMimeType());

                            String videoPath =media.getRealPath();
                            File videoFile = new File(videoPath);
                            // 先判断文件是否存在，以及是否为空
                            if (videoFile.exists() && videoFile.length() != 0) {
                                mPart=MultipartBody.Part.createFormData("file", videoFile.getName(), RequestBody.create(MediaType.parse(media.getMimeType()), videoFile));
                            } else {
                                ToastUtil.showShortToast("视频文件错误");
                                publish_submit.setEnabled(true);
                                return;

                            }
                            // The token is re-read from preferences here rather than taken from
                            // the access_token field.
                            String videoToken = SpUtils.getString(PublishActivity.this, "access_token", "");
                            if (!TextUtils.isEmpty(videoToken)) {
                                apiManager.uploadImageOss(videoToken, RetrofitClient.BASE_URL + "oss/uploadattachedVideo", mPart, videoDescriptionStr,videoTypeStrRequestBody).enqueue(new Callback<UploadFileResponse>() {
                                    @Override
                                    public void onResponse(Call<UploadFileResponse> call, Response<UploadFileResponse> response) {
                                        if (response.code() == 200) {
                                            if (response.body() != null && response.body().getCode() == 200) {
                                                Message message = Message.obtain();
                                                uploadCount++;
                                                // what = 2 marks a video result; no count is
                                                // attached because exactly one video is uploaded.
                                                message.what = 2;
                                                message.obj = response.body().getData();
                                                handler.sendMessage(message);
                                            }else {
                                                ToastUtil.showShortToast(response.body().getErrMsg());
                                                publish_submit.setEnabled(true);

                                            }
                                        }else {
                                            ToastUtil.showShortToast("未知错误");
                                            publish_submit.setEnabled(true);
                                        }



                                    }

                                    @Override
                                    public void onFailure(Call<UploadFileResponse> call, Throwable t) {
                                        ToastUtil.showShortToast("服务器连接失败");
                                        publish_submit.setEnabled(true);
                                        t.printStackTrace();
                                    }
                                });
                            }
                            break;

                    }

                } else {
                    publishToTrend();
                }
            }
        });
    }

   /**
    * The no-argument Handler binds to the looper of the thread that constructs the activity, so
    * handleMessage runs there. Case 1 gathers image ids and case 2 gathers the video id, and each
    * case calls trendsPublish when its uploads are complete.
    */
   private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int count = msg.arg1;
                    String imgId = (String) msg.obj;
                    uploadImagesIds.add(imgId);
                    // Publishes only when the message's count equals the selection size. With two
                    // images, the message carrying 1 just stores its id and the one carrying 2
                    // sends the request.
                    if (count == selectImagesList.size()) {
                        ToastUtil.showShortToast(uploadCount+"个图片上传成功");
                        // Arguments are the constants 3 and 1, the stored id, a title built from
                        // the current time, the text prefixed with "content:", two empty strings,
                        // and both id lists; the video list is empty here because submit cleared
                        // it.
                        apiManager.trendsPublish(access_token, new TrendPublishRequest(3, 1, id, "title:"+System.currentTimeMillis(), "content:"+content, "", "", uploadImagesIds, uploadVideoIds)).enqueue(new retrofit2.Callback<TrendPublishResponse>() {
                            @Override
                            public void onResponse(Call<TrendPublishResponse> call, Response<TrendPublishResponse> response) {
                                if (response.code() == 200) {
                                    if (response != null && response.body().getCode() == 200) {
                                        ToastUtil.showShortToast("动态发布成功");
                                        mPart=null;
                                        // A successful publish closes the screen; any other
                                        // outcome re-enables submit instead.
                                        finish();
                                        Log.d("trendPublish",response.body().getData());
                                    }else {
                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                        publish_submit.setEnabled(true);
                                    }
                                }else {
                                    ToastUtil.showShortToast("未知错误");
                                    publish_submit.setEnabled(true);
                                }


                            }@Override
                            public void onFailure(Call<TrendPublishResponse> call, Throwable t) {
                               ToastUtil.showShortToast("服务器连接失败");
                               publish_submit.setEnabled(true);
                                t.printStackTrace();
                            }
                        });
                    }
                    break;
                case 2:
                    String videoId = (String) msg.obj;
                    uploadVideoIds.add(videoId);
                    ToastUtil.showShortToast("视频文件上传成功");
                    // The single video id triggers the publish as soon as it is added; the image
                    // id list is empty here because submit cleared it.
                    if (uploadVideoIds.size()==1){
                        apiManager.trendsPublish(access_token, new TrendPublishRequest(3, 1, id, "title:"+System.currentTimeMillis(), "content:"+content, "", "", uploadImagesIds, uploadVideoIds)).enqueue(new retrofit2.Callback<TrendPublishResponse>() {
                            @Override
                            public void onResponse(Call<TrendPublishResponse> call, Response<TrendPublishResponse> response) {
                                if (response.code()==200){
                                    if (response != null && response.body().getCode() == 200) {
                                        ToastUtil.showShortToast("动态发布成功");
                                        mPart=null;
                                        finish();
                                        Log.d("trendPublish",response.body().getData());
                                    }else {
                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                        publish_submit.setEnabled(true);
                                    }

                                }else {
                                    ToastUtil.showShortToast("未知错误");
                                    publish_submit.setEnabled(true);

                                }



                            }

                            @Override
                            public void onFailure(Call<TrendPublishResponse> call, Throwable t) {
                                ToastUtil.showShortToast("服务器连接失败");
                                publish_submit.setEnabled(true);
                                t.printStackTrace();
                            }
                        });
                    }
                    break;

            }
        }
    };

    /**
     * Used when nothing is selected, so both id lists are the empty lists cleared at submit, and
     * only the text and the fixed fields are sent.
     */
    private void publishToTrend() {
        apiManager.trendsPublish(access_token, new TrendPublishRequest(3, 1, id, "title:"+System.currentTimeMillis(), "content:"+content, "", "", uploadImagesIds, uploadVideoIds)).enqueue(new Callback<TrendPublishResponse>() {
            @Override
            public void onResponse(Call<TrendPublishResponse> call, Response<TrendPublishResponse> response) {
                if (response.code() == 200) {
                    if (response != null && response.body().getCode() == 200) {
                        ToastUtil.showShortToast("动态发布成功");
                        Log.d("trendPublish",response.body().getData());
                        finish();
                    }else {
                        ToastUtil.showShortToast(response.body().getErrMsg());
                        publish_submit.setEnabled(true);
                    }
                }else {
                   ToastUtil.showShortToast("未知错误");
                   publish_submit.setEnabled(true);
                }


            }

            @Override
            public void onFailure(Call<TrendPublishResponse> call, Throwable t) {
               ToastUtil.showShortToast("服务器连接失败");
               publish_submit.setEnabled(true);
                t.printStackTrace();
            }
        });
    }

    // 添加图片或视频
    private GridVideoAdapter.onAddPicClickListener onVideoAddPicClickListener = new GridVideoAdapter.onAddPicClickListener() {
        // Opens the picker that matches mode, returning through onActivityResult with
        // PictureConfig.CHOOSE_REQUEST.
        @Override
        public void onAddPicClick() {
            //进入相册
            if (mode == PictureMimeType.ofAll()) {
                // The mixed picker allows several items and is seeded with the current selection,
                // so earlier picks start checked.
                PictureSelector.create(PublishActivity.this)
                        .openGallery(PictureMimeType.ofAll())
                        .theme(themeId)//主题样式设置
                        .imageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
                        .maxSelectNum(maxSelectNum)// 最大图片选择数量
                        .imageSpanCount(4)// 每行显示个数
                        .selectionMode(PictureConfig.MULTIPLE)// 多选
                        .previewVideo(true)// 是否可预览视频 true or false
                        .previewImage(true)// 是否可预览图片 true or false
                        .isCamera(true)// 是否显示拍照按钮 true or false
                        .selectionMedia(selectImagesList)///当前已选中的图片 List
                        .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
            } else if (mode == PictureMimeType.ofImage()) {
                // The image picker requires at least minSelectNum items and is also seeded with
                // the current selection.
                PictureSelector.create(PublishActivity.this)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(themeId)//主题样式设置
                        .imageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
                        .maxSelectNum(maxSelectNum)// 最大图片选择数量
                        .minSelectNum(minSelectNum)// 最小选择数量
                        .imageSpanCount(4)// 每行显示个数
                        .selectionMode(PictureConfig.MULTIPLE)// 多选
                        .previewImage(true)// 是否可预览图片 true or false
                        .isCamera(true)// 是否显示拍照按钮 true or false
                        .isZoomAnim(true)// 图片列表点击 缩放效果
                        .selectionMedia(selectImagesList)///当前已选中的图片 List
                        .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
            } else if (mode == PictureMimeType.ofVideo()) {
                // The video picker uses single selection with minSelectNum as its maximum and is
                // not given the current selection, so each pick replaces the previous video.
                PictureSelector.create(PublishActivity.this)
                        .openGallery(PictureMimeType.ofVideo())
                        .theme(themeId)//主题样式设置
                        .imageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
                        .maxSelectNum(minSelectNum)// 最大选择数量
                        .minSelectNum(minSelectNum)// 最小选择数量
                        .selectionMode(PictureConfig.SINGLE)// 单选
                        .previewVideo(true)// 是否可预览视频 true or false
                        .isCamera(true)// 是否显示拍照按钮 true or false
                        .videoQuality(1)// 视频录制质量 0 or 1
                        .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
            }
        }
    };


    /**
     * Replaces the selection only for an OK result of this activity's picker request; other
     * results leave the list and mode unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK && requestCode==PictureConfig.CHOOSE_REQUEST){
            //图片、视频选择结果回调

            selectImagesList.clear();
            // Clearing and refilling keeps the same list object that the adapter and the next
            // picker call already hold.
            selectImagesList.addAll(PictureSelector.obtainMultipleResult(data));
            if (selectImagesList.size() > 0) {
                // The first item's choose model becomes the new mode, which restricts what the add
                // button opens next.
                int mediaType = selectImagesList.get(0).getChooseModel();
                if (mediaType == PictureConfig.TYPE_IMAGE) {
                    mode = PictureConfig.TYPE_IMAGE;
                } else if (mediaType == PictureConfig.TYPE_VIDEO) {
                    mode = PictureConfig.TYPE_VIDEO;
                }
                videoAdapter.setList(selectImagesList);
                videoAdapter.notifyDataSetChanged();
            }

        }
    }
}
