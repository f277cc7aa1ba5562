/*
 * Shows the current community's groups in a list. The list loads its first page once per view,
 * prepends newer groups on pull-down, appends older ones on pull-up, and can be replaced by search
 * results. Every request uses the saved access token and community id. Two createtime cursors,
 * refreshDeadLine and moreDeadLine, are taken from the first and last group of a page and decide
 * where refresh and load-more carry on. The first page, the search and the list button each set a
 * new adapter over groupsListBeanList, while refresh and load-more add to that list in place
 * through GroupAdapter.
 */
package com.renvevan.sharedspaceapp.fragment.community;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.AddGroupActivity;
import com.renvevan.sharedspaceapp.activity.MessageBoardActivity;
import com.renvevan.sharedspaceapp.bean.GrSearchRequest;
import com.renvevan.sharedspaceapp.bean.GroupsRequest;
import com.renvevan.sharedspaceapp.bean.GroupsResponse;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SmoothScrollLayoutManager;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 社区下的群组
 */
public class GroupsFragment extends BaseLazyFragment {

    private SmartRefreshLayout group_sr;
    private RecyclerView group_rl;
    private ImageView group_back_top;
    private AutoLinearLayout group_add;
    private AutoLinearLayout group_search;
    private AutoLinearLayout group_list;
    private SearchView group_search_view;
    private AutoLinearLayout group_al;

