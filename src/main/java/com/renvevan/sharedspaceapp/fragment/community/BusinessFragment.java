/*
 * Shows a paged feed of posts fetched with getReceiveData and lets the user collect, like,
 * contact, comment on, reply to and delete comments on each one. fetchData calls initData once per
 * view to load the first page and sets two cursors from the first and last createtime.
 * Pull-to-refresh uses refreshDeadLine and puts the rows it gets at the top. Load-more uses
 * moreDeadLine and adds its rows at the end. All callbacks change businessBeanList, the list the
 * adapter wraps. One bottom input bar, business_edit_rl, serves both new comments and replies, and
 * its send button gets a new listener each time it opens. initView must run in onCreateView before
 * onActivityCreated adds listeners to the views it finds.
 */
package com.renvevan.sharedspaceapp.fragment.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.ImagePreviewActivity;
import com.renvevan.sharedspaceapp.activity.Login2Activity;
import com.renvevan.sharedspaceapp.adapter.TrendCommentAdapter;
import com.renvevan.sharedspaceapp.bean.CollectRequest;
import com.renvevan.sharedspaceapp.bean.CommentRequest;
import com.renvevan.sharedspaceapp.bean.CommentResponse;
import com.renvevan.sharedspaceapp.bean.DeleteRequest;
import com.renvevan.sharedspaceapp.bean.DoCommentRequest;
import com.renvevan.sharedspaceapp.bean.DoCommentResponse;
import com.renvevan.sharedspaceapp.bean.JoinRequest;
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.ReceiveRequest;
import com.renvevan.sharedspaceapp.bean.ReceiveResult;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SmoothScrollLayoutManager;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.renvevan.sharedspaceapp.view.BackEditText;
import com.renvevan.sharedspaceapp.view.MultiImageView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements BackEditText.BackListener so that the input field can hand back-key handling to
 * back(), which closes the shared comment bar.
 */
public class BusinessFragment extends BaseLazyFragment implements BackEditText.BackListener {

