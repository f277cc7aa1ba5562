/*
 * Lists the meeting rooms of the user's community and passes the chosen one to a time-selection
 * screen. initData requests the community's reservation list using the stored community id and
 * token, keeps the entries whose description is the meeting-room label, and binds them to a new
 * MeetingRoomAdapter. A tap on a row's button starts ChooseTimeActivity with that room's id and
 * price. No booking is made in this class. Loading is lazy: fetchData loads once per created view,
 * because onCreateView resets isfirst.
 */
package com.renvevan.sharedspaceapp.fragment.reservation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.ChooseTimeActivity;
import com.renvevan.sharedspaceapp.bean.ReservationRequest;
import com.renvevan.sharedspaceapp.bean.ReservationResponse;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 会议室
 */
public class MeetingRoomFragment extends BaseLazyFragment {

    private RecyclerView meeting_rl;
    private MeetingRoomAdapter meetingRoomAdapter;
    /**
     * The adapter and the click handler share this list, so a clicked position reads the room that
     * was shown at that row.
     */
    private List<ReservationResponse.DataBean> meetingRoomBeanList;
    private ApiManager apiManager;
    private String communityid;
    private String access_token;
    private boolean isfirst=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_meeting_room, null);
        initView(inflate);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return inflate;
    }

    private void initView(View inflate) {
        meetingRoomBeanList=new ArrayList<>();
        meeting_rl=(RecyclerView)inflate.findViewById(R.id.meeting_rl);
        meeting_rl.setLayoutManager(new LinearLayoutManager(getActivity()));
        apiManager= RetrofitClient.getInstance().getApiManager();
        // Read from the "id" preference key; together with the token it must be non-empty before
        // initData sends a request.
        communityid= SpUtils.getString(getContext(),"id","");
        access_token=SpUtils.getString(getActivity(),"access_token","");
    }

    @Override
    public void fetchData() {
        // The list loads only on the first fetch of each view. Later visits show the same data.
        if (isfirst){
            initData();
            isfirst=false;
        }
    }

    private void initData(){
        // Without a community id or a token, no request is made and the list stays empty.
        if (TextUtils.isEmpty(communityid)||TextUtils.isEmpty(access_token)){
            return;
        }
        apiManager.getReservationList(access_token,new ReservationRequest(communityid,1)).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                // The list changes only when both the HTTP status and the body code are 200. A
                // body code other than 200 shows the server's message, a null body does nothing,
                // and any other HTTP status shows a generic error.
                if (response.code() == 200){
                    if (response.body()!=null){
                        if (response.body().getCode()==200){
                            // Clearing first keeps a repeated load from adding the same rooms
                            // twice.
                            meetingRoomBeanList.clear();
                            for (int i = 0; i <response.body().getData().size() ; i++) {
                                ReservationResponse.DataBean bean=response.body().getData().get(i);
                                // Only entries whose description is exactly the meeting-room label
                                // are kept; other resource types from the same call are dropped.
                                if (bean.getDescription().equals("会议室")){
                                    meetingRoomBeanList.add(bean);
                                }
                            }
                            // Each load builds a new adapter around the same list object and
                            // replaces the RecyclerView's previous one.
                            meetingRoomAdapter=new MeetingRoomAdapter(R.layout.item_meeting_room,meetingRoomBeanList);
                            meeting_rl.setAdapter(meetingRoomAdapter);

                        }else {
                            ToastUtil.showShortToast(response.body().getErrMsg());
                        }
                    }
                }else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This listener reacts only to child views registered with addOnClickListener in convert,
        // here the row's button.
        meeting_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()){
                    case R.id.item_mr_btn:
                        // 打开时间选择页，传入所选会议室及价格
                        Intent intent=new Intent(getActivity(), ChooseTimeActivity.class);
                        // The extra keys "reserveResourceid" and "price" must match the names
                        // ChooseTimeActivity reads.
                        intent.putExtra("reserveResourceid",meetingRoomBeanList.get(position).getId());
                        intent.putExtra("price",meetingRoomBeanList.get(position).getPrice());

                        startActivity(intent);
                        break;
                }
            }
        });
    }

    class MeetingRoomAdapter extends BaseQuickAdapter<ReservationResponse.DataBean,BaseViewHolder>{

        public MeetingRoomAdapter(int layoutResId, @Nullable List<ReservationResponse.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the row's dimensions through AutoUtils before the holder is created.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);

        }

        @Override
        protected void convert(BaseViewHolder helper, ReservationResponse.DataBean item) {
            if (item!=null){
                // Shows the room's name and its capacity as a seat count.
                helper.setText(R.id.item_mr_name,item.getName())
                .setText(R.id.item_mr_seats,item.getCapacity()+"个座位");

                // Registers the button so its taps reach the listener set up in onActivityCreated.
                helper.addOnClickListener(R.id.item_mr_btn);

            }

        }

    }


}
