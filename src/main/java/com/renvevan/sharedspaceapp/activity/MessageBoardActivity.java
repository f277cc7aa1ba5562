/*
 * Shows one group's message board: a scrolling list of its messages, with pull-to-refresh,
 * load-more and a box for posting a new message. onCreate reads the group and the stored user id
 * and token, asks for a first page of 10, then wires the listeners. Each fetched message becomes a
 * MessageMultipleItem, typed by whether its creator equals the user id, and that type picks one of
 * two row layouts in MessageAdapter. Two createtime cursors are kept: refresh asks from the top
 * item's time and prepends its page, and load-more asks from the bottom item's time and appends.
 * Sent messages are appended at once and tracked in sentItems until the next load-more page takes
 * their place.
 */
package com.renvevan.sharedspaceapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.DoMsgRequest;
import com.renvevan.sharedspaceapp.bean.DoMsgResponse;
import com.renvevan.sharedspaceapp.bean.MsgListRequest;
import com.renvevan.sharedspaceapp.bean.MsgListResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.autolayout.AutoLayoutActivity;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageBoardActivity extends AutoLayoutActivity {
    private ImageView message_back, message_report, message_add, message_icon;
    private RecyclerView message_rl;
    private SmartRefreshLayout message_sr;
    private TextView message_title;
    private EditText message_edit;
    /**
     * Backing list of the adapter: the same object is handed to every MessageAdapter, so
     * refreshNewData, addMoreData and the removeAll in load-more all change what the RecyclerView
     * shows.
     */
    private List<MessageMultipleItem> messageMultipleItemList;
    /**
     * Rows added after a successful send, kept so the next load-more can remove exactly these
     * objects; MessageMultipleItem does not override equals, so removeAll matches them by
     * identity.
     */
    private List<MessageMultipleItem> sentItems = new ArrayList<>();
    /**
     * Raw beans of the first page only; initData refills it, and later pages are never added here.
     */
    private List<MsgListResponse.DataBean.ListBean> listBeanList;
    private MessageAdapter messageAdapter;
    private InputMethodManager imm;
    private ApiManager apiManager;
    /**
     * refreshDeadLine and moreDeadLine hold createtime values as strings and are the cursors sent
     * by refresh and load-more; both stay null until some non-empty page arrives, and the first
     * request sends an empty string instead.
     */
    private String access_token, userId, groupId, refreshDeadLine, moreDeadLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_board);
        // initView must run first: it creates apiManager, both lists and the adapter, and reads
        // groupId and the token that initData's request and the listeners use.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        messageMultipleItemList = new ArrayList<>();
        listBeanList = new ArrayList<>();
        // Extras are read by these exact keys, including the lower-case "grouplogo"; a missing
        // groupName leaves the title empty.
        String groupName = getIntent().getStringExtra("groupName");
        String groupLogo = getIntent().getStringExtra("grouplogo");
        groupId = getIntent().getStringExtra("groupId");
        // The stored user id is compared with each message's creator to choose its layout; it is
        // "" when nothing is stored.
        userId = SpUtils.getString(this, "userId", "");
        access_token = SpUtils.getString(this, "access_token", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
        message_back = findViewById(R.id.message_back);
        message_report = findViewById(R.id.message_report);
        message_title = findViewById(R.id.message_title);
        message_rl = findViewById(R.id.message_rl);
        message_sr = findViewById(R.id.message_sr);
        message_edit = findViewById(R.id.message_edit);
        message_add = findViewById(R.id.message_add);
        message_icon = findViewById(R.id.message_icon);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        message_rl.setLayoutManager(layoutManager);
        // An empty adapter is attached at once so the list has one before any page arrives;
        // initData later swaps in a new adapter over the same list.
        messageAdapter = new MessageAdapter(messageMultipleItemList);
        message_rl.setAdapter(messageAdapter);
        message_title.setText(groupName);
        if (TextUtils.isEmpty(groupLogo)) {
            message_icon.setImageResource(R.drawable.user_avatar);
        } else {
            // The logo id is put into the server's file URL with a 200 by 200 resize style, and
            // Glide crops the loaded image into a circle.
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(this)
                    .load(Uri.parse(RetrofitClient.BASE_URL + "oss/get?fileid=" + groupLogo + "&style=image/resize,w_200,h_200"))
                    .apply(requestOptions).into(message_icon);
        }
    }

    private void initListener() {
        message_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the report screen with no extras, so nothing about this group is passed along.
        message_report.setOnClickListener(v -> startActivity(new Intent(this, ReportActivity.class)));
        message_edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {//跳至消息底部
                    // Scrolling only happens once there is more than one item.
                    if (messageAdapter != null && messageAdapter.getItemCount() > 1) {
                        message_rl.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                    }
                }
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // shows the keyboard while the scroll runs.
                return false;
            }
        });
        message_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Load-more is switched off before the refresh request is queued and switched on
                // again at the end of this method.
                message_sr.setEnableLoadmore(false);
                // Asks for 10 messages from the refreshDeadLine cursor, which is still null if no
                // non-empty page has arrived yet.
                apiManager.getMsgList(access_token, new MsgListRequest(10, groupId, refreshDeadLine)).enqueue(new Callback<MsgListResponse>() {
                    @Override
                    public void onResponse(Call<MsgListResponse> call, Response<MsgListResponse> response) {
                        // The refresh spinner is stopped first so it ends on every response,
                        // whatever its status or body.
                        message_sr.finishRefresh();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        // The next refresh goes on from this page's first item,
                                        // which refreshNewData places at index 0; for example, a
                                        // first createtime of 1000 makes the cursor "1000".
                                        refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        if (moreDeadLine == null) {
                                            // The first load failed: load-more goes on below this page.
                                            moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                        }
                                    }
                                    List<MessageMultipleItem> list = new ArrayList<>();
                                    for (int i = 0; i < response.body().getData().getList().size(); i++) {
                                        // Messages whose creator equals the stored user id get the
                                        // "my" layout; every other creator gets the "other"
                                        // layout.
                                        if (response.body().getData().getList().get(i).getCreator().equals(userId)) {
                                            list.add(new MessageMultipleItem(MessageMultipleItem.FIRST_TYPE, response.body().getData().getList().get(i)));
                                        } else {
                                            list.add(new MessageMultipleItem(MessageMultipleItem.SECOND_TYPE, response.body().getData().getList().get(i)));
                                        }
                                    }
                                    // Puts the page before the rows already shown; an empty page
                                    // adds nothing and only redraws.
                                    messageAdapter.refreshNewData(list);
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            // Any HTTP status other than 200 ends here, before the body is read; a
                            // 200 with a null body shows nothing.
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<MsgListResponse> call, Throwable t) {
                        message_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                message_sr.setEnableLoadmore(true);
            }
        });
        message_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Refresh is switched off while load-more is queued, so the two cursors are not
                // requested together from the gesture.
                message_sr.setEnableRefresh(false);
                // Load-more sends -10 where refresh sends 10, with the moreDeadLine cursor taken
                // from the bottom item.
                apiManager.getMsgList(access_token, new MsgListRequest(-10, groupId, moreDeadLine)).enqueue(new Callback<MsgListResponse>() {
                    @Override
                    public void onResponse(Call<MsgListResponse> call, Response<MsgListResponse> response) {
                        message_sr.finishLoadmore();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getList().size() > 0) {
                                        // The next load-more goes on from this page's last item,
                                        // which addMoreData appends at the bottom.
                                        moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                        if (refreshDeadLine == null) {
                                            // The first load failed: refresh goes on above this page.
                                            refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                        }
                                    }
                                    List<MessageMultipleItem> list = new ArrayList<>();
                                    for (int i = 0; i < response.body().getData().getList().size(); i++) {
                                        if (response.body().getData().getList().get(i).getCreator().equals(userId)) {
                                            list.add(new MessageMultipleItem(MessageMultipleItem.FIRST_TYPE, response.body().getData().getList().get(i)));
                                        } else {
                                            list.add(new MessageMultipleItem(MessageMultipleItem.SECOND_TYPE, response.body().getData().getList().get(i)));
                                        }
                                    }
                                    // Messages sent from here come again in their place in the
                                    // page, so the copies shown at sending go.
                                    messageMultipleItemList.removeAll(sentItems);
                                    // Emptied so each sent row is removed only once, by the first
                                    // successful load-more after it was sent.
                                    sentItems.clear();
                                    // Appended after the removal, so the page follows the rows
                                    // that remain.
                                    messageAdapter.addMoreData(list);
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<MsgListResponse> call, Throwable t) {
                        message_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                message_sr.setEnableRefresh(true);
            }
        });

        message_add.setOnClickListener(new View.OnClickListener() {//点击发送信息
            @Override
            public void onClick(View v) {
                // The text is trimmed, so blank or whitespace-only input is never sent, and
                // nothing is sent without a groupId.
                if (!TextUtils.isEmpty(message_edit.getText().toString().trim()) && !TextUtils.isEmpty(groupId)) {//发送信息
                    apiManager.doMsg(access_token, new DoMsgRequest(groupId, message_edit.getText().toString().trim())).enqueue(new Callback<DoMsgResponse>() {
                        @Override
                        public void onResponse(Call<DoMsgResponse> call, Response<DoMsgResponse> response) {
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    if (response.body().getCode() == 200) {
                                        List<MessageMultipleItem> list = new ArrayList<>();
                                        DoMsgResponse.DataBean dataBean = response.body().getData();
                                        // The reply's fields are copied into a ListBean so the
                                        // sent message renders like a fetched one; it always gets
                                        // the "my" layout without checking its creator.
                                        list.add(new MessageMultipleItem(MessageMultipleItem.FIRST_TYPE, new MsgListResponse.DataBean.ListBean(dataBean.getId(), dataBean.getGroupid(), dataBean.getMessage(), dataBean.getCreator(), dataBean.getCreatetime(), dataBean.getIsdeleted())));
                                        // Appended at the bottom, after all loaded rows, and
                                        // redrawn at once.
                                        messageAdapter.addMoreData(list);
                                        // The cursor stays, so the next load-more also brings
                                        // what others posted before this message; this copy
                                        // makes way for it then.
                                        sentItems.addAll(list);
                                        message_edit.setText("");
                                        // Scrolls to the row just added, the last one in the list.
                                        message_rl.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                                        // The input service is fetched on each send, and the
                                        // keyboard is hidden only when an input method is active.
                                        imm = (InputMethodManager) message_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏软键盘
                                        if (imm.isActive()) {
                                            imm.hideSoftInputFromWindow(message_edit.getWindowToken(), 0);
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
                        public void onFailure(Call<DoMsgResponse> call, Throwable t) {
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                }
            }
        });

    }

    private void initData() {
        //请求初次数据
        apiManager.getMsgList(access_token, new MsgListRequest(10, groupId, "")).enqueue(new Callback<MsgListResponse>() {
            @Override
            public void onResponse(Call<MsgListResponse> call, Response<MsgListResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        if (response.body().getCode() == 200) {
                            if (response.body().getData().getList().size() > 0) {
                                // Both cursors come from this page: the top item's time for
                                // refresh, the bottom item's time for load-more.
                                refreshDeadLine = String.valueOf(response.body().getData().getList().get(0).getCreatetime());
                                moreDeadLine = String.valueOf(response.body().getData().getList().get(response.body().getData().getList().size() - 1).getCreatetime());
                                // Both lists are cleared before filling, so a repeated first load
                                // does not duplicate rows.
                                listBeanList.clear();
                                listBeanList.addAll(response.body().getData().getList());
                                messageMultipleItemList.clear();
                                for (int i = 0; i < listBeanList.size(); i++) {
                                    if (listBeanList.get(i).getCreator().equals(userId)) {
                                        messageMultipleItemList.add(new MessageMultipleItem(MessageMultipleItem.FIRST_TYPE, listBeanList.get(i)));
                                    } else {
                                        messageMultipleItemList.add(new MessageMultipleItem(MessageMultipleItem.SECOND_TYPE, listBeanList.get(i)));
                                    }
                                }
                                // A new adapter over the same list is set, which redraws all rows;
                                // messageAdapter now points at it, so later refreshNewData and
                                // addMoreData calls go to the adapter being shown.
                                messageAdapter = new MessageAdapter(messageMultipleItemList);
                                message_rl.setAdapter(messageAdapter);
                            } else {
                                // The adapter is created anew for an empty page too; on an error
                                // code or failure the empty one from initView stays.
                                messageAdapter = new MessageAdapter(messageMultipleItemList);
                                message_rl.setAdapter(messageAdapter);
                            }
                        } else {
                            // A body code other than 200 shows the server's message, and the empty
                            // adapter from initView stays.
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                } else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<MsgListResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }

    /**
     * Keeps its own reference to the list it was built with, the activity's
     * messageMultipleItemList, so its two add methods change the very list the base adapter draws.
     */
    class MessageAdapter extends BaseMultiItemQuickAdapter<MessageMultipleItem, BaseViewHolder> {
        private List<MessageMultipleItem> messageMultipleItemList;

        public void refreshNewData(List<MessageMultipleItem> messageMultipleItemLi) {
            // Inserts the whole page at the front in its own order; notifyDataSetChanged then
            // redraws every row.
            messageMultipleItemList.addAll(0, messageMultipleItemLi);
            notifyDataSetChanged();
        }

        public void addMoreData(List<MessageMultipleItem> messageMultipleItemLi) {
            // Appends at the end in the page's order, then redraws every row.
            messageMultipleItemList.addAll(messageMultipleItemLi);
            notifyDataSetChanged();
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Each inflated row is scaled by AutoUtils, so its sizes follow the same screen
            // scaling as the activity's layout.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        public MessageAdapter(List<MessageMultipleItem> data) {
            super(data);
            messageMultipleItemList = data;
            // Each item type is bound to its layout; getItemType of each item picks which one is
            // inflated.
            addItemType(MessageMultipleItem.FIRST_TYPE, R.layout.item_message_my);
            addItemType(MessageMultipleItem.SECOND_TYPE, R.layout.item_message_other);
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageMultipleItem item) {
            // A row whose bean is null is left as inflated, with none of its fields set.
            if (item.getMessagesBean() != null) {
                switch (item.getItemType()) {
                    case MessageMultipleItem.FIRST_TYPE:
                        ImageView itemMsgmy_icon = helper.getView(R.id.item_msgmy_icon);
                        helper.setText(R.id.message_my, item.getMessagesBean().getMessage());
                        // The creator value, the same one compared with the user id, is what shows
                        // as the name.
                        helper.setText(R.id.item_msgmy_name, item.getMessagesBean().getCreator());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Date reads createtime as milliseconds since the epoch, and the format
                        // uses the device's default time zone; for example 0 gives 1970-01-01
                        // 00:00:00 when that zone is UTC.
                        helper.setText(R.id.message_my_time, simpleDateFormat.format(new Date(item.getMessagesBean().getCreatetime())));
                        break;
                    case MessageMultipleItem.SECOND_TYPE:
                        ImageView itemMsgother_icon = helper.getView(R.id.item_msgother_icon);
                        helper.setText(R.id.message_other, item.getMessagesBean().getMessage());
                        // Same binding as the "my" row, written to the ids of the "other" layout.
                        helper.setText(R.id.item_msgother_name, item.getMessagesBean().getCreator());
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        helper.setText(R.id.message_other_time, simpleDateFormat2.format(new Date(item.getMessagesBean().getCreatetime())));
                        break;
                }
            }
        }
    }

    /**
     * One list row: a fetched or sent message bean paired with the layout type chosen for it.
     */
    class MessageMultipleItem implements MultiItemEntity {
        /**
         * FIRST_TYPE marks the current user's messages (item_message_my), SECOND_TYPE those of
         * every other creator (item_message_other).
         */
        public static final int FIRST_TYPE = 1;
        public static final int SECOND_TYPE = 2;

        private int itemType;
        private MsgListResponse.DataBean.ListBean messagesBean;

        public MessageMultipleItem(int itemType, MsgListResponse.DataBean.ListBean messagesBean) {
            this.itemType = itemType;
            this.messagesBean = messagesBean;
        }

        @Override
        public int getItemType() {
            return itemType;
        }

        public MsgListResponse.DataBean.ListBean getMessagesBean() {
            return messagesBean;
        }

    }
}