   /**
    * Read once in initView and sent as the first argument of every ApiManager call in this class.
    */
   private String access_token;
    /**
     * Full-size image URLs for the last row whose picture strip was tapped, rebuilt on each tap
     * and passed to ImagePreviewActivity.
     */
    private List<String> imageList;
    /**
     * Thumbnail URL list that convert clears and refills for each row it binds, so it holds the
     * URLs of the row bound last.
     */
    private List<String> thumbImageList;
    private RecyclerView business_rl;
    private SmartRefreshLayout business_sr;
    private ApiManager apiManager;
    /**
     * The list the adapter wraps. The click handlers index it with the adapter position, so it
     * must stay in the same order as the rows on screen.
     */
    private List<ReceiveResult.DataBean.ListBean> businessBeanList;
    private BusinessAdapter businessAdapter;
    private RelativeLayout business_edit_rl;
    private ImageView business_add;
    private BackEditText business_edit;
    private InputMethodManager imm;
    /**
     * Holds the nested comment list of the row bound last, because convert overwrites it on every
     * bind.
     */
    private RecyclerView item_bus_commentrl;
    /**
     * Makes fetchData load only once. onCreateView sets it back to true so a new view loads again.
     */
    private boolean isfirst=true;
    /**
     * Bottom margin applied to the input bar so it sits above the soft keyboard. It is computed in
     * initView from the stored keyboard height.
     */
    private int keyboardHeight=0;
    /**
     * Createtime of the first row, sent as the cursor when the user pulls to refresh. It stays
     * null until a non-empty page arrives.
     */
    private String refreshDeadLine;
    /**
     * Createtime of the last row, sent as the cursor for load-more. It stays null until a
     * non-empty page arrives.
     */
    private String moreDeadLine;
    /**
     * The delete-confirmation popup on screen, if any. Both of its buttons dismiss it and set this
     * field back to null.
     */
    private PopupWindow deletePopup;
    private ImageView business_back_top;
    private String userId;
    List<ReceiveResult.DataBean.ListBean> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_business, null);
        // Views must be found here because onActivityCreated uses them directly to attach its
        // listeners.
        initView(root);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst=true;
        return root;
    }

    private void initView(View root) {
        // New lists are created on each view creation, so a recreated view starts empty until
        // fetchData loads again.
        businessBeanList=new ArrayList<>();
        imageList = new ArrayList<>();
        thumbImageList=new ArrayList<>();
        apiManager = RetrofitClient.getInstance().getApiManager();
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        // Stored keyboard height minus the action bar height, the status bar height and a 15 px
        // adjustment. For example, with a stored height of 800, an action bar of 150 and a status
        // bar of 60, the result is 800 - 150 - 60 - 15 = 575.
        keyboardHeight = SpUtils.getInt(getActivity(), "keyboardHeight", 0) - Login2Activity.actionBarHeight - Login2Activity.statusBarHeight-15;
        userId=SpUtils.getString(getActivity(),"userId","");
        business_back_top=root.findViewById(R.id.business_back_top);
        business_rl = root.findViewById(R.id.business_rl);
        business_sr = root.findViewById(R.id.business_sr);
        // With auto load-more off, the next page is requested only when the user pulls up.
        // Scrolling to the end alone does not load it.
        business_sr.setEnableAutoLoadmore(false);
        // The back-to-top button relies on this manager's smoothScrollToPosition.
        business_rl.setLayoutManager(new SmoothScrollLayoutManager(getActivity()));
        // 列表一开始就有适配器 首次加载失败后刷新和加载更多也能用
        businessAdapter=new BusinessAdapter(R.layout.item_business,businessBeanList);
        business_rl.setAdapter(businessAdapter);
        imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the bar is found here. Its edit field and send button are looked up on the first
        // comment or reply tap, so business_edit stays null until then, which is why the hide
        // paths check it.
        business_edit_rl=root.findViewById(R.id.business_edit_rl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Loads the first page once per view. Later visits reuse businessBeanList and only change
     * through refresh or load-more.
     */
    @Override
    public void fetchData() {

        if (isfirst){
            initData();
            isfirst=false;
        }
    }
    /**
     * Uses the same first argument (2) as refresh and load-more, a page size of 10 and an empty
     * cursor. The response fills businessBeanList and sets both cursors.
     */
    private void initData() {
        //默认加载最新的十条数据
        apiManager.getReceiveData(access_token,new ReceiveRequest(2,10,"")).enqueue(new Callback<ReceiveResult>() {
            @Override
            public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                // Two levels of checks: a non-200 HTTP status shows a generic toast, and a 200
                // status whose body has an app-level code other than 200 shows the server's
                // errMsg.
                if (response.code()==200){
                    if (response!=null){
                        if (response.body().getCode()==200){
                            if (response.body().getData()!=null&&response.body().getData().getList().size()>0){
                                // The first row's createtime becomes the refresh cursor and the
                                // last row's the load-more cursor. For example, rows with
                                // createtimes 500, 450 and 300 give refreshDeadLine "500" and
                                // moreDeadLine "300".
                                refreshDeadLine = String.valueOf((response.body().getData().getList().get(0)).getCreatetime());
                                moreDeadLine=String.valueOf((response.body().getData().getList().get(response.body().getData().getList().size()-1)).getCreatetime());
                                // The list is cleared and refilled in place, then wrapped in a new
                                // adapter. The businessAdapter field is updated so refresh and
                                // load-more act on the adapter now attached.
                                businessBeanList.clear();
                                businessBeanList.addAll(response.body().getData().getList());
                                businessAdapter=new BusinessAdapter(R.layout.item_business,businessBeanList);
                                business_rl.setAdapter(businessAdapter);
                            } else {
                                businessAdapter=new BusinessAdapter(R.layout.item_business,businessBeanList);
                                business_rl.setAdapter(businessAdapter);
                            }
                        } else {
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                }else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            // On failure the list stays empty and isfirst is already false, so only
            // pull-to-refresh or load-more can fill it before a new view is created.
            @Override
            public void onFailure(Call<ReceiveResult> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scrolls smoothly back to the first row.
        business_back_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (business_rl!=null){
                    business_rl.smoothScrollToPosition(0);
                }
            }
        });
        // Glide requests pause while the list moves and resume when it stops, so image loads don't
        // start for rows that fly past.
        business_rl.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(getActivity()).resumeRequests();
                } else {
                    Glide.with(getActivity()).pauseRequests();

                }
            }
        });
        //设置Item子项的点击事件
        business_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            // Fires only for child views registered with helper.addOnClickListener in convert.
            // position is the row index in businessBeanList, and view is the tapped child itself.
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.item_bus_collect:
                        // State is read from the bean at tap time, and the bean is updated only
                        // after the server confirms, so the icon and the model change together.
                        String id = businessBeanList.get(position).getId();
                        boolean isCollect = businessBeanList.get(position).isIsCollect();
                        // The tapped ImageView is captured so the callback can change its icon
                        // directly without rebinding the row.
                        ImageView item_bus_collect=view.findViewById(R.id.item_bus_collect);
                        if (!isCollect) {
                            // Collect and cancel both send CollectRequest(id, 1). Which action is
                            // taken depends only on whether doCollect or cancelCollect is called.
                            apiManager.doCollect(access_token, new CollectRequest(id, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("收藏成功");
                                                // The icon and the bean flag are updated together so
                                                // that a later rebind in convert draws the same
                                                // state.
                                                item_bus_collect.setImageResource(R.drawable.keeps64);
                                                businessBeanList.get(position).setIsCollect(true);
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
                        } else {
                            // Reverse of the collect branch. On success the outline icon returns
                            // and the bean flag is cleared.
                            apiManager.cancelCollect(access_token, new CollectRequest(id, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("取消收藏成功");
                                                item_bus_collect.setImageResource(R.drawable.keep64);
                                                businessBeanList.get(position).setIsCollect(false);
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
                        break;
                    case R.id.item_bus_like:
                        // Like toggling follows the same pattern as collect, using doUpvote and
                        // cancelUpvote with CollectRequest(likeId, 1).
                        String likeId = businessBeanList.get(position).getId();
                        boolean isLike = businessBeanList.get(position).isIsLike();
                        ImageView item_bus_like=view.findViewById(R.id.item_bus_like);
                        // The choice between like and unlike comes from the bean's isIsLike flag,
                        // not from the icon on screen.
                        if (!isLike) {
                            // 点赞
                            apiManager.doUpvote(access_token, new CollectRequest(likeId, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("按赞成功");
                                                item_bus_like.setImageResource(R.drawable.likes64);
                                                businessBeanList.get(position).setIsLike(true);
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

                        } else {
                            //取消点赞
                            apiManager.cancelUpvote(access_token, new CollectRequest(likeId, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("取消按赞成功");
                                                item_bus_like.setImageResource(R.drawable.like64);
                                                businessBeanList.get(position).setIsLike(false);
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
                        break;
                    // Contact toggling uses one endpoint, doJoin with the news/contact URL. The
                    // second JoinRequest value is 1 when not yet contacted and 2 when already
                    // contacted.
                    case R.id.item_bus_contact:
                        String contactId = businessBeanList.get(position).getId();
                        boolean isContacted = businessBeanList.get(position).isIsContacted();
                        Button item_bus_contact=view.findViewById(R.id.item_bus_contact);
                        if (!isContacted){
                            // The full URL is built from RetrofitClient.BASE_URL and passed to
                            // doJoin, so this call does not depend on a path fixed in ApiManager.
                            apiManager.doJoin(access_token,RetrofitClient.BASE_URL + "news/contact",new JoinRequest(contactId,1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code()==200){
                                        if (response.body()!=null){
                                            if (response.body().getCode()==200){
                                                ToastUtil.showShortToast("联系成功");
                                                businessBeanList.get(position).setIsContacted(true);
                                                item_bus_contact.setText("已联系");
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
                        } else {
                            apiManager.doJoin(access_token,RetrofitClient.BASE_URL + "news/contact",new JoinRequest(contactId,2)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code()==200){
                                        if (response.body()!=null){
                                            if (response.body().getCode()==200){
                                                ToastUtil.showShortToast("取消联系成功");
                                                businessBeanList.get(position).setIsContacted(false);
                                                // This label must match the text convert sets for
                                                // rows that are not contacted, or recycled rows
                                                // would show different labels.
                                                item_bus_contact.setText("Contact");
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

                        break;
                    // Opens the shared input bar for a top-level comment on this row. The send
                    // listener is replaced on every tap, so only the last opened target receives
                    // the text.
                    case R.id.item_bus_comment:
                        String commenttargetid = businessBeanList.get(position).getId();
                        business_edit_rl.setVisibility(View.VISIBLE);
                        business_edit=business_edit_rl.findViewById(R.id.business_edit);
                        business_edit.setHint("评论");
                        business_edit.setBackListener(BusinessFragment.this);
                        business_add=business_edit_rl.findViewById(R.id.business_add);
                        // Blank or whitespace-only input is ignored, and the bar stays open.
                        business_add.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String comment_ct = business_edit.getText().toString().trim();
                                if (!TextUtils.isEmpty(comment_ct)) {
                                    // The request is built before the field is cleared, since
                                    // comment_ct already holds the trimmed text. The null fourth
                                    // argument marks a top-level comment, where ReplyComment
                                    // passes the replied-to creator.
                                    Call<DoCommentResponse> doCommentResponseCall = apiManager.doComment(access_token, new DoCommentRequest(commenttargetid, 1, comment_ct, null));
                                    if (business_edit_rl.getVisibility() == View.VISIBLE) {
                                        if (business_edit != null) {
                                            business_edit_rl.setVisibility(View.GONE);
                                            // 隐藏系统键盘
                                            imm.hideSoftInputFromWindow(business_edit.getWindowToken(), 0);
                                            // 清空输入框的内容
                                            business_edit.setText("");
                                            // 清空输入框的提示
                                            business_edit.setHint("");
                                        }
                                    }

                                    doCommentResponseCall.enqueue(new Callback<DoCommentResponse>() {
                                        @Override
                                        public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null) {
                                                    if (response.body().getCode() == 200) {
                                                        ToastUtil.showShortToast("评论发表成功");
                                                        // Adding one to the count and rebinding the row
                                                        // makes convert fetch the comment list again with
                                                        // the new count, so the new comment appears.
                                                        businessBeanList.get(position).setCommentCount(businessBeanList.get(position).getCommentCount() + 1);
                                                        adapter.notifyItemChanged(position);
                                                    } else {
                                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                                    }
                                                }
                                            } else {
                                                ToastUtil.showShortToast("未知错误");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<DoCommentResponse> call, Throwable t) {
                                            ToastUtil.showShortToast("服务器连接失败");
                                            t.printStackTrace();
                                        }
                                    });
                                }
                            }
                        });
                        Rect decorviewVisiableRect = new Rect();
                        business_edit_rl.getGlobalVisibleRect(decorviewVisiableRect);
                        // The cast requires business_edit_rl's parent to be an AutoLinearLayout.
                        // Setting the bottom margin to keyboardHeight lifts the bar to sit above
                        // the keyboard.
                        AutoLinearLayout.LayoutParams layoutParams = (AutoLinearLayout.LayoutParams) business_edit_rl.getLayoutParams();
                        layoutParams.bottomMargin = keyboardHeight;
                        business_edit_rl.setLayoutParams(layoutParams);
                        // The field must be focusable and hold focus before showSoftInput is
                        // called, or the keyboard will not open for it.
                        business_edit.setFocusable(true);
                        business_edit.setFocusableInTouchMode(true);
                        business_edit.requestFocus();
                        //获取焦点 显示软键盘
                        new Thread() {
                            public void run() {
                                imm = (InputMethodManager) business_edit
                                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(business_edit, 0);//显示软键盘
                            }
                        }.start();
                        break;
                    // Builds full-size URLs (empty style) for the tapped row, unlike the resized
                    // thumbnails in convert. Then sets the listener that opens the preview with
                    // the row position and the tapped image index.
                    case R.id.item_bus_icons:
                        // 拿到被点击的view之后, 然后获取里面的图片控件, 把图片控件传进去展示图片, 实现图片的放大预览
                        MultiImageView multiImageView = view.findViewById(R.id.item_bus_icons);
                        imageList.clear();
                        for (int i = 0; i < businessBeanList.get(position).getImgIDs().size(); i++) {
                            // The image id is placed between the oss/get?fileid= path and an empty
                            // style parameter, so the original image is requested.
                            String path1 = RetrofitClient.BASE_URL + "oss/get?fileid=" + businessBeanList.get(position).getImgIDs().get(i) + "&style=";
                            imageList.add(path1);
                        }
                        multiImageView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int imagePosition) {
                                Intent intent = new Intent(BusinessFragment.this.getActivity(), ImagePreviewActivity.class);
                                // The cast works because initView creates imageList as an
                                // ArrayList.
                                intent.putStringArrayListExtra("imageList", (ArrayList<String>) imageList);
                                intent.putExtra("start_item_position", position);
                                intent.putExtra("start_item_image_position", imagePosition);
                                startActivity(intent);
                            }
                        });
                        break;

                }

            }
        });
        // Any touch on the list closes an open input bar and the keyboard. Typed text and the hint
        // are kept, unlike after sending.
        business_rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (business_edit_rl.getVisibility() == View.VISIBLE) {
                    if (business_edit != null) {
                        business_edit_rl.setVisibility(View.GONE);
                        // 隐藏系统键盘
                        imm.hideSoftInputFromWindow(business_edit.getWindowToken(), 0);

                    }
                }
                // Returning false lets the RecyclerView still scroll and deliver clicks for the
                // same touch.
                return false;
            }
        });
        // Pull-to-refresh asks for items on the other side of refreshDeadLine and adds them to the
        // top of the list.
        business_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                business_sr.setEnableLoadmore(false);
                // The count is -10 with refreshDeadLine, while load-more sends 10 with
                // moreDeadLine. A null cursor (first load failed or came back empty) is sent as it
                // is.
                apiManager.getReceiveData(access_token,new ReceiveRequest(2,-10,refreshDeadLine)).enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // finishRefresh is called in both onResponse and onFailure so the refresh
                        // indicator always stops.
                        business_sr.finishRefresh();
                        if (response.code()==200){
                            if (response.body()!=null){
                                if (response.body().getCode()==200){
                                    if (response.body().getData().getList().size()>0){
                                        // The first row of the new page becomes the refresh cursor
                                        // for the next pull. An empty page leaves the cursor
                                        // unchanged.
                                        refreshDeadLine = String.valueOf((response.body().getData().getList().get(0)).getCreatetime());
                                        // 首次加载失败或为空时 从本页最后一条继续加载更多
                                        if (moreDeadLine==null){
                                            moreDeadLine=String.valueOf((response.body().getData().getList().get(response.body().getData().getList().size()-1)).getCreatetime());
                                        }
                                    }
                                    // Called even for an empty list, in which case it only
                                    // triggers a full rebind.
                                    businessAdapter.refreshNewData(response.body().getData().getList());
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<ReceiveResult> call, Throwable t) {
                        business_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });

                business_sr.setEnableLoadmore(true);
            }
        });

        business_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(@NonNull RefreshLayout refreshLayout) {
                business_sr.setEnableRefresh(false);
                // Asks for the next 10 items after moreDeadLine and adds them to the end.
                apiManager.getReceiveData(access_token,new ReceiveRequest(2,10,moreDeadLine)).enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // Stops the load-more indicator on every response. onFailure also stops
                        // it.
                        business_sr.finishLoadmore();
                        if (response.code()==200){
                            if (response.body()!=null){
                                if (response.body().getCode()==200){
                                   if (response.body().getData().getList().size()>0){
                                       // The last row of the new page becomes the cursor for the
                                       // next load-more. An empty page leaves it unchanged, so the
                                       // same request would repeat.
                                       moreDeadLine=String.valueOf((response.body().getData().getList().get(response.body().getData().getList().size()-1)).getCreatetime());
                                       // 首次加载失败或为空时 从本页第一条开始刷新
                                       if (refreshDeadLine==null){
                                           refreshDeadLine = String.valueOf((response.body().getData().getList().get(0)).getCreatetime());
                                       }
                                   }
                                    // addData appends to the same list the click handlers index,
                                    // so positions of existing rows do not change.
                                    businessAdapter.addData(response.body().getData().getList());
                                    } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<ReceiveResult> call, Throwable t) {
                        business_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                business_sr.setEnableRefresh(true);
            }
        });
    }

    /**
     * Back-key handler from BackEditText. It hides the bar and the keyboard but keeps the typed
     * text and hint, unlike the send path, which clears both.
     */
    @Override
    public void back(BackEditText et) {
        if (business_edit_rl.getVisibility() == View.VISIBLE) {
            if (business_edit != null) {
                business_edit_rl.setVisibility(View.GONE);
                // 隐藏系统键盘
                imm.hideSoftInputFromWindow(business_edit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Inner adapter that uses the fragment's apiManager, access_token, userId, input bar and popup
     * fields, so it only works while the fragment's view exists.
     */
    class BusinessAdapter extends BaseQuickAdapter<ReceiveResult.DataBean.ListBean,BaseViewHolder> {

        public BusinessAdapter(int layoutResId, @Nullable List<ReceiveResult.DataBean.ListBean> data) {
            super(layoutResId, data);
        }

        /**
         * Inserts the new rows at index 0, keeping their order. For example, rows [C, B] plus new
         * [E, D] give [E, D, C, B]. The full notify rebinds every row, which starts each row's
         * comment request again.
         */
        public void refreshNewData(List<ReceiveResult.DataBean.ListBean> newData){
            mData.addAll(0,newData);
            notifyDataSetChanged();
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the inflated item view with the autolayout utilities before the holder wraps
            // it.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        /**
         * Runs on every bind, including rebinds from notifyItemChanged and notifyDataSetChanged.
         * Each bind creates a new nested comment adapter and, when commentCount is above zero,
         * sends a comment-list request.
         */
        @Override
        protected void convert(BaseViewHolder helper, ReceiveResult.DataBean.ListBean item) {
            // Sets the author name (falling back to "Admin"), a fixed community label, the
            // formatted date, the bracketed title and the content. The date uses lastupdatetime,
            // while the paging cursors use createtime.
            if (item!=null){
                // 使用BaseViewHolder的辅助方法对控件进行赋值, 避免需要先获取View再赋值
                helper.setText(R.id.item_bus_name, TextUtils.isEmpty(item.getCreatorName())?"Admin":item.getCreatorName())
                        .setText(R.id.item_bus_community,"示例社区")
                        .setText(R.id.item_bus_date,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.getLastupdatetime())))
                        .setText(R.id.item_bus_title,"【"+item.getTitle()+"】")
                        .setText(R.id.item_bus_content,item.getContent())
                ;
                //资讯评论
                ArrayList<CommentResponse.DataBean.ListBean> listBeans = new ArrayList<>();
                // A new adapter with an empty list is attached on each bind. It stays empty until
                // the comment request below fills it, so a recycled row never shows another row's
                // comments.
                item_bus_commentrl = helper.getView(R.id.item_bus_commentrl);
                item_bus_commentrl.setVisibility(View.VISIBLE);
                // Turning nested scrolling off lets the outer feed handle the scroll gesture while
                // the inner list keeps its full height.
                item_bus_commentrl.setNestedScrollingEnabled(false);
                item_bus_commentrl.setLayoutManager(new LinearLayoutManager(BusinessFragment.this.getContext()));
                TrendCommentAdapter businessCommentAdapter=new TrendCommentAdapter(R.layout.item_bus_comment,listBeans);
                item_bus_commentrl.setAdapter(businessCommentAdapter);
                helper.setNestView(R.id.item_bus_commentrl);
                //子评论的点击事件
                businessCommentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    // position is the index within this row's comment list, not within the feed.
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        // Clicks are handled only when the loaded list size equals the row's
                        // commentCount. Before the comment request returns, the list is empty and
                        // taps do nothing.
                        if (item.getCommentCount()==adapter.getData().size()){
                            CommentResponse.DataBean.ListBean listBean = (CommentResponse.DataBean.ListBean) adapter.getData().get(position);
                            if (listBean!=null){
                                // Taken together, the four branches mean your own comment opens
                                // the delete popup and anyone else's opens a reply, whether or not
                                // replytargetName is set. For example, creator "u1" with userId
                                // "u1" leads to DeleteComment.
                                if (listBean.getCreator().equals(userId)&&TextUtils.isEmpty(listBean.getReplytargetName())){ // 通过creator与当前的userId比较 判断是否是自己发的评论
                                    DeleteComment(listBean);
                                }else if (!listBean.getCreator().equals(userId)&& TextUtils.isEmpty(listBean.getReplytargetName())){ // 如果别人发布的    回复
                                    ReplyComment(listBean);
                                }else if (!listBean.getCreator().equals(userId)&&!TextUtils.isEmpty(listBean.getReplytargetName())){//别人发的 并且 是用户之间的评论
                                    ReplyComment(listBean);
                                }else if (listBean.getCreator().equals(userId)&&!TextUtils.isEmpty(listBean.getReplytargetName())){
                                    DeleteComment(listBean);
                                }
                            }


                        }
                    }

                    // Reuses the shared input bar with a hint naming the comment's author. Sending
                    // posts a comment on the row's item with the author's creator id as the reply
                    // target.
                    private void ReplyComment(CommentResponse.DataBean.ListBean listBean) {
                        // 显示输入框 发布回复后输入框消失 回复成功后刷新该条数据
                        business_edit_rl.setVisibility(View.VISIBLE);
                        business_edit=business_edit_rl.findViewById(R.id.business_edit);
                        business_edit.setHint("回复"+listBean.getCreatorName()+":");
                        business_edit.setBackListener(BusinessFragment.this);
                        business_add=business_edit_rl.findViewById(R.id.business_add);
                        business_add.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String comment_ct = business_edit.getText().toString().trim();
                                if (!TextUtils.isEmpty(comment_ct)) {
                                    // The target is the feed item's id (item.getId()), not the
                                    // comment's id. The fourth argument, listBean.getCreator(), is
                                    // what marks this as a reply.
                                    Call<DoCommentResponse> doCommentResponseCall = apiManager.doComment(access_token, new DoCommentRequest(item.getId(), 1, comment_ct, listBean.getCreator()));
                                    if (business_edit_rl.getVisibility() == View.VISIBLE) {
                                        if (business_edit != null) {
                                            business_edit_rl.setVisibility(View.GONE);
                                            // 隐藏系统键盘
                                            imm.hideSoftInputFromWindow(business_edit.getWindowToken(), 0);
                                            // 清空输入框的内容
                                            business_edit.setText("");
                                            // 清空输入框的提示
                                            business_edit.setHint("");
                                        }
                                    }

                                    doCommentResponseCall.enqueue(new Callback<DoCommentResponse>() {
                                        @Override
                                        public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null) {
                                                    if (response.body().getCode() == 200) {
                                                        ToastUtil.showShortToast("评论回复成功");
                                                        item.setCommentCount(item.getCommentCount() + 1);
                                                        // helper.getAdapterPosition is read when the
                                                        // response arrives, so the right row updates even if
                                                        // rows were added above it in the meantime.
                                                        notifyItemChanged(helper.getAdapterPosition());
                                                    } else {
                                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                                    }
                                                }
                                            } else {
                                                ToastUtil.showShortToast("未知错误");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<DoCommentResponse> call, Throwable t) {
                                            ToastUtil.showShortToast("服务器连接失败");
                                            t.printStackTrace();
                                        }
                                    });
                                }
                            }
                        });
                        Rect decorviewVisiableRect = new Rect();
                        business_edit_rl.getGlobalVisibleRect(decorviewVisiableRect);
                        AutoLinearLayout.LayoutParams layoutParams = (AutoLinearLayout.LayoutParams) business_edit_rl.getLayoutParams();
                        layoutParams.bottomMargin = keyboardHeight;
                        business_edit_rl.setLayoutParams(layoutParams);
                        business_edit.setFocusable(true);
                        business_edit.setFocusableInTouchMode(true);
                        business_edit.requestFocus();
                        //获取焦点 显示软键盘
                        new Thread() {
                            public void run() {
                                imm = (InputMethodManager) business_edit
                                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(business_edit, 0);//显示软键盘
                            }
                        }.start();


                    }

                    private void DeleteComment(CommentResponse.DataBean.ListBean listBean) {
                        // 弹窗 每次点击需要重新弹
                        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A new popup is created on each tap and stored in deletePopup so that
                        // both buttons can dismiss it and set it to null.
                        deletePopup = new PopupWindow(mLayoutInflater.inflate(R.layout.popup_delete,null),
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
                        deletePopup.setBackgroundDrawable(getActivity().getResources().getDrawable(android.R.color.transparent)); // 必须设置 不然外部区域没有取消弹窗
                        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_delete, null);
                        // Replaces the content inflated in the constructor with contentView, the
                        // view whose delete and cancel buttons are wired below.
                        deletePopup.setContentView(contentView);
                        TextView tv_delete = contentView.findViewById(R.id.popup_tv_delete);
                        tv_delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The call is built before the popup closes, and listBean.getId()
                                // is the id of the comment itself.
                                Call<LoginResponse> loginResponseCall = apiManager.deleteComment(access_token, new DeleteRequest(listBean.getId()));
                                if (deletePopup != null) {
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }

                                loginResponseCall.enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        if (response.code() == 200) {
                                            if (response.body() != null) {
                                                if (response.body().getCode() == 200) {
                                                    ToastUtil.showShortToast("删除评论成功");
                                                    // On success the count drops by one and the row
                                                    // rebinds, so the comment list is fetched again with
                                                    // the smaller count. A 200 status with a different
                                                    // app code shows no toast here.
                                                    item.setCommentCount(item.getCommentCount() - 1);
                                                    notifyItemChanged(helper.getAdapterPosition());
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
                        });

                        TextView tv_cancel = contentView.findViewById(R.id.popup_tv_cancel);
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deletePopup != null) {
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }
                            }
                        });
                        // Focus is turned off after the constructor set it to true, and outside
                        // touches are allowed. The popup is shown at the bottom of the window that
                        // business_edit_rl belongs to.
                        deletePopup.setFocusable(false);
                        deletePopup.setOutsideTouchable(true);
                        deletePopup.showAtLocation(business_edit_rl, Gravity.BOTTOM, 0, 0);

                    }
                });
                // A count above zero shows the number and asks for exactly that many comments for
                // this item with an empty cursor. For example, a count of 3 requests 3 comments.
                if (item.getCommentCount()>0){
                    helper.getView(R.id.bus_comment_count).setVisibility(View.VISIBLE);
                    helper.setText(R.id.bus_comment_count,""+item.getCommentCount());
                    apiManager.getCommentList(access_token,new CommentRequest(item.getCommentCount(),item.getId(),"")).enqueue(new Callback<CommentResponse>() {
                        @Override
                        public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                            if (response.code()==200){
                                if (response!=null&&response.body().getCode()==200){
                                    if (response.body().getData().getList().size()>0){

                                        // Fills only this row's nested adapter, captured when the
                                        // request was made. Once loaded, its size matches
                                        // commentCount, so the click check above passes.
                                        businessCommentAdapter.setNewData(response.body().getData().getList());
                                    } else {
                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                    }
                                }
                            } else {
                                ToastUtil.showShortToast("未知错误");
                            }
                        }

                        @Override
                        public void onFailure(Call<CommentResponse> call, Throwable t) {
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                } else {
                    // With no comments the count is hidden and the nested list stays empty.
                    helper.getView(R.id.bus_comment_count).setVisibility(View.GONE);
                }
                // Thumbnail URLs ask the server for 200 x 200 resized images. The click is
                // registered only for rows that have images, so taps on hidden strips never reach
                // the item handler.
                if (item.getImgIDs().size()>0){
                    thumbImageList.clear();
                MultiImageView multiImageView=helper.getView(R.id.item_bus_icons);
                multiImageView.setVisibility(View.VISIBLE);
                for (int i = 0; i < item.getImgIDs().size(); i++) {
                    String path = RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getImgIDs().get(i) + "&style=image/resize,w_200,h_200";
                    thumbImageList.add(path);
                }
                multiImageView.setList(thumbImageList);
                helper.addOnClickListener(R.id.item_bus_icons);
                // Stores the holder on the image view's tag for code that reads it back from the
                // view.
                multiImageView.setTag(helper);
                } else {
                    helper.getView(R.id.item_bus_icons).setVisibility(View.GONE);
                }
                // Icons and the contact label are always redrawn from the bean flags, which the
                // click callbacks change, so recycled rows never keep another row's state.
                ImageView item_bus_collect = helper.getView(R.id.item_bus_collect);
                boolean collect = item.isIsCollect();
                if (collect){
                    item_bus_collect.setImageResource(R.drawable.keeps64);
                } else {
                    item_bus_collect.setImageResource(R.drawable.keep64);
                }
                ImageView item_bus_like = helper.getView(R.id.item_bus_like);
                boolean like = item.isIsLike();
                if (like){
                    item_bus_like.setImageResource(R.drawable.likes64);
                } else {
                    item_bus_like.setImageResource(R.drawable.like64);
                }
                Button item_bus_contact = helper.getView(R.id.item_bus_contact);
                boolean contacted = item.isIsContacted();
                if (contacted){
                    item_bus_contact.setText("已联系");
                } else {
                    item_bus_contact.setText("Contact");
                }
                // With no avatar the default drawable must be set, or a recycled row would keep
                // the previous author's picture. Avatars load as circle-cropped 200 x 200 images.
                if (!TextUtils.isEmpty(item.getPublisherAvatar())){
                    ImageView item_bus_avatar = helper.getView(R.id.item_bus_avatar);
                    RequestOptions options = RequestOptions.circleCropTransform();
                    Glide.with(BusinessFragment.this.getContext()).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid="+item.getPublisherAvatar()+"&style=image/resize,w_200,h_200")).apply(options).into(item_bus_avatar);
                } else {
                    ((ImageView) helper.getView(R.id.item_bus_avatar)).setImageResource(R.drawable.user100);
                }
                // Both branches show the count followed by the same suffix. Any count of zero or
                // below is shown as 0.
                if (item.getLikeCount()>0){
                    helper.setText(R.id.bus_like_count,item.getLikeCount()+"人觉得很赞");
                } else {
                    helper.setText(R.id.bus_like_count,"0人觉得很赞");
                }
                // Only the first video id is used. It plays as soon as the row binds, and rows
                // without video hide the view so a recycled row doesn't show a previous video.
                if (item.getVideoIDs().size()>0){
                    VideoView videoView=helper.getView(R.id.item_bus_video);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid="+item.getVideoIDs().get(0)+"&style="));
                    videoView.start();
                } else {
                    helper.getView(R.id.item_bus_video).setVisibility(View.GONE);
                }
                // 设置按钮的点击事件, 需要addOnClickListener, 才能在onSimpleItemChildClick方法获取到
                helper.addOnClickListener(R.id.item_bus_comment)
                        .addOnClickListener(R.id.item_bus_contact)
                        .addOnClickListener(R.id.item_bus_collect)
                        .addOnClickListener(R.id.item_bus_like);
            }
        }
    }

}
