/*
 * Lists the fitness rooms of the user's community and books one from now until the end of today.
 * initData fetches the community's reservation list using the stored community id and token, keeps
 * the entries whose description is the fitness-room label, and binds them to a new
 * WorkingSpotAdapter. A tap on a row's button sends doReservation with that resource and the time
 * range computed in initView, and a successful booking calls initData again to refresh the counts.
 * Loading is lazy: fetchData loads once per created view, because onCreateView resets isfirst.
 */
package com.renvevan.sharedspaceapp.fragment.reservation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.LoginResponse;
import com.renvevan.sharedspaceapp.bean.NewTrendRequest;
import com.renvevan.sharedspaceapp.bean.NewTrendResponse;
import com.renvevan.sharedspaceapp.bean.ReStateRequest;
import com.renvevan.sharedspaceapp.bean.ReservationRequest;
import com.renvevan.sharedspaceapp.bean.ReservationResponse;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 预约健身房
 */
public class FitnessRoomFragment extends BaseLazyFragment {

    private RecyclerView spot_rl;
    private WorkingSpotAdapter workingSpotAdapter;
    /**
     * The adapter and the click handler share this list, so a clicked position indexes the same
     * entry that was shown.
     */
    private List<ReservationResponse.DataBean> workingSpotBeanList;
    private ApiManager apiManager;
    /**
     * Read from the "id" preference key; an empty value stops initData from sending any request.
     */
    private String communityid;
    private String access_token;
    private String ids_tokn;
    /**
     * bookingStart and todayNight are sent as the start and end of a fitness booking.
     */
    private long bookingStart;
    private long todayNight;
    /**
     * Formats a date with a time of day and parses today's end-of-day string into todayNight.
     */
    private SimpleDateFormat sdf1;
    /**
     * Formats the date only; its output is the day prefix for the end-of-day string.
     */
    private SimpleDateFormat sdf;
    /**
     * Today's date as text in "yyyy-MM-dd", fixed when the view is created.
     */
    private String specifiedDay;
    private TextView txt_tile;
    private boolean isfirst=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_working_spot, null);

        initView(inflate);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return inflate;
    }

    private void initView(View inflate) {
        txt_tile=(TextView)inflate.findViewById(R.id.txt_tile);
        txt_tile.setText("Booking your Fitness Room");
        workingSpotBeanList=new ArrayList<>();
        apiManager= RetrofitClient.getInstance().getApiManager();
        spot_rl=(RecyclerView)inflate.findViewById(R.id.spot_rl);
        spot_rl.setLayoutManager(new LinearLayoutManager(getActivity()));
        communityid= SpUtils.getString(getContext(),"id","");
        access_token=SpUtils.getString(getActivity(),"access_token","");
        ids_tokn=SpUtils.getString(getActivity(),"ids_token","");
        // Both ends of the booking range are taken here, once per view. A tap later on sends these
        // stored values and does not recompute them.
        Date date = new Date();// new Date()为获取当前系统时间
        sdf =new SimpleDateFormat("yyyy-MM-dd");
        specifiedDay =sdf.format(date);
        sdf1 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        try {
            bookingStart=System.currentTimeMillis();
            // The day text plus " 23:59:59" is parsed in the device time zone, giving the last
            // second of today in epoch milliseconds.
            todayNight=sdf1.parse(specifiedDay+" 23:59:59").getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchData() {
        // The list loads only on the first fetch of each view. Later visits keep it until a booking
        // reloads it.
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
                            // Clearing first keeps a reload after a booking from adding the same
                            // rooms twice.
                            workingSpotBeanList.clear();
                            for (int i = 0; i <response.body().getData().size() ; i++) {
                                ReservationResponse.DataBean bean=response.body().getData().get(i);
                                // Only entries whose description is exactly the fitness-room label
                                // are kept; other resource types returned by the same call are
                                // dropped.
                                if (bean.getDescription().equals("健身房")){
                                    workingSpotBeanList.add(bean);
                                }
                            }
                            // Each load builds a new adapter around the same list object, which
                            // replaces whatever the view held before.
                            workingSpotAdapter=new WorkingSpotAdapter(R.layout.item_working_spot,workingSpotBeanList);
                            spot_rl.setAdapter(workingSpotAdapter);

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
        // here the booking button.
        spot_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()){
                    case R.id.item_spot_btn:
                        // The name is captured here because the success message is shown later in
                        // the asynchronous callback.
                        final String name = workingSpotBeanList.get(position).getName();
                        // Books the tapped resource for the range from bookingStart to todayNight
                        // computed when the view was created.
                        apiManager.doReservation(access_token,new ReStateRequest(workingSpotBeanList.get(position).getId(),bookingStart,todayNight)).enqueue(new Callback<LoginResponse>() {
                            @Override
                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                if (response.code() == 200){
                                    if (response.body()!=null){
                                        if (response.body().getCode()==200){
                                            ToastUtil.showLongToast(name + "预约成功");
                                            // Reloads the list so the shown free counts reflect
                                            // the new booking.
                                            initData();

                                        }else {
                                            ToastUtil.showLongToast(response.body().getErrMsg());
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

                        break;
                }
            }
        });
    }

    private void doPay(int price) {

        apiManager.newTrend(access_token,new NewTrendRequest(price,ids_tokn,"预约工位扣款","YOUR_APP_ID")).enqueue(new Callback<NewTrendResponse>() {
            @Override
            public void onResponse(Call<NewTrendResponse> call, Response<NewTrendResponse> response) {
                if (response.code() == 200){
                    if (response.body()!=null){
                        if (response.body().isSuccess()){
                            ToastUtil.showShortToast("扣款："+price);
                        }else {
                            ToastUtil.showShortToast(response.body().getMessage().toString());
                        }
                    }
                }else {
                    ToastUtil.showShortToast("未知错误");
                }
            }

            @Override
            public void onFailure(Call<NewTrendResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }
    class WorkingSpotAdapter extends BaseQuickAdapter<ReservationResponse.DataBean,BaseViewHolder>{

        public WorkingSpotAdapter(int layoutResId, @Nullable List<ReservationResponse.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the row's dimensions through AutoUtils before the holder is created, so every
            // recycled row keeps the adjusted sizes.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);

        }

        @Override
        protected void convert(BaseViewHolder helper, ReservationResponse.DataBean item) {
            if (item!=null){
                // Shows the name, the total seat count and the free seat count of the resource.
                helper.setText(R.id.item_spot_name,item.getName())
                .setText(R.id.item_spot_seats,item.getTotalcount()+"个座位")
                .setText(R.id.item_spot_avaliable,item.getFreecount()+" Seats Available");

                helper.setImageResource(R.id.item_spot_img,R.drawable.fitness_room);
                // Registers the button so its taps reach the OnItemChildClickListener set up in
                // onActivityCreated.
                helper.addOnClickListener(R.id.item_spot_btn);

            }

        }

    }
}
