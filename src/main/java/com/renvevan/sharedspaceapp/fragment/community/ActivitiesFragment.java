/*
 * Shows a pull-to-refresh feed of activity posts and lets the user collect, like, join, comment on
 * and reply to them. Posts are loaded page by page, and they stay in one list that the fragment
 * and its adapter share. The first load runs once per created view. Pull-to-refresh asks for posts
 * past refreshDeadLine and adds them at the top of the list. Load-more asks from moreDeadLine and
 * adds them at the bottom. Each call's result moves these two cursors forward. Row buttons reach
 * the fragment through a single child-click handler, and all comment input goes through one shared
 * edit bar that is shown above the keyboard.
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
 * Implements BackEditText.BackListener so that pressing back inside the comment editor hides the
 * edit bar through back(); the adapter that binds each row is the inner class.
 */
public class ActivitiesFragment extends BaseLazyFragment implements BackEditText.BackListener {

    private SmartRefreshLayout activities_sr;
    private RecyclerView activities_rl;
    /**
     * This list object is also the adapter's data, so mutating it here (setIsCollect,
     * setJoinCount, etc.) is what the next bind reads; it is nulled in onDestroyView and recreated
     * in initView.
     */
    private List<ReceiveResult.DataBean.ListBean> activitiesBeanList;
    private ApiManager mApiManager;
    /**
     * Full-size image URLs of the row whose pictures were last tapped; it is rebuilt on every tap
     * and handed to the preview screen.
     */
    private List<String> imageList;

    private String access_token;
    private ActivityAdapter activityAdapter;
    /**
     * Creation time of the newest post loaded so far, sent with refresh requests; it stays null
     * until a non-empty page has arrived.
     */
    private String refreshDeadLine;
    /**
     * Creation time of the oldest post loaded so far, sent with load-more requests; it stays null
     * until a non-empty page has arrived.
     */
    private String moreDeadLine;
    private ImageView back_top;