    private ApiManager apiManager;
    /**
     * Read from the saved "id" preference; while it is empty, initData sends no request.
     */
    private String communityid;
    /**
     * Backing list for every GroupAdapter built here. The item click handler indexes it by adapter
     * position, so it must stay the adapter's data.
     */
    private List<GroupsResponse.DataBean.ListBean> groupsListBeanList;
    private GroupAdapter groupAdapter;
    private String access_token;
    /**
     * createtime of the topmost group loaded, as a string. Pull-down refresh sends it with count
     * -10, and it moves to the first group of each non-empty first-page, refresh or search result.
     */
    private String refreshDeadLine;
    /**
     * createtime of the bottom group loaded. Load-more sends it with count 10, and it moves to the
     * last group of each non-empty page.
     */
    private String moreDeadLine;
    /**
     * Guards fetchData so the first page is requested once per created view.
     */
    private boolean isfirst = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_groups, null);
        // Reads the token and community id and attaches an empty adapter, so the list is bound
        // before any data arrives.
        initView(inflate);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return inflate;
    }

    private void initView(View view) {
        // Created before the adapter so that the adapter wraps this very list.
        groupsListBeanList = new ArrayList<>();
        // Token and community id are read only here, so a value saved later is not seen until a
        // new view is created.
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        communityid = SpUtils.getString(getContext(), "id", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
        group_sr = (SmartRefreshLayout) view.findViewById(R.id.group_sr);
        group_rl = (RecyclerView) view.findViewById(R.id.group_rl);
        group_rl.setLayoutManager(new SmoothScrollLayoutManager(getActivity()));
        groupAdapter = new GroupAdapter(R.layout.item_group, groupsListBeanList);
        group_rl.setAdapter(groupAdapter);
        group_back_top = (ImageView) view.findViewById(R.id.group_back_top);
        group_add = (AutoLinearLayout) view.findViewById(R.id.group_add);
        group_search = (AutoLinearLayout) view.findViewById(R.id.group_search);
        group_list = (AutoLinearLayout) view.findViewById(R.id.group_list);
        group_al = view.findViewById(R.id.group_al);
        group_search_view = view.findViewById(R.id.group_search_view);
    }

    @Override
    public void fetchData() {
        // Calls initData only while isfirst is set, then clears it, so repeated calls for the same
        // view neither reload nor reset the list.
        if (isfirst) {
            initData();
            isfirst = false;
        }
    }

    private void initData() {
        // Without both a token and a community id no request is sent and the list stays as it is.
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(communityid)) {
            // First page: 10 groups, with an empty deadline instead of either cursor.
            GroupsRequest groupsRequest = new GroupsRequest(10, communityid, "");
            apiManager.getGroupds(access_token, groupsRequest).enqueue(new Callback<GroupsResponse>() {
                @Override
                public void onResponse(Call<GroupsResponse> call, Response<GroupsResponse> response) {
                    // Checks the HTTP status first and then the code inside the body. A 200
                    // response with a null body does nothing, and a body error shows its errMsg.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().getCode() == 200) {
                                // Load-more is turned back on here because a search result turns
                                // it off.
                                group_sr.setEnableLoadmore(true);
                                if (response.body().getData().getList().size() > 0) {
                                    // Example: a page whose groups have createtime 500, 400 and
                                    // 300 sets refreshDeadLine to "500" and moreDeadLine to "300".
                                    refreshDeadLine =
                                            String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                    moreDeadLine = String.valueOf(response.body().getData().getList().
                                            get(response.body().getData().getList().size() - 1).getCreatetime());
                                    // The contents are replaced, not appended, and a new adapter
                                    // over the same list is set, so the view redraws from the top.
                                    groupsListBeanList.clear();
                                    groupsListBeanList.addAll(response.body().getData().getList());
                                    groupAdapter = new GroupAdapter(R.layout.item_group, groupsListBeanList);
                                    group_rl.setAdapter(groupAdapter);
                                } else {
                                    // An empty page keeps whatever groups the list already holds
                                    // and only binds a new adapter; both cursors keep their old
                                    // values.
                                    groupAdapter = new GroupAdapter(R.layout.item_group, groupsListBeanList);
                                    group_rl.setAdapter(groupAdapter);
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
                public void onFailure(Call<GroupsResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scrolls back to the first group.
        group_back_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group_rl != null) {
                    group_rl.smoothScrollToPosition(0);
                }
            }
        });
        /*下拉刷新*/
        group_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                //刷新操作
                group_sr.setEnableLoadmore(false);
                // Load-more is switched off while this request is sent. enqueue returns at once,
                // so the setEnableLoadmore(true) below runs before the response arrives. Count -10
                // goes with refreshDeadLine, where load-more sends 10 with moreDeadLine, and the
                // result is prepended rather than swapped in.
                apiManager.getGroupds(access_token, new GroupsRequest(-10,
                        communityid, refreshDeadLine)).enqueue(new Callback<GroupsResponse>() {
                    @Override
                    public void onResponse(Call<GroupsResponse> call, Response<GroupsResponse> response) {
                        // The spinner is closed before any checks, so it ends on every response,
                        // including errors.
                        group_sr.finishRefresh();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        refreshDeadLine =
                                                String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        if (moreDeadLine == null) {
                                            // the first load failed: load-more goes on below this page
                                            moreDeadLine = String.valueOf(response.body().getData().getList().
                                                    get(response.body().getData().getList().size() - 1).getCreatetime());
                                        }
                                    }
                                    // refreshNewData inserts at index 0 of the shared list, so
                                    // positions in groupsListBeanList still match the rows shown.
                                    // An empty result changes nothing visible.
                                    groupAdapter.refreshNewData(response.body().getData().getList());
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupsResponse> call, Throwable t) {
                        group_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                // This also re-enables load-more after a search has turned it off.
                group_sr.setEnableLoadmore(true);
            }
        });
        /*上拉加载*/
        group_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(@NonNull RefreshLayout refreshlayout) {
                // Pull-down is disabled while the load-more request is sent, as the refresh
                // handler does in reverse; it is enabled again right after enqueue.
                group_sr.setEnableRefresh(false);
                apiManager.getGroupds(access_token, new GroupsRequest(10,
                        communityid, moreDeadLine)).enqueue(new Callback<GroupsResponse>() {
                    @Override
                    public void onResponse(Call<GroupsResponse> call, Response<GroupsResponse> response) {
                        // The footer is closed first so it ends on every response, including
                        // errors.
                        group_sr.finishLoadmore();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        // Only a non-empty page moves the bottom cursor, so after
                                        // an empty page the same cursor is sent again next time.
                                        moreDeadLine = String.valueOf(response.body().getData().getList().
                                                get(response.body().getData().getList().size() - 1).getCreatetime());
                                        if (refreshDeadLine == null) {
                                            // the first load failed: refresh goes on above this page
                                            refreshDeadLine =
                                                    String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        }
                                    }
                                    // addData appends the page after the rows already shown.
                                    groupAdapter.addData(response.body().getData().getList());
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupsResponse> call, Throwable t) {
                        group_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                group_sr.setEnableRefresh(true);
            }
        });
        /*RecyclerView的childView的点击事件*/
        group_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.item_group_join:
                        String groupName = groupsListBeanList.get(position).getGroupname();
                        String grouplogo = groupsListBeanList.get(position).getGrouplogo();
                        String id = groupsListBeanList.get(position).getId();
                        // MessageBoardActivity gets the group's name, logo id and id under the
                        // keys groupName, grouplogo and groupId.
                        Intent intent = new Intent(getActivity(), MessageBoardActivity.class);
                        intent.putExtra("groupName", groupName);
                        intent.putExtra("grouplogo", grouplogo);
                        intent.putExtra("groupId", id);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        /*添加群组的点击事件*/
        group_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddGroupActivity.class));
            }
        });
        /*查找群组的点击事件*/
        group_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the first page. A non-empty result replaces the list and both cursors,
                // which also leaves any search results.
                initData();
            }
        });
        /*群组搜索的点击事件*/
        group_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search bar takes the place of the header row group_al; both are swapped back
                // when the search answers.
                group_al.setVisibility(View.GONE);
                group_search_view.setVisibility(View.VISIBLE);
                // A new query listener is set on every click and replaces the previous one.
                group_search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Searches the community for the submitted text with count 10; this result
                        // is not paged further.
                        apiManager.searchGroups(access_token, new GrSearchRequest(10, communityid, s))
                                .enqueue(new Callback<GroupsResponse>() {
                                    @Override
                                    public void onResponse(Call<GroupsResponse> call, Response<GroupsResponse> response) {
                                        // The header is restored and the query cleared on any HTTP
                                        // response, but not in onFailure, where the search view
                                        // stays open.
                                        group_al.setVisibility(View.VISIBLE);
                                        group_search_view.setQuery("", false);
                                        group_search_view.setVisibility(View.GONE);
                                        if (response.code() == 200) {
                                            if (response.body() != null) {
                                                if (response.body().getCode() == 200) {
                                                    // Load-more is turned off for search results. The
                                                    // cursors still move, so a later refresh starts from
                                                    // the first search hit.
                                                    group_sr.setEnableLoadmore(false);
                                                    if (response.body().getData().getList().size() > 0) {
                                                        refreshDeadLine =
                                                                String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                                        moreDeadLine = String.valueOf(response.body().getData().getList().
                                                                get(response.body().getData().getList().size() - 1).getCreatetime());
                                                        groupsListBeanList.clear();
                                                        groupsListBeanList.addAll(response.body().getData().getList());
                                                        groupAdapter = new GroupAdapter(R.layout.item_group, groupsListBeanList);
                                                        group_rl.setAdapter(groupAdapter);
                                                    } else {
                                                        // Unlike the first-page load, an empty search result
                                                        // empties the list.
                                                        groupsListBeanList.clear();
                                                        groupAdapter = new GroupAdapter(R.layout.item_group, groupsListBeanList);
                                                        group_rl.setAdapter(groupAdapter);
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
                                    public void onFailure(Call<GroupsResponse> call, Throwable t) {
                                        ToastUtil.showShortToast("服务器连接失败");
                                        t.printStackTrace();
                                    }
                                });
                        // Returning false leaves the SearchView's own submit handling in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Typing alone sends no request.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Binds one group per row and keeps its own reference to the list it was built with, so
     * refreshNewData can insert into that list.
     */
    class GroupAdapter extends BaseQuickAdapter<GroupsResponse.DataBean.ListBean, BaseViewHolder> {
        private List<GroupsResponse.DataBean.ListBean> listBeans;

        public GroupAdapter(int layoutResId, @Nullable List<GroupsResponse.DataBean.ListBean> data) {
            super(layoutResId, data);
            this.listBeans = data;
        }

        /**
         * Inserts newList ahead of all current rows, keeping its order, then redraws the whole
         * list. For example, current rows [C, D] and new rows [A, B] give [A, B, C, D].
         */
        public void refreshNewData(List<GroupsResponse.DataBean.ListBean> newList) {
            listBeans.addAll(0, newList);
            notifyDataSetChanged();
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the inflated row through AutoUtils before the holder is made.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        @Override
        protected void convert(BaseViewHolder helper, GroupsResponse.DataBean.ListBean item) {
            // A null item leaves the row as it was inflated.
            if (item != null) {
                ImageView itemGroupAvatar = helper.getView(R.id.item_group_avatar);
                // A group with no logo id shows the bundled mines128 image.
                if (TextUtils.isEmpty(item.getGrouplogo())) {
                    itemGroupAvatar.setImageResource(R.drawable.mines128);
                } else {
                    //为圆形
                    RequestOptions requestOptions = RequestOptions.circleCropTransform();
                    requestOptions.placeholder(R.drawable.mines128);
                    requestOptions.error(R.drawable.mines128);
                    // The logo id is fetched from the server's oss/get endpoint under BASE_URL,
                    // resized to 200 by 200 and cropped to a circle.
                    Glide.with(GroupsFragment.this.getContext()).load(Uri.parse(
                            RetrofitClient.BASE_URL + "oss/get?fileid="
                                    + item.getGrouplogo() + "&style=image/resize,w_200,h_200")).apply(requestOptions)
                            .into(itemGroupAvatar);
                }
                helper.setText(R.id.item_group_name, item.getGroupname());
                // Marks the join view as a child click target so that the fragment's
                // OnItemChildClickListener receives it.
                helper.addOnClickListener(R.id.item_group_join);
            }
        }
    }
}
