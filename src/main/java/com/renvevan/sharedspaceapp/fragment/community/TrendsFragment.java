/*
 * Shows a feed of posts in a pull-to-refresh list, loaded in pages from the receive-data endpoint,
 * and lets the user collect, like and comment on each post, and reply to or delete comments under
 * it. The first page comes from initData on the first fetchData of each view. Later pages come
 * from the refresh and load-more listeners, which move two time cursors: refreshDeadLine at the
 * top of the list and moreDeadLine at its bottom. Clicks on item children are routed in
 * onActivityCreated, while the inner TrendsAdapter binds each post and loads its comments into a
 * nested list. One comment bar, trend_edit_rl, serves both new comments and replies; each open
 * rebinds its submit button, and a touch on the list, the back key or a submit hides it again.
 */
package com.renvevan.sharedspaceapp.fragment.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import com.renvevan.sharedspaceapp.AppApplication;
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
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.ReceiveRequest;
import com.renvevan.sharedspaceapp.bean.ReceiveResult;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.fragment.CommunityFragment;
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
import com.zhy.autolayout.AutoFrameLayout;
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
 * Feed fragment; it also acts as BackEditText's back listener, so the back key pressed in the
 * comment field closes the comment bar through back().
 */
public class TrendsFragment extends BaseLazyFragment implements BackEditText.BackListener{
    private RecyclerView trends_rl;
    private AutoFrameLayout autoFrameLayout;
    private RelativeLayout  trend_edit_rl;
    private BackEditText trend_edit_comment;
    private ImageView trend_submit_comment;
    private String userId;
   private InputMethodManager imm;
   /**
    * Time cursors sent as the third ReceiveRequest argument, each the string form of an item's
    * createtime: refreshDeadLine takes the first item of a page and moreDeadLine the last. Both
    * stay null until some load returns at least one item.
    */
   private String refreshDeadLine,moreDeadLine;
    private ApiManager apiManager;
    private String access_token;
    private ProgressBar trends_progress;
    /**
     * Full-size image URLs for the post whose images were tapped last; the item_trend_icons click
     * case fills it and hands it to the preview screen.
     */
    private List<String> imageList;
    /**
     * Thumbnail URLs, cleared and rebuilt in convert for each row that has images, then given to
     * that row's MultiImageView.
     */
    private List<String> thumbImageList;
    /**
     * Backing list of the feed adapter. Refresh prepends to it, load-more appends to it, and the
     * click handlers read and update items in it by adapter position.
     */
    private List<ReceiveResult.DataBean.ListBean> listBeanList;
    private View inflate;
    private boolean isfirst=true;
    private TrendsAdapter trendsAdapter;
    private SmartRefreshLayout trends_sr;
    private int keyboardHeight=0;
    /**
     * Holds the nested comment list of the row bound last; convert reassigns it on every bind.
     */
    private RecyclerView trend_comment_rl;
    /**
     * The delete-confirm popup currently open; either of its buttons dismisses it and sets this
     * back to null.
     */
    private PopupWindow deletePopup;
   private ImageView trends_back_top;
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

        }
    };
    List<ReceiveResult.DataBean.ListBean> data = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container is not used to resolve the root's layout
        // params and the view is not attached here.
        inflate = inflater.inflate(R.layout.fragment_trends, null, false);
        initView();
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst=true;
        return inflate;
    }

    private void initView() {
        // Fresh lists are made for every new view, because onDestroyView clears listBeanList and
        // sets it to null.
        listBeanList = new ArrayList<>();
        imageList = new ArrayList<>();
        thumbImageList = new ArrayList<>();
        autoFrameLayout = inflate.findViewById(R.id.trend_root);
        trends_sr = inflate.findViewById(R.id.trends_sr);
        trends_rl = inflate.findViewById(R.id.trends_rl);
        trend_edit_rl = inflate.findViewById(R.id.trend_edit_rl);
        // The back-to-top button scrolls through this layout manager with
        // smoothScrollToPosition(0).
        trends_rl.setLayoutManager(new SmoothScrollLayoutManager(getActivity()));
        // The list has its adapter from the start, so refresh and load-more reach one whatever
        // the first load gives.
        trendsAdapter = new TrendsAdapter(R.layout.item_trends, listBeanList);
        trends_rl.setAdapter(trendsAdapter);
        trends_back_top = inflate.findViewById(R.id.trends_back_top);
        trends_progress = inflate.findViewById(R.id.trends_progress);
        apiManager = RetrofitClient.getInstance().getApiManager();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token is read once per view and sent with every request in this file; it is empty
        // when nothing is stored.
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        // Bottom margin for the comment bar: the stored keyboard height minus the action bar
        // height, the status bar height and 15 more. For example, with a stored 800 and bar
        // heights of 112 and 63, it is 800 - 112 - 63 - 15 = 610. With nothing stored, it starts
        // from 0 and goes negative.
        keyboardHeight = SpUtils.getInt(getActivity(), "keyboardHeight", 0) - Login2Activity.actionBarHeight - Login2Activity.statusBarHeight - 15;
        // Compared with each comment's creator to choose between deleting and replying.
        userId =SpUtils.getString(getActivity(), "userId", "");
    }

    @Override
    public void fetchData() {
        // isfirst limits initData to the first fetchData call of a view (onCreateView sets it
        // again). Later loading happens only through pull-to-refresh and load-more.
        if (isfirst){
            initData();
            isfirst=false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Wires every listener once the activity exists: back-to-top, Glide pausing while scrolling,
     * item child clicks, closing the bar on touch, refresh and load-more. All of them use the
     * views found in initView, so this must run after onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
        trends_back_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trends_rl!=null){
                    trends_rl.smoothScrollToPosition(0);
                }
            }
        });
        // While the list is dragged or flinging, Glide holds back image requests, so rows that
        // only pass by do not start loads. Requests go ahead again once the list comes to rest.
        trends_rl.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState==RecyclerView.SCROLL_STATE_IDLE){
                    // 开启Glide加载图片
                    Glide.with(getActivity()).resumeRequests();
                }
                else if (newState==RecyclerView.SCROLL_STATE_DRAGGING){
                        // 拖动时暂停Glide加载图片
                    Glide.with(getActivity()).pauseRequests();
                    }
                else if (newState==RecyclerView.SCROLL_STATE_SETTLING){
                    // 暂停Glide加载图片
                    Glide.with(getActivity()).pauseRequests();
                }
            }
        });
        // One listener handles clicks on the child views that convert registers with
        // addOnClickListener. The switch picks the action from the clicked view's id, and position
        // indexes listBeanList.
        trends_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(final BaseQuickAdapter adapter, final View view, final int position) {
                switch (view.getId()) {
                    case R.id.item_trend_collect:
                        final String itemId = listBeanList.get(position).getId();
                        boolean isCollect = listBeanList.get(position).isIsCollect();
                        // view is the collect icon itself; findViewById on a view whose own id
                        // matches returns that same view, so this only gives it the ImageView
                        // type.
                        final ImageView item_trend_collect=view.findViewById(R.id.item_trend_collect);
                        if (!isCollect) {
                            // The item's stored flag decides whether the collect or cancel
                            // endpoint is called. On success the icon and the flag are swapped.
                            Call<LoginResponse> call = apiManager.doCollect(access_token, new CollectRequest(itemId, 1));
                            call.enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    // Success needs both HTTP 200 and a body code of 200. A 200
                                    // body with another code shows its errMsg, any other HTTP
                                    // status shows a generic toast, and a 200 with no body shows
                                    // nothing.
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            int code = response.body().getCode();
                                            if (code == 200) {
                                                ToastUtil.showShortToast("收藏成功");
                                                item_trend_collect.setImageResource(R.drawable.keeps64);
                                                // The flag changes only on success, so the next tap
                                                // calls the opposite endpoint; a failed call leaves
                                                // both the icon and the flag as they were.
                                                listBeanList.get(position).setIsCollect(true);
                                            }else {
                                                ToastUtil.showShortToast(response.body().getErrMsg());
                                            }
                                        }
                                    }else {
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
                            Call<LoginResponse> call = apiManager.cancelCollect(access_token, new CollectRequest(itemId, 1));
                            call.enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            int code = response.body().getCode();
                                            if (code == 200) {
                                                ToastUtil.showShortToast("取消收藏成功");
                                                item_trend_collect.setImageResource(R.drawable.keep64);
                                                listBeanList.get(position).setIsCollect(false);
                                            }else {
                                                ToastUtil.showShortToast(response.body().getErrMsg());
                                            }
                                        }
                                    }else {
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
                    // 评论
                    case R.id.item_trend_comment:
                        // The post id is captured now, so the submit listener below posts to this
                        // post for as long as the bar stays open with this listener.
                        final String commentTargetId = ((ReceiveResult.DataBean.ListBean) adapter.getData().get(position)).getId();
                        trend_edit_rl.setVisibility(View.VISIBLE);
                        trend_edit_comment = trend_edit_rl.findViewById(R.id.trend_edit_comment);
                        trend_edit_comment.setHint("评论");
                        trend_edit_comment.setBackListener(TrendsFragment.this);
                        trend_submit_comment = trend_edit_rl.findViewById(R.id.trend_submit_comment);
                        // Each open replaces the submit listener, so the bar always posts for the
                        // post or comment it was last opened from.
                        trend_submit_comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String s=trend_edit_comment.getText().toString().trim();
                               // A blank or whitespace-only entry does nothing: no request is made
                               // and the bar stays open.
                               if (!TextUtils.isEmpty(s)){
                                   // The fourth argument is null here; ReplyComment passes the
                                   // replied-to comment's creator in that place instead.
                                   Call<DoCommentResponse> call = apiManager.doComment(access_token, new DoCommentRequest(commentTargetId, 1, s, null));
                                   // The bar is closed, the keyboard hidden and the text cleared
                                   // right after the request is built, before any reply arrives,
                                   // so a failed post leaves no text in the field.
                                   if (trend_edit_rl.getVisibility() == View.VISIBLE && trend_edit_comment != null) {
                                       trend_edit_rl.setVisibility(View.GONE);
                                       // imm is assigned in initView, and again by the thread
                                       // that runs when the comment or reply bar opens.
                                       imm.hideSoftInputFromWindow(trend_edit_comment.getWindowToken(), 0);
                                       trend_edit_comment.setText("");
                                       trend_edit_comment.setHint("");
                                   }
                                   call.enqueue(new Callback<DoCommentResponse>() {
                                       @Override
                                       public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                           if (response.code() == 200) {
                                               if (response.body() != null) {
                                                   int code = response.body().getCode();
                                                   if (code == 200) {
                                                       ToastUtil.showShortToast("评论发表成功");
                                                       // Notifying the row re-runs convert, which fetches
                                                       // the comment list again with the count one
                                                       // higher, so the new comment appears.
                                                       listBeanList.get(position).setCommentCount(listBeanList.get(position).getCommentCount() + 1);
                                                       adapter.notifyItemChanged(position);
                                                   }else {
                                                       ToastUtil.showShortToast(response.body().getErrMsg());
                                                   }
                                               }
                                           }else {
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
                        Rect rect=new Rect();
                        trend_edit_rl.getGlobalVisibleRect(rect);
                        // Lifts the bar by keyboardHeight from the bottom. The cast needs the
                        // bar's parent to give it AutoLinearLayout params, or a ClassCastException
                        // is thrown.
                        AutoLinearLayout.LayoutParams layoutParams = (AutoLinearLayout.LayoutParams) trend_edit_rl.getLayoutParams();
                        layoutParams.bottomMargin=keyboardHeight;
                        trend_edit_rl.setLayoutParams(layoutParams);
                        // showSoftInput works on the view that holds focus, so the field is made
                        // focusable and given focus before the keyboard is requested.
                        trend_edit_comment.setFocusable(true);
                        trend_edit_comment.setFocusableInTouchMode(true);
                        trend_edit_comment.requestFocus();
                        new Thread(){
                            @Override
                            public void run() {
                                imm= (InputMethodManager) trend_edit_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(trend_edit_comment,0);
                            }
                        }.start();
                        break;
                    case R.id.item_trend_like:
                        final String likeItemId = listBeanList.get(position).getId();
                        boolean isLike = listBeanList.get(position).isIsLike();
                        final ImageView item_trend_like=view.findViewById(R.id.item_trend_like);
                        if (!isLike) {
                            // Same pattern as collecting: the stored like flag picks upvote or
                            // cancel, and a success swaps the icon and the flag.
                            Call<LoginResponse> call = apiManager.doUpvote(access_token, new CollectRequest(likeItemId, 1));
                            call.enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            int code = response.body().getCode();
                                            if (code == 200) {
                                                ToastUtil.showShortToast("按赞成功");
                                                item_trend_like.setImageResource(R.drawable.likes64);
                                                listBeanList.get(position).setIsLike(true);
                                            }else {
                                                ToastUtil.showShortToast(response.body().getErrMsg());
                                            }
                                        }
                                    }else {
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
                            Call<LoginResponse> call = apiManager.cancelUpvote(access_token, new CollectRequest(likeItemId, 1));
                            call.enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            int code = response.body().getCode();
                                            if (code == 200) {
                                                ToastUtil.showShortToast("取消按赞成功");
                                                item_trend_like.setImageResource(R.drawable.like64);
                                                listBeanList.get(position).setIsLike(false);
                                            }else {
                                                ToastUtil.showShortToast(response.body().getErrMsg());
                                            }
                                        }
                                    }else {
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
                    case R.id.item_trend_icons:
                        MultiImageView multiImages = view.findViewById(R.id.item_trend_icons);
                        // imageList is emptied and refilled from this post's image ids with an
                        // empty style value, unlike the resize style that convert uses for
                        // thumbnails.
                        imageList.clear();
                        for (int k = 0; k < listBeanList.get(position).getImgIDs().size(); k++)  {
                            //聚合图 大图放在这里
                            imageList.add(RetrofitClient.BASE_URL + "oss/get?fileid=" + listBeanList.get(position).getImgIDs().get(k) + "&style=");
                        }
                        // The preview opens from the MultiImageView's own item listener, which is
                        // set here when a click reaches this case. pos is the tapped image, and
                        // position is the post.
                        multiImages.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int pos) {
                                Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                                intent.putStringArrayListExtra("imageList", (ArrayList<String>) imageList);
                                intent.putExtra("start_item_position", position);
                                intent.putExtra("start_item_image_position", pos);
                                startActivity(intent);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        trends_rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the feed closes an open comment bar and its keyboard. Returning
                // false leaves the event to the RecyclerView, so scrolling still works.
                if (trend_edit_rl.getVisibility() == View.VISIBLE && trend_edit_comment != null) {
                    trend_edit_rl.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(trend_edit_comment.getWindowToken(), 0);
                }
                return false;
            }
        });
        trends_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                trends_sr.setEnableLoadmore(false);
                // refreshDeadLine holds the createtime of the first item in the list, taken from
                // initData, the last refresh that returned items, or a load-more that found it
                // unset. It stays unset until one of those has returned at least one item. The
                // request differs from load-more only in the negated count argument and the cursor
                // it sends.
                Call<ReceiveResult> call = apiManager.getReceiveData(access_token, new ReceiveRequest(3, -10, refreshDeadLine));
                call.enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // The header is finished first on every response, so the refresh indicator
                        // stops even when the server reports an error.
                        trends_sr.finishRefresh();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                int code = response.body().getCode();
                                if (code == 200) {
                                   int size = response.body().getData().getList().size();
                                   if (size>0){
                                       // For a page whose items have createtime 900 then 800,
                                       // refreshDeadLine becomes "900". An empty page leaves both
                                       // cursors unchanged.
                                       refreshDeadLine=String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                       // A list with no load-more cursor yet (its first load
                                       // failed or was empty) continues below this page.
                                       if (moreDeadLine == null) {
                                           moreDeadLine=String.valueOf(response.body().getData().getList().get(size - 1).getCreatetime());
                                       }
                                   }
                                   // A successful refresh passes zero to both trend counters,
                                   // whatever the page size, even when the page is empty.
                                   CommunityFragment.setTrendsCount(0,3);
                                   AppApplication.getsInstance().setTrendsCount(0);
                                   // refreshNewData puts the page above the items already shown,
                                   // in the order the server returned it.
                                   trendsAdapter.refreshNewData(response.body().getData().getList());
                                }else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        }else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }
                    @Override
                    public void onFailure(Call<ReceiveResult> call, Throwable t) {
                        trends_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                trends_sr.setEnableLoadmore(true);
            }
        });
        trends_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                trends_sr.setEnableRefresh(false);
                // Load-more sends moreDeadLine with a count of 10, where refresh sends -10, and
                // appends the page with addData.
                Call<ReceiveResult> call = apiManager.getReceiveData(access_token, new ReceiveRequest(3, 10, moreDeadLine));
                call.enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // The footer is finished before the response is checked, so the load-more
                        // indicator stops on error replies as well.
                        trends_sr.finishLoadmore();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                int code = response.body().getCode();
                                if (code == 200) {
                                    int size = response.body().getData().getList().size();
                                    if (size>0){
                                        // If the page's items have createtime 500, 400 and 300 in
                                        // that order, moreDeadLine becomes "300" and the next
                                        // load-more continues from there.
                                        moreDeadLine=String.valueOf(response.body().getData().getList().get(size - 1).getCreatetime());
                                        // A list with no refresh cursor yet (its first load failed
                                        // or was empty) refreshes above this page.
                                        if (refreshDeadLine == null) {
                                            refreshDeadLine=String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        }
                                    }
                                    trendsAdapter.addData(response.body().getData().getList());
                                }else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        }else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }
                    @Override
                    public void onFailure(Call<ReceiveResult> call, Throwable t) {
                        trends_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                trends_sr.setEnableRefresh(true);
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    // The feed list is dropped together with the view; initView makes a new one when the view is
    // created again.
    if (listBeanList!=null){
        listBeanList.clear();
        listBeanList=null;
    }
    }

    /**
     * Loads the first page with an empty cursor and a count of 10. The progress bar stays up until
     * a non-empty page arrives, the server returns an error code, or the call fails.
     */
    private void initData() {
        trends_progress.setVisibility(View.VISIBLE);
        Call<ReceiveResult> call = apiManager.getReceiveData(access_token, new ReceiveRequest(3, 10, ""));
        call.enqueue(new Callback<ReceiveResult>() {
            @Override
            public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                if (response.code() == 200) {
                    if (response.body()!=null){
                        int code = response.body().getCode();
                        if (code == 200) {
                            // getData() is checked for null here; a non-empty page sets both
                            // cursors from its first and last items.
                            if (response.body().getData()!=null&&response.body().getData().getList().size()>0){
                                // 列表有返回数据时隐藏progressbar
                                trends_progress.setVisibility(View.INVISIBLE);
                                // 这个值取列表第一个值
                                refreshDeadLine=String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                moreDeadLine=String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size()-1).getCreatetime());
                                // listBeanList is cleared and refilled in place, so the new
                                // adapter below is built over the same list object that the click
                                // handlers index.
                                listBeanList.clear();
                                listBeanList.addAll(response.body().getData().getList());
                                // trendsAdapter, first assigned in initView, is replaced here
                                // when the initial load succeeds. Refresh and load-more use it.
                                trendsAdapter = new TrendsAdapter(R.layout.item_trends, listBeanList);
                                trends_rl.setAdapter(trendsAdapter);
                            }else {
                                // An empty page still installs a fresh adapter over the current
                                // listBeanList and leaves the cursors untouched.
                                trendsAdapter = new TrendsAdapter(R.layout.item_trends, listBeanList);
                                trends_rl.setAdapter(trendsAdapter);
                            }
                        }else {
                            trends_progress.setVisibility(View.INVISIBLE);
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                }else {
                    ToastUtil.showShortToast("未知错误");
                }
            }
            @Override
            public void onFailure(Call<ReceiveResult> call, Throwable t) {
                trends_progress.setVisibility(View.INVISIBLE);
                t.printStackTrace();
            }
        });
    }
    @Override
    public void back(BackEditText editText) {
        if (trend_edit_rl.getVisibility() == View.VISIBLE && trend_edit_comment != null) {
            trend_edit_rl.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(trend_edit_comment.getWindowToken(), 0);
        }
    }
    /**
     * Binds each post into item_trends. Its data is the list it was built on, and every bound row
     * gets its own nested comment list and comment adapter.
     */
    class TrendsAdapter extends BaseQuickAdapter<ReceiveResult.DataBean.ListBean, BaseViewHolder> {
        public TrendsAdapter(int layoutResId, @Nullable List<ReceiveResult.DataBean.ListBean> data) {
            super(layoutResId, data);
        }
        /**
         * Inserts a page at index 0 of mData and redraws all rows. With an empty page nothing is
         * added, but visible rows still rebind, which fetches their comments again.
         */
        public void refreshNewData(List<ReceiveResult.DataBean.ListBean> data) {
            mData.addAll(0, data);
            notifyDataSetChanged();
        }
        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // AutoUtils.auto scales the newly inflated item view through the AutoLayout library
            // before the holder wraps it.
            AutoUtils.auto(view);
            return super.createBaseViewHolder(view);
        }
        @Override
        protected void convert(final BaseViewHolder helper, final ReceiveResult.DataBean.ListBean item) {
            if (item != null) {
                // An empty creator name falls back to the literal "Admin", and the community label
                // is the same fixed string on every row.
                helper.setText(R.id.item_trend_name, TextUtils.isEmpty(item.getCreatorName()) ? "Admin" : item.getCreatorName());
                helper.setText(R.id.item_trend_community,"示例社区");
                // lastupdatetime is read as epoch milliseconds and formatted in the device's
                // default time zone; a new formatter is made on each bind.
                helper.setText(R.id.item_trend_date,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.getLastupdatetime())));
                if (TextUtils.isEmpty(item.getContent())) {
                    helper.getView(R.id.item_trend_title).setVisibility(View.GONE);
                } else {
                    helper.getView(R.id.item_trend_title).setVisibility(View.VISIBLE);
                    helper.setText(R.id.item_trend_title,"【"+item.getContent()+"】");
                }
                // Each bind makes a new, empty comment list and adapter for the row's nested
                // RecyclerView and fills it later from the request below. A recycled row shows no
                // comments until that response arrives.
                final ArrayList<CommentResponse.DataBean.ListBean> list=new ArrayList<>();
                trend_comment_rl = helper.getView(R.id.trend_comment_rl);
                trend_comment_rl.setVisibility(View.VISIBLE);
                // With nested scrolling off, the inner list stays laid out inside the row and the
                // feed does the scrolling.
                trend_comment_rl.setNestedScrollingEnabled(false);
                trend_comment_rl.setLayoutManager(new LinearLayoutManager(getContext()));
                final TrendCommentAdapter trendCommentAdapter=new TrendCommentAdapter(R.layout.item_bus_comment,list);
                trend_comment_rl.setAdapter(trendCommentAdapter);
                helper.setNestView(R.id.trend_comment_rl);
                trendCommentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        // A tap on a comment does anything only when the number of loaded comments
                        // equals the post's commentCount, which means once the fetch below has
                        // filled the nested list.
                        int commentCount = item.getCommentCount();
                        if (commentCount == adapter.getData().size()){
                            CommentResponse.DataBean.ListBean bean= (CommentResponse.DataBean.ListBean) adapter.getItem(position);
                            if (bean!=null){
                                // 评论人是自己时可删除 否则回复
                                if (bean.getCreator().equals(userId)&&TextUtils.isEmpty(bean.getReplytargetName())){
                                DeleteComment(bean);
                                }else if (!bean.getCreator().equals(userId)&&TextUtils.isEmpty(bean.getReplytargetName())){
                                  ReplyComment(bean);
                                }else if (!bean.getCreator().equals(userId)&&!TextUtils.isEmpty(bean.getReplytargetName())){
                                    ReplyComment(bean);
                                }else if (bean.getCreator().equals(userId)&&!TextUtils.isEmpty(bean.getReplytargetName())){
                                    DeleteComment(bean);
                                }
                            }
                        }
                    }
                    // Opens the shared comment bar as a reply to bean. The request posts to the
                    // outer item with bean's creator as the fourth argument, and on success the
                    // item's count goes up and its row rebinds.
                    private void ReplyComment(final CommentResponse.DataBean.ListBean bean) {
                        trend_edit_rl.setVisibility(View.VISIBLE);
                        trend_edit_comment = trend_edit_rl.findViewById(R.id.trend_edit_comment);
                        trend_edit_comment.setBackListener(TrendsFragment.this);
                        trend_edit_comment.setHint("回复"+bean.getCreatorName()+":");
                        trend_submit_comment = trend_edit_rl.findViewById(R.id.trend_submit_comment);
                        trend_submit_comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String s=trend_edit_comment.getText().toString().trim();
                                if (!TextUtils.isEmpty(s)){
                                    Call<DoCommentResponse> call = apiManager.doComment(access_token, new DoCommentRequest(item.getId(), 1, s, bean.getCreator()));
                                    if (trend_edit_rl.getVisibility() == View.VISIBLE && trend_edit_comment != null) {
                                        trend_edit_rl.setVisibility(View.GONE);
                                        imm.hideSoftInputFromWindow(trend_edit_comment.getWindowToken(), 0);
                                        trend_edit_comment.setText("");
                                        trend_edit_comment.setHint("");
                                    }
                                    call.enqueue(new Callback<DoCommentResponse>() {
                                        @Override
                                        public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null) {
                                                    int code = response.body().getCode();
                                                    if (code == 200) {
                                                        ToastUtil.showShortToast("评论回复成功");
                                                        item.setCommentCount(item.getCommentCount() + 1);
                                                        // The row is found through the holder's adapter
                                                        // position when the response arrives, not through an
                                                        // index captured earlier.
                                                        TrendsAdapter.this.notifyItemChanged(helper.getAdapterPosition());
                                                    }else {
                                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                                    }
                                                }
                                            }else {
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
                        Rect rect=new Rect();
                        trend_edit_rl.getGlobalVisibleRect(rect);
                        AutoLinearLayout.LayoutParams layoutParams = (AutoLinearLayout.LayoutParams) trend_edit_rl.getLayoutParams();
                        layoutParams.bottomMargin=keyboardHeight;
                        trend_edit_rl.setLayoutParams(layoutParams);
                        trend_edit_comment.setFocusable(true);
                        trend_edit_comment.setFocusableInTouchMode(true);
                        trend_edit_comment.requestFocus();
                        new Thread(){
                            @Override
                            public void run() {
                                imm= (InputMethodManager) trend_edit_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(trend_edit_comment,0);
                            }
                        }.start();
                    }
                    // Builds a full-width confirm popup with delete and cancel buttons. Delete
                    // sends bean's id and dismisses the popup before the request returns.
                    private void DeleteComment(final CommentResponse.DataBean.ListBean bean) {
                        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        deletePopup = new PopupWindow(layoutInflater.inflate(R.layout.popup_delete, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        deletePopup.setBackgroundDrawable(getActivity().getResources().getDrawable(android.R.color.transparent));
                        // This second inflation replaces the popup's content, and its delete and
                        // cancel views are the ones wired below.
                        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_delete, null);
                        deletePopup.setContentView(contentView);
                        TextView popup_tv_delete = contentView.findViewById(R.id.popup_tv_delete);
                        popup_tv_delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Call<LoginResponse> call = apiManager.deleteComment(access_token, new DeleteRequest(bean.getId()));
                                if (deletePopup!=null){
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }
                                call.enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        if (response.code()==200){
                                            // A 200 body with another code shows no toast here,
                                            // unlike the other handlers in this file.
                                            if (response.body()!=null&&response.body().getCode()==200){
                                                ToastUtil.showShortToast("删除评论成功");
                                                // Success refreshes the row through convert, which
                                                // reloads the comment list, one lower in count,
                                                // without the deleted comment.
                                                item.setCommentCount(item.getCommentCount() - 1);
                                                TrendsAdapter.this.notifyItemChanged(helper.getAdapterPosition());
                                            }
                                        }else {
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
                        TextView popup_tv_cancel = contentView.findViewById(R.id.popup_tv_cancel);
                        popup_tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (deletePopup!=null){
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }
                            }
                        });
                        // The popup is made non-focusable and accepts outside touches, so with its
                        // transparent background a tap outside dismisses it. It is then shown at
                        // the bottom of trend_edit_rl's window with no offset.
                        deletePopup.setFocusable(false);
                        deletePopup.setOutsideTouchable(true);
                        deletePopup.showAtLocation(trend_edit_rl, Gravity.BOTTOM, 0,0);
                    }
                });
                // A positive commentCount shows the count and asks for exactly that many comments
                // for the post with an empty cursor. Zero or less hides the count and leaves the
                // nested list empty.
                if (item.getCommentCount() > 0) {
                    helper.getView(R.id.trend_comment_count).setVisibility(View.VISIBLE);
                    helper.setText(R.id.trend_comment_count,item.getCommentCount()+"");
                    Call<CommentResponse> call = apiManager.getCommentList(access_token, new CommentRequest(item.getCommentCount(), item.getId(), ""));
                    call.enqueue(new Callback<CommentResponse>() {
                        @Override
                        public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                        if (response.code()==200){
                            if (response.body()!=null&&response.body().getCode()==200){
                                // A non-empty reply replaces the nested adapter's data; an empty
                                // list shows the body's errMsg instead.
                                if (response.body().getData().getList().size()>0){
                                    trendCommentAdapter.setNewData(response.body().getData().getList());
                                }else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        }else {
                            ToastUtil.showShortToast("未知错误");
                        }
                        }
                        @Override
                        public void onFailure(Call<CommentResponse> call, Throwable t) {
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                }else {
                    helper.getView(R.id.trend_comment_count).setVisibility(View.GONE);
                }
                List<String> imgIDs = item.getImgIDs();
                // Thumbnails use the 200x200 resize style and are collected in thumbImageList
                // before it goes to this row's MultiImageView.
                if (imgIDs.size() > 0) {
                    thumbImageList.clear();
                    MultiImageView multiImageView = helper.getView(R.id.item_trend_icons);
                    multiImageView.setVisibility(View.VISIBLE);
                    for (int j = 0; j < item.getImgIDs().size(); j++)  {
                        //聚合图
                        thumbImageList.add(RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getImgIDs().get(j) + "&style=image/resize,w_200,h_200");
                    }
                    multiImageView.setList(thumbImageList);
                    // Registering the icons view as a child-click target routes taps on it to the
                    // item_trend_icons case in onActivityCreated. The holder is stored in the
                    // view's tag.
                    helper.addOnClickListener(R.id.item_trend_icons);
                    multiImageView.setTag(helper);
                }else {
                    MultiImageView multiImageView = helper.getView(R.id.item_trend_icons);
                    multiImageView.setVisibility(View.GONE);
                }
                // A stored avatar id is loaded circle-cropped at 200x200. Otherwise the else
                // branch sets the default drawable, which also replaces whatever a recycled row
                // showed before.
                if (!TextUtils.isEmpty(item.getPublisherAvatar())) {
                    ImageView imageView=  helper.getView(R.id.item_trend_avatar);
                    RequestOptions requestOptions = RequestOptions.circleCropTransform();
                    Glide.with(getContext())
                            .load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid="+item.getPublisherAvatar()+"&style=image/resize,w_200,h_200"))
                            .apply(requestOptions)
                            .into(imageView);
                }else {
                    ImageView imageView=  helper.getView(R.id.item_trend_avatar);
                    imageView.setImageResource(R.drawable.user100);
                }
                // Both branches show a number followed by the same suffix; zero and negative
                // counts both show 0.
                if (item.getLikeCount()>0){
                    helper.setText(R.id.trend_like_count,item.getLikeCount()+"人觉得很赞");
                }
                else {
                    helper.setText(R.id.trend_like_count,"0人觉得很赞");
                }
                List<String> videoIDs = item.getVideoIDs();
                // Only the first video id is used, and the video starts playing as soon as the row
                // is bound.
                if (videoIDs.size() > 0) {
                    VideoView videoView = helper.getView(R.id.item_trend_video);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getVideoIDs().get(0)+"&style="));
                    videoView.start();
                } else {
                    helper.getView(R.id.item_trend_video).setVisibility(View.GONE);
                }

                // The icons follow the stored flags, which the collect and like handlers change
                // only on success, so a rebound row shows the last confirmed state.
                ImageView collectView=  helper.getView(R.id.item_trend_collect);
                if (item.isIsCollect()) {
                    collectView.setImageResource(R.drawable.keeps64);
                }else {
                    collectView.setImageResource(R.drawable.keep64);
                }
                ImageView likeView=  helper.getView(R.id.item_trend_like);
                if (item.isIsLike()) {
                    likeView.setImageResource(R.drawable.likes64);
                }else {
                    likeView.setImageResource(R.drawable.like64);
                }
                // These three registrations send taps on the collect, like and comment views to
                // the switch in onActivityCreated.
                helper.addOnClickListener(R.id.item_trend_collect).addOnClickListener(R.id.item_trend_like).addOnClickListener(R.id.item_trend_comment);
            }
        }
    }
}
