/*
 * Shows a list of messages fetched from the server in a RecyclerView, and resets the message
 * counts held by this class, the application and MainActivity. onCreateView builds the view, the
 * API client, the stored access token and an adapter over an empty list. The lazy base class later
 * calls fetchData, which starts the request only on its first call for this instance. Retrofit
 * runs the request asynchronously, and its callback adds the returned items to the front of the
 * adapter's list.
 */
package com.renvevan.sharedspaceapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renvevan.sharedspaceapp.AppApplication;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.MainActivity;
import com.renvevan.sharedspaceapp.bean.MessageRequest;
import com.renvevan.sharedspaceapp.bean.MessageResponse;
import com.renvevan.sharedspaceapp.bean.MqttMsgResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageFragment extends BaseLazyFragment {
    private boolean isfirst = true;
    private RecyclerView msg_frag_rl;
    private List<MessageResponse.DataBean.ListBean> listBeanList;
    private View inflate;
    private MsgAdapter msgAdapter;
    private String format;
    private List<MqttMsgResponse.DataBean> messageBeanLis;
    /**
     * Public and static, so one value is shared by every instance; each fetchData call sets it
     * back to 0.
     */
    public static int count = 0;
    private ApiManager apiManager;
    private String access_token;
    private Context context;
    public MessageFragment() {
    }

    public MessageFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_message, null);
        apiManager = RetrofitClient.getInstance().getApiManager();
        access_token = SpUtils.getString(getContext(), "access_token", "");
        msg_frag_rl = (RecyclerView) inflate.findViewById(R.id.msg_frag_rl);
        msg_frag_rl.setLayoutManager(new LinearLayoutManager(getContext()));

        messageBeanLis = new ArrayList<>();
        messageBeanLis.clear();
        listBeanList = new ArrayList<>();
        listBeanList.clear();
        // initData's callback later adds to listBeanList and notifies this adapter, which is given
        // that list here.
        msgAdapter = new MsgAdapter(R.layout.item_message,listBeanList);
        msg_frag_rl.setAdapter(msgAdapter);
        return inflate;
    }

    @Override
    public void fetchData() {
        // isfirst is set only when the instance is created, so the request runs once per fragment
        // instance even if the view is recreated. The count reset below runs on every call.
        if (isfirst) {
            initData();
            isfirst = false;
        }
        count = 0;
        AppApplication.getsInstance().setCount(0);
        MainActivity.setMsgCount(0);
        AppApplication.getsInstance().clearList();
    }
    private void initData() {
        MessageRequest messageRequest = new MessageRequest(50, 0,System.currentTimeMillis());

        Call<MessageResponse> messageCall = apiManager.getMessageList(access_token,messageRequest);
        messageCall.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // There are three outcomes. An HTTP status other than 200 shows a fixed toast. A
                // 200 whose body code is not 200 toasts the server's error message. Otherwise the
                // list is added when data is present.
                if (response.code() == 200) {
                    if (response.body().getCode() == 200) {
                        if (response.body().getData() != null) {
                            List<MessageResponse.DataBean.ListBean> list = response.body().getData().getList();
                            // Inserting at index 0 puts the returned items before any already in
                            // the list and keeps their order.
                            listBeanList.addAll(0,list);
                            msgAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtil.showShortToast(response.body().getErrMsg());
                    }
                } else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                // Network and conversion failures end here, and the list is left unchanged.
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean prepareFetchData(boolean forceUpdate) {
        // Ignores forceUpdate and always passes true to the base implementation.
        return super.prepareFetchData(true);
    }

    class MsgAdapter extends BaseQuickAdapter<MessageResponse.DataBean.ListBean, BaseViewHolder> {
        public MsgAdapter(int layoutResId, @Nullable List<MessageResponse.DataBean.ListBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageResponse.DataBean.ListBean item) {
            if (item != null) {
                ImageView item_msg_icon = helper.getView(R.id.item_msg_icon);
                helper.setText(R.id.item_share, item.getMessagetitle());
                helper.setText(R.id.item_msg_msg, item.getMessagecontent());
                // createtime is read as epoch milliseconds and shown in the device's default time
                // zone with the pattern yyyy-MM-dd HH:mm:ss; the fragment field format also keeps
                // the result.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                 format = sdf.format(new Date(item.getCreatetime()));
                helper.setText(R.id.item_msg_date, format);
            }
        }
        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the row's dimensions with AutoUtils before the holder is created, so every
            // row this adapter builds gets the same scaling.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }
    }
}