    private RelativeLayout act_edit_rl;
    private BackEditText act_edit_comment;
    private InputMethodManager imm;
    private ImageView act_submit_comment;
    /**
     * Holds the delete/cancel popup while it is shown; both popup buttons dismiss it and set this
     * back to null.
     */
    private PopupWindow deletePopup;
    private RecyclerView item_act_commentrl;
    private String userId;
    /**
     * Thumbnail URLs that convert rebuilds for each bound row before passing them to that row's
     * MultiImageView.
     */
    private List<String> thumbImageList;
    /**
     * Guards fetchData so that initData runs at most once per created view.
     */
    private boolean isfirst = true;
    private View inflate;
    /**
     * Bottom margin given to the comment bar so it sits above the keyboard; it is worked out once
     * in initView.
     */
    private int keyboardHeight = 0;
    List<ReceiveResult.DataBean.ListBean> data = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated without a parent; all later findViewById calls in initView look up
        // views under this root.
        inflate = inflater.inflate(R.layout.fragment_activities, null);
        initView();
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return inflate;
    }

    private void initView() {
        activitiesBeanList = new ArrayList<>();
        imageList = new ArrayList<>();
        thumbImageList = new ArrayList<>();
        // Every request in this fragment goes through this one ApiManager taken from the
        // RetrofitClient singleton.
        mApiManager = RetrofitClient.getInstance().getApiManager();

        activities_sr = (SmartRefreshLayout) inflate.findViewById(R.id.activities_sr);
        // Auto load-more is off, so the load-more listener only runs when the user drags past the
        // end of the list.
        activities_sr.setEnableAutoLoadmore(false);
        activities_rl = (RecyclerView) inflate.findViewById(R.id.activities_rl);
        back_top = (ImageView) inflate.findViewById(R.id.back_top);
        act_edit_rl = (RelativeLayout) inflate.findViewById(R.id.act_edit_rl);
        // SmoothScrollLayoutManager is the layout manager that back_top's
        // smoothScrollToPosition(0) relies on.
        activities_rl.setLayoutManager(new SmoothScrollLayoutManager(getActivity()));
        // 列表一开始就有适配器 首次加载失败后刷新和加载更多也能用
        activityAdapter = new ActivityAdapter(R.layout.item_activities, activitiesBeanList);
        activities_rl.setAdapter(activityAdapter);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The token read here is sent with every request; an empty default still lets requests go
        // out, carrying "".
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        // The stored keyboard height minus the action bar height, the status bar height and 15.
        // For example, 800 − 112 − 48 − 15 gives a margin of 625. A missing stored value starts
        // from 0 and so gives a negative margin.
        keyboardHeight = SpUtils.getInt(getActivity(), "keyboardHeight", 0) - Login2Activity.actionBarHeight
                - Login2Activity.statusBarHeight - 15;
        // The current user's id; the comment click handler compares it with each comment's creator
        // to choose between delete and reply.
        userId = SpUtils.getString(getActivity(), "userId", "");

    }

    @Override
    public void fetchData() {
        // Repeated calls load only once because isfirst is cleared straight after initData starts.
        // onCreateView sets it again, so a recreated view reloads.
        if (isfirst) {
            initData(); //获取数据
            isfirst = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here and not in initView, because they need the views that
        // onCreateView has already found.
        back_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activities_rl != null) {
                    activities_rl.smoothScrollToPosition(0);
                }
            }
        });
        // Glide requests are paused while the list moves and resumed once it is idle, so images
        // for rows that fly past are held back until scrolling stops.
        activities_rl.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(getActivity()).resumeRequests();
                } else {
                    Glide.with(getActivity()).pauseRequests();
                }
            }
        });
        // Any touch on the list closes an open comment bar and its keyboard. Returning false lets
        // the same touch still scroll or click the list.
        activities_rl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (act_edit_rl.getVisibility() == View.VISIBLE && act_edit_comment != null) {
                    act_edit_rl.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(act_edit_comment.getWindowToken(), 0);
                }
                return false;
            }
        });
        // One handler for every row child that convert registered with addOnClickListener;
        // position indexes activitiesBeanList, which is also the adapter's data.
        activities_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.item_act_collect:
                        // The id and the current flag are read before the request, so the flag
                        // decides between the collect call and the cancel call.
                        final String id = activitiesBeanList.get(position).getId();
                        final boolean isCollect = activitiesBeanList.get(position).isIsCollect();
                        final ImageView item_act_collect = (ImageView) view.findViewById(R.id.item_act_collect);
                        if (!isCollect) {
                            // The request only counts as a success when the HTTP code is 200 and
                            // the body's own code is also 200. A null body shows no toast at all.
                            // Any other HTTP code shows the generic "unknown error" toast.
                            mApiManager.doCollect(access_token, new CollectRequest(id, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("收藏成功");
                                                // The icon and the model are both updated in place
                                                // without notifyItemChanged; convert maps
                                                // isIsCollect to the same drawable, so a later
                                                // rebind shows the same state.
                                                item_act_collect.setImageResource(R.drawable.keeps64);
                                                activitiesBeanList.get(position).setIsCollect(true);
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
                            // Cancelling uses the same CollectRequest(id, 1) body as collecting;
                            // only the endpoint differs.
                            mApiManager.cancelCollect(access_token, new CollectRequest(id, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("取消收藏成功");
                                                item_act_collect.setImageResource(R.drawable.keep64);
                                                activitiesBeanList.get(position).setIsCollect(false);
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
                    // The braces scope the local variables of this case so their names cannot
                    // clash with the other cases.
                    case R.id.item_btn_join: {
                        final Button item_btn_join = (Button) view.findViewById(R.id.item_btn_join);
                        String fid = activitiesBeanList.get(position).getId();
                        boolean isJoin = activitiesBeanList.get(position).isIsJoined();
                        if (!isJoin) {
                            // Joining and leaving go to the same "news/join" URL. The code sends 1
                            // as the second JoinRequest argument when the user has not yet joined
                            // and 2 when they have.
                            mApiManager.doJoin(access_token, RetrofitClient.BASE_URL + "news/join", new JoinRequest(fid, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("加入活动成功");
                                                // The flag and the count are updated in the model
                                                // before notifyItemChanged, because the rebind
                                                // redraws the button text and the "人加入活动" line from
                                                // them. For example, 4 becomes 5.
                                                activitiesBeanList.get(position).setIsJoined(true);
                                                item_btn_join.setText("已加入");
                                                int joinCount = activitiesBeanList.get(position).getJoinCount();
                                                joinCount++;
                                                activitiesBeanList.get(position).setJoinCount(joinCount);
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
                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });
                        } else {
                            // The leave request; it is sent only when isIsJoined was true when the
                            // button was tapped.
                            mApiManager.doJoin(access_token, RetrofitClient.BASE_URL + "news/join", new JoinRequest(fid, 2)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("取消加入成功");
                                                activitiesBeanList.get(position).setIsJoined(false);
                                                // The button text is set straight away. The count
                                                // only goes down, and the row is only rebound, when
                                                // the stored count is above zero: a count of 0 stays
                                                // 0 and the row is not refreshed.
                                                item_btn_join.setText("Join");
                                                if(activitiesBeanList.get(position).getJoinCount() > 0){
                                                    int joinCount = activitiesBeanList.get(position).getJoinCount();
                                                    joinCount--;
                                                    activitiesBeanList.get(position).setJoinCount(joinCount);
                                                    adapter.notifyItemChanged(position);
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
                                public void onFailure(Call<LoginResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });
                        }
                    }
                    break;
                    // All rows share the one edit bar, so each tap on a row's comment button gives
                    // the submit button a new listener tied to this row's id; the most recent tap
                    // decides which post gets the comment.
                    case R.id.item_act_comment:
                        final String commenttargetid = activitiesBeanList.get(position).getId();
                        act_edit_rl.setVisibility(View.VISIBLE);
                        act_edit_comment = (BackEditText) act_edit_rl.findViewById(R.id.act_edit_comment);
                        act_edit_comment.setHint("评论");
                        act_edit_comment.setBackListener(ActivitiesFragment.this);
                        act_submit_comment = (ImageView) act_edit_rl.findViewById(R.id.act_submit_comment);
                        act_submit_comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Text that is blank after trimming is ignored, and the bar stays
                                // open.
                                String comment = act_edit_comment.getText().toString().trim();
                                if (!TextUtils.isEmpty(comment)) {
                                    Call<DoCommentResponse> call = mApiManager.doComment(access_token, new DoCommentRequest(commenttargetid, 1, comment, null));
                                    // The call is built first. Then the bar is hidden and its text
                                    // and hint are cleared before the request is queued, so the
                                    // bar closes whether or not the request succeeds.
                                    if (act_edit_rl.getVisibility() == View.VISIBLE && act_edit_comment != null) {
                                        act_edit_rl.setVisibility(View.GONE);
                                        imm.hideSoftInputFromWindow(act_edit_comment.getWindowToken(), 0);
                                        act_edit_comment.setText("");
                                        act_edit_comment.setHint("");
                                    }
                                    call.enqueue(new Callback<DoCommentResponse>() {
                                        @Override
                                        public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null) {
                                                    if (response.body().getCode() == 200) {
                                                        ToastUtil.showShortToast("评论发表成功");
                                                        // Adding one to the count and rebinding makes
                                                        // convert fetch the comment list again with the new
                                                        // count, so the new comment shows up in the row.
                                                        activitiesBeanList.get(position).setCommentCount(activitiesBeanList.get(position).getCommentCount() + 1);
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
                        final Rect rect = new Rect();
                        act_edit_rl.getGlobalVisibleRect(rect);
                        // The cast needs act_edit_rl's parent to be an AutoLinearLayout; a
                        // different parent layout would make it throw ClassCastException.
                        AutoLinearLayout.LayoutParams lp = (AutoLinearLayout.LayoutParams) act_edit_rl.getLayoutParams();
                        // The bar is lifted by keyboardHeight, which initView worked out, so it
                        // appears above the soft keyboard.
                        lp.bottomMargin = keyboardHeight;
                        act_edit_rl.setLayoutParams(lp);
                        // The editor must be focusable and focused before showSoftInput, because
                        // the input method shows a keyboard only for the view that holds focus.
                        act_edit_comment.setFocusable(true);
                        act_edit_comment.setFocusableInTouchMode(true);
                        act_edit_comment.requestFocus();
                        // The keyboard is requested from a new thread, and imm is reassigned there
                        // from the editor's context.
                        new Thread() {
                            @Override
                            public void run() {
                                imm = (InputMethodManager) act_edit_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(act_edit_comment, 0);
                            }
                        }.start();
                        break;
                    // Rebuilds imageList from this row's image ids with an empty style parameter,
                    // which gives full-size URLs, unlike the resized thumbnails that convert
                    // loads.
                    case R.id.item_act_icons:
                        final MultiImageView multiImageView = (MultiImageView) view.findViewById(R.id.item_act_icons);
                        // Clearing keeps URLs from an earlier row out of the list; clear on an
                        // empty list would also do nothing.
                        if (imageList.size() > 0) {
                            imageList.clear();
                        }
                        int size = activitiesBeanList.get(position).getImgIDs().size();
                        for (int x = 0; x < size; x++) {
                            imageList.add(RetrofitClient.BASE_URL + "oss/get?fileid=" + activitiesBeanList.get(position).getImgIDs().get(x) + "&style=");
                        }
                        // The preview opens from the MultiImageView's own item listener, which
                        // receives the tapped picture's index; the extras carry the full URL list,
                        // the row position and that index.
                        multiImageView.setOnItemClickListener(new MultiImageView.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int index) {
                                Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                                intent.putStringArrayListExtra("imageList", (ArrayList<String>) imageList);
                                intent.putExtra("start_item_position", position);
                                intent.putExtra("start_item_image_position", index);
                                startActivity(intent);
                            }
                        });
                        break;
                    case R.id.item_act_like:
                        // Likes use the same two-step pattern as collect: the current isIsLike
                        // flag chooses doUpvote or cancelUpvote, and success swaps the icon and
                        // the flag in place.
                        final String likeId = activitiesBeanList.get(position).getId();
                        final boolean isLike = activitiesBeanList.get(position).isIsLike();
                        final ImageView item_act_like = (ImageView) view.findViewById(R.id.item_act_like);
                        if (!isLike) {
                            mApiManager.doUpvote(access_token, new CollectRequest(likeId, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("按赞成功");
                                                // Only the icon and the flag change here; likeCount
                                                // in the model is not changed, so the "人觉得很赞" line
                                                // keeps its old number.
                                                item_act_like.setImageResource(R.drawable.likes64);
                                                activitiesBeanList.get(position).setIsLike(true);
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
                            mApiManager.cancelUpvote(access_token, new CollectRequest(likeId, 1)).enqueue(new Callback<LoginResponse>() {
                                @Override
                                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("取消按赞成功");
                                                item_act_like.setImageResource(R.drawable.like64);
                                                activitiesBeanList.get(position).setIsLike(false);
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
                    default:
                        break;
                }
            }
        });
        // A refresh asks for posts next to refreshDeadLine. It sends -10 where load-more sends 10,
        // with the same first argument.
        activities_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Load-more is turned off while the refresh request is queued. It is turned back
                // on at the end of this method, straight after enqueue returns and not when the
                // response comes back.
                activities_sr.setEnableLoadmore(false);
                mApiManager.getReceiveData(access_token, new ReceiveRequest(1, -10, refreshDeadLine)).enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // finishRefresh is called first on every path, including errors and
                        // onFailure, so the refresh spinner always stops.
                        activities_sr.finishRefresh();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        // Item 0 of the returned page becomes the new refresh
                                        // cursor. If the first load got nothing, moreDeadLine is
                                        // still null, so it is taken from this page's last item.
                                        refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        // 首次加载失败或为空时 从本页最后一条继续加载更多
                                        if (moreDeadLine == null) {
                                            moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                        }
                                    }
                                    // refreshNewData adds the page at the front of the list. An
                                    // empty page adds nothing, but the list is still redrawn.
                                    activityAdapter.refreshNewData(response.body().getData().getList());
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
                        activities_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                activities_sr.setEnableLoadmore(true);
            }
        });
        // Load-more mirrors refresh: refresh is turned off while the request is queued, and the
        // request sends moreDeadLine with 10.
        activities_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                activities_sr.setEnableRefresh(false);
                mApiManager.getReceiveData(access_token, new ReceiveRequest(1, 10, moreDeadLine)).enqueue(new Callback<ReceiveResult>() {
                    @Override
                    public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                        // finishLoadmore runs before the checks, so the footer stops loading even
                        // when the response holds an error or an empty body.
                        activities_sr.finishLoadmore();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        // The page's last item becomes the new load-more cursor.
                                        // refreshDeadLine is only filled from item 0 if no page
                                        // had set it yet.
                                        moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                        // 首次加载失败或为空时 从本页第一条开始刷新
                                        if (refreshDeadLine == null) {
                                            refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        }
                                    }
                                    // addData adds the page at the end of the list, after
                                    // everything loaded so far.
                                    activityAdapter.addData(response.body().getData().getList());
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
                        activities_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                // Runs as soon as the load-more request is queued, not when its response arrives.
                activities_sr.setEnableRefresh(true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared list is emptied and dropped along with the view; initView makes a new one the
        // next time onCreateView runs.
        if (activitiesBeanList != null) {
            activitiesBeanList.clear();
            activitiesBeanList = null;
        }
    }

    /**
     * The first page is requested with an empty deadline. On success both cursors come from that
     * page, so refresh and load-more carry on from its newest and oldest posts.
     */
    private void initData() {
        // The list is cleared before the request and again before addAll in the success path, so
        // posts from an earlier load never mix with the new page.
        activitiesBeanList.clear();
        mApiManager.getReceiveData(access_token, new ReceiveRequest(1, 10, "")).enqueue(new Callback<ReceiveResult>() {
            @Override
            public void onResponse(Call<ReceiveResult> call, Response<ReceiveResult> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        if (response.body().getCode() == 200) {
                            // Only this first-load path checks getData() for null; with no data or
                            // an empty page, the cursors stay null and the else branch below runs.
                            if (response.body().getData() != null && response.body().getData().getList().size() > 0) {
                                // With a page sorted newest first, item 0 is the newest post and
                                // the last item the oldest. For example, a page spanning 1700 to
                                // 1500 gives refreshDeadLine "1700" and moreDeadLine "1500".
                                refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                activitiesBeanList.clear();
                                activitiesBeanList.addAll(response.body().getData().getList());
                                // A new adapter is made over the same list and set on the
                                // RecyclerView, which replaces the one initView created.
                                activityAdapter = new ActivityAdapter(R.layout.item_activities, activitiesBeanList);
                                activities_rl.setAdapter(activityAdapter);
                            } else {
                                // With an empty result a new adapter is still set over the empty
                                // list, so the RecyclerView stays attached to an adapter that
                                // refresh and load-more can fill.
                                activityAdapter = new ActivityAdapter(R.layout.item_activities, activitiesBeanList);
                                activities_rl.setAdapter(activityAdapter);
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
            public void onFailure(Call<ReceiveResult> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void back(BackEditText editText) {
        // BackEditText calls this when back is pressed inside the editor; it closes the bar the
        // same way a touch on the list does, but leaves the typed text in place.
        if (act_edit_rl.getVisibility() == View.VISIBLE && act_edit_comment != null) {
            act_edit_rl.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(act_edit_comment.getWindowToken(), 0);
        }
    }

    /**
     * Binds one post per row, including a nested comment list that is fetched on each bind, and
     * registers which child views report clicks to the fragment's child-click handler.
     */
    class ActivityAdapter extends BaseQuickAdapter<ReceiveResult.DataBean.ListBean, BaseViewHolder> {

        public ActivityAdapter(int layoutResId, List<ReceiveResult.DataBean.ListBean> data) {
            super(layoutResId, data);
        }

        /**
         * Adds the given posts at index 0 of the adapter's data list and redraws every row; posts
         * already in the list are not checked for duplicates.
         */
        public void refreshNewData(List<ReceiveResult.DataBean.ListBean> list) {
            mData.addAll(0, list);
            notifyDataSetChanged();
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final ReceiveResult.DataBean.ListBean item) {
            if (item != null) {
                // An empty creator name is shown as "Admin". The date is formatted from
                // lastupdatetime, not createtime. Venue is shown with toString(), so it must not
                // be null.
                helper.setText(R.id.item_act_name, TextUtils.isEmpty(item.getCreatorName()) ? "Admin" : item.getCreatorName())
                        .setText(R.id.item_act_community, "示例社区")
                        .setText(R.id.item_act_date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.getLastupdatetime())))
                        .setText(R.id.item_act_content, "【" + item.getContent() + "】")
                        .setText(R.id.item_act_info_address, item.getVenue().toString());
                // Every bind creates a new, empty comment list and adapter; comments appear only
                // once the getCommentList request below fills them.
                List<CommentResponse.DataBean.ListBean> dataBeanList = new ArrayList<>();
                item_act_commentrl = helper.getView(R.id.item_act_commentrl);
                item_act_commentrl.setVisibility(View.VISIBLE);
                item_act_commentrl.setNestedScrollingEnabled(false);
                item_act_commentrl.setLayoutManager(new LinearLayoutManager(ActivitiesFragment.this.getContext()));
                TrendCommentAdapter trendCommentAdapter = new TrendCommentAdapter(R.layout.item_bus_comment, dataBeanList);
                item_act_commentrl.setAdapter(trendCommentAdapter);
                // setNestView marks the nested RecyclerView as part of this row for the quick
                // adapter's child handling.
                helper.setNestView(R.id.item_act_commentrl);
                trendCommentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        //判断所获评论的总数是否等于显示的评论数
                        if (item.getCommentCount() == adapter.getData().size()) {
                            CommentResponse.DataBean.ListBean dataBean = (CommentResponse.DataBean.ListBean) adapter.getItem(position);
                            if (dataBean != null) {
                                // The four branches reduce to two results: comments by the current
                                // user open the delete popup, and comments by anyone else open the
                                // reply bar, whether or not the comment is itself a reply.
                                // getCreator() must not be null, or equals throws.
                                if (dataBean.getCreator().equals(userId) && TextUtils.isEmpty(dataBean.getReplytargetName())) {
                                    DeleteComment(dataBean);
                                } else if (!dataBean.getCreator().equals(userId) && TextUtils.isEmpty(dataBean.getReplytargetName())) {
                                    ReplyComment(dataBean);
                                } else if (!dataBean.getCreator().equals(userId) && !TextUtils.isEmpty(dataBean.getReplytargetName())) {
                                    ReplyComment(dataBean);
                                } else if (dataBean.getCreator().equals(userId) && !TextUtils.isEmpty(dataBean.getReplytargetName())) {
                                    DeleteComment(dataBean);
                                }
                            }
                        }
                    }
                    //回复评论
                    private void ReplyComment(final CommentResponse.DataBean.ListBean dataBean) {
                        // Reuses the shared edit bar as the comment button does, but the hint
                        // names the person being replied to and the submit listener is tied to
                        // this comment and post.
                        act_edit_rl.setVisibility(View.VISIBLE);
                        act_edit_comment = act_edit_rl.findViewById(R.id.act_edit_comment);
                        act_edit_comment.setBackListener(ActivitiesFragment.this);
                        act_edit_comment = act_edit_rl.findViewById(R.id.act_edit_comment);
                        act_edit_comment.setHint("回复" + dataBean.getCreatorName() + ":");
                        act_submit_comment = act_edit_rl.findViewById(R.id.act_submit_comment);
                        act_submit_comment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String comment = act_edit_comment.getText().toString().trim();
                                if (!TextUtils.isEmpty(comment)) {
                                    // A reply is posted to the parent post's id and passes the
                                    // replied-to comment's creator as the fourth argument, where a
                                    // top-level comment passes null.
                                    Call<DoCommentResponse> call = mApiManager.doComment(access_token, new DoCommentRequest(item.getId(), 1, comment, dataBean.getCreator()));
                                    if (act_edit_rl.getVisibility() == View.VISIBLE && act_edit_comment != null) {
                                        act_edit_rl.setVisibility(View.GONE);
                                        imm.hideSoftInputFromWindow(act_edit_comment.getWindowToken(), 0);
                                        act_edit_comment.setText("");
                                        act_edit_comment.setHint("");
                                    }
                                    call.enqueue(new Callback<DoCommentResponse>() {
                                        @Override
                                        public void onResponse(Call<DoCommentResponse> call, Response<DoCommentResponse> response) {
                                            if (response.code() == 200) {
                                                if (response.body() != null) {
                                                    if (response.body().getCode() == 200) {
                                                        ToastUtil.showShortToast("评论回复成功");
                                                        // Adding one to commentCount and rebinding at the
                                                        // holder's current adapter position makes convert
                                                        // fetch a list that includes the new reply.
                                                        item.setCommentCount(item.getCommentCount() + 1);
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
                        final Rect rect = new Rect();
                        act_edit_rl.getGlobalVisibleRect(rect);
                        AutoLinearLayout.LayoutParams lp = (AutoLinearLayout.LayoutParams) act_edit_rl.getLayoutParams();
                        lp.bottomMargin = keyboardHeight;
                        act_edit_rl.setLayoutParams(lp);
                        act_edit_comment.setFocusable(true);
                        act_edit_comment.setFocusableInTouchMode(true);
                        act_edit_comment.requestFocus();
                        new Thread() {
                            @Override
                            public void run() {
                                imm = (InputMethodManager) act_edit_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(act_edit_comment, 0);
                            }
                        }.start();
                    }
                    //删除评论
                    private void DeleteComment(final CommentResponse.DataBean.ListBean dataBean) {
                        // Builds and shows a bottom popup with delete and cancel choices for one
                        // of the user's own comments.
                        LayoutInflater inflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                        deletePopup = new PopupWindow(inflater.inflate(R.layout.popup_delete, null),
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        deletePopup.setBackgroundDrawable(getActivity().getResources().getDrawable(android.R.color.transparent));
                        // popup_delete is inflated a second time and set as the content view. The
                        // listeners below are attached to this second view, which is the one on
                        // screen.
                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_delete, null);
                        deletePopup.setContentView(view);
                        TextView tv_delete = (TextView) view.findViewById(R.id.popup_tv_delete);
                        tv_delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The delete call is built before the popup is dismissed and
                                // deletePopup is nulled, so dataBean's id is captured first.
                                Call<LoginResponse> call = mApiManager.deleteComment(access_token, new DeleteRequest(dataBean.getId()));
                                if (deletePopup != null) {
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }
                                call.enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        if (response.code() == 200) {
                                            if (response.body() != null && response.body().getCode() == 200) {
                                                ToastUtil.showShortToast("删除评论成功");
                                                // A successful delete lowers commentCount by one and
                                                // rebinds, so the row refetches its comments. When
                                                // the count reaches 0, convert hides the counter and
                                                // skips the fetch.
                                                item.setCommentCount(item.getCommentCount() - 1);
                                                notifyItemChanged(helper.getAdapterPosition());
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

                        TextView tv_cancel = (TextView) view.findViewById(R.id.popup_tv_cancel);
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (deletePopup != null) {
                                    deletePopup.setFocusable(false);
                                    deletePopup.dismiss();
                                    deletePopup = null;
                                }
                            }
                        });
                        // The popup stays unfocusable, so it does not take focus; because it is
                        // outside-touchable, a tap outside it closes it.
                        deletePopup.setFocusable(false);
                        deletePopup.setOutsideTouchable(true);
                        // act_edit_rl is used only for its window token; Gravity.BOTTOM puts the
                        // popup at the bottom of that window.
                        deletePopup.showAtLocation(act_edit_rl, Gravity.BOTTOM, 0, 0);
                    }
                });
                // The number of comments requested equals commentCount, so every comment is loaded
                // at once; this is the condition the click handler checks before it allows delete
                // or reply.
                if (item.getCommentCount() > 0) {
                    helper.getView(R.id.act_comment_count).setVisibility(View.VISIBLE);
                    helper.setText(R.id.act_comment_count, "" + item.getCommentCount());
                    mApiManager.getCommentList(access_token, new CommentRequest(item.getCommentCount(), item.getId(), ""))
                            .enqueue(new Callback<CommentResponse>() {
                                @Override
                                public void onResponse(Call<CommentResponse> call, Response<CommentResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null && response.body().getCode() == 200) {
                                            if (response.body().getData().getList().size() > 0) {
                                                // setNewData replaces the nested adapter's empty
                                                // list with the fetched comments. A successful
                                                // response with no comments shows the body's error
                                                // message.
                                                trendCommentAdapter.setNewData(response.body().getData().getList());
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
                    helper.getView(R.id.act_comment_count).setVisibility(View.GONE);
                }

                // thumbImageList is one field shared by all rows and is cleared on each bind, so
                // setList must take its values now, before the next row is bound.
                if (item.getImgIDs().size() > 0) {
                    thumbImageList.clear();
                    MultiImageView multiImagView = (MultiImageView) helper.getView(R.id.item_act_icons);
                    multiImagView.setVisibility(View.VISIBLE);
                    for (int x = 0; x < item.getImgIDs().size(); x++) {
                        // Thumbnail URLs add a resize style to the file URL, so MultiImageView
                        // loads 200×200 versions.
                        thumbImageList.add(RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getImgIDs().get(x)
                                + "&style=image/resize,w_200,h_200");
                    }
                    multiImagView.setList(thumbImageList);
                    // item_act_icons is registered for child clicks only when the row has
                    // pictures; this is what sends taps into the fragment's image case.
                    helper.addOnClickListener(R.id.item_act_icons);
                    multiImagView.setTag(helper);
                } else {
                    ((MultiImageView) helper.getView(R.id.item_act_icons)).setVisibility(View.GONE);
                }

                // Only the first video id is used. Playback starts as soon as the row is bound,
                // with no wait for a tap.
                if (item.getVideoIDs().size() > 0) {
                    VideoView videoView = (VideoView) helper.getView(R.id.item_act_video);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getVideoIDs().get(0) + "&style="));
                    videoView.start();
                } else {
                    helper.getView(R.id.item_act_video).setVisibility(View.GONE);
                }

                // The join label is set from the model on every bind, so a recycled row never
                // shows another post's join state.
                final Button buttonJoin = (Button) helper.getView(R.id.item_btn_join);
                if (item.isIsJoined()) {
                    buttonJoin.setText("已加入");
                } else {
                    buttonJoin.setText("Join");
                }

                // Zero and negative counts both show as "0人觉得很赞". For example, -1 prints 0.
                if (item.getLikeCount() > 0) {
                    helper.setText(R.id.act_like_count, item.getLikeCount() + "人觉得很赞");
                } else {
                    helper.setText(R.id.act_like_count, "0人觉得很赞");
                }

                // Same rule as likes: a join count of zero or less shows as "0人加入活动".
                if (item.getJoinCount() > 0) {
                    helper.setText(R.id.act_join_count, item.getJoinCount() + "人加入活动");
                } else {
                    helper.setText(R.id.act_join_count, "0人加入活动");
                }

                // The collect and like icons are set from the model on every bind; the in-place
                // icon swaps in the click handler match these states.
                ImageView collectView = (ImageView) helper.getView(R.id.item_act_collect);
                if (item.isIsCollect()) {
                    collectView.setImageResource(R.drawable.keeps64);
                } else {
                    collectView.setImageResource(R.drawable.keep64);
                }

                ImageView likeView = (ImageView) helper.getView(R.id.item_act_like);
                if (item.isIsLike()) {
                    likeView.setImageResource(R.drawable.likes64);
                } else {
                    likeView.setImageResource(R.drawable.like64);
                }

                // The avatar loads as a circle-cropped 200×200 thumbnail. With no avatar id the
                // default user100 drawable is shown instead.
                if (!TextUtils.isEmpty(item.getPublisherAvatar())) {
                    ImageView imageView = (ImageView) helper.getView(R.id.item_act_avatar);
                    RequestOptions options = RequestOptions.circleCropTransform();
                    Glide.with(ActivitiesFragment.this.getContext()).load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + item.getPublisherAvatar() + "&style=image/resize,w_200,h_200"))
                            .apply(options).into(imageView);
                } else {
                    ((ImageView) helper.getView(R.id.item_act_avatar)).setImageResource(R.drawable.user100);
                }

                // These four child ids are the ones whose taps reach the fragment's
                // onSimpleItemChildClick switch; a view that is not registered here reports no
                // child clicks.
                helper.addOnClickListener(R.id.item_btn_join)
                        .addOnClickListener(R.id.item_act_collect)
                        .addOnClickListener(R.id.item_act_like)
                        .addOnClickListener(R.id.item_act_comment);
            }
        }
    }
}
