/*
 * Lists the community's bookable sports halls and books one from now until the end of the current
 * day. onCreateView builds the view through initView, which reads the community id and tokens from
 * SpUtils and fixes the booking window. fetchData then has initData request the reservation list
 * once per view, keep only entries with the sports description, and hand them to a new
 * WorkingSpotAdapter. The child-click listener added in onActivityCreated reads the tapped entry
 * from that same workingSpotBeanList and sends doReservation; on success it calls initData again
 * so the counts refresh. Every request goes through Retrofit's enqueue, so results arrive in
 * callbacks, and problems show up only as toasts.
 */
package com.renvevan.sharedspaceapp.fragment.reservation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class SportsFragment extends BaseLazyFragment {

    private TextView txt_tile;//标题
    private RecyclerView spot_rl;
    /**
     * Backs the list on screen: the adapter is built on this same object, so a click position
     * indexes straight into it. initData clears and refills it in place rather than replacing it.
     */
    private List<ReservationResponse.DataBean> workingSpotBeanList;
    /**
     * A new instance replaces this one on every successful load; the old one is not notified of
     * changes.
     */
    private WorkingSpotAdapter workingSpotAdapter;
    private ApiManager apiManager;
    /**
     * Read from SpUtils key "id", with an empty string when nothing is stored; empty stops
     * initData from sending any request.
     */
    private String communityid;
    private String access_token;
    private String ids_tokn;
    /**
     * Lets fetchData load the list only once per view. After that, only a successful booking
     * reloads the list.
     */
    private boolean isfirst = true;
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdf1;
    /**
     * Today's date as sdf formats it in the device's default time zone; todayNight is derived from
     * it.
     */
    private String specifiedDay;
    /**
     * Holds the moment the view was built. If the view is built at 14:30, bookings cover 14:30 to
     * 23:59:59 that day.
     */
    private long bookingStart;
    /**
     * End of the booking window in epoch milliseconds: 23:59:59 of specifiedDay in local time. It
     * stays 0 if the parse below throws.
     */
    private long todayNight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_working_spot, null);
        initView(view);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return view;
    }

    /**
     * Binds the widgets, reads the stored id and tokens, and fixes the booking window. These
     * values are read only here, so a token saved later is seen only by a newly built view.
     */
    private void initView(View view) {
        txt_tile = (TextView)view.findViewById(R.id.txt_tile);
        txt_tile.setText("Booking your Sports Halls");
        //定义工位列表
        workingSpotBeanList = new ArrayList<>();
        apiManager = RetrofitClient.getInstance().getApiManager();
        spot_rl = (RecyclerView) view.findViewById(R.id.spot_rl);
        spot_rl.setLayoutManager(new LinearLayoutManager(getActivity()));
        communityid = SpUtils.getString(getContext(), "id", "");
        access_token = SpUtils.getString(getActivity(),"access_token","");
        ids_tokn = SpUtils.getString(getActivity(),"ids_token","");
        Date date = new Date();
        sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        specifiedDay = sdf.format(date);
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //默认预约时间为当前时间至当天23:59:59
            bookingStart = System.currentTimeMillis();
            // Appending the time to the formatted day and parsing it back gives the last second of
            // the same local day, whether the view is built at 00:05 or 23:50.
            todayNight = sdf1.parse(specifiedDay + " 23:59:59").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchData() {
        // The flag is cleared as soon as the request is sent, so a later call for the same view
        // does nothing, even if that first request failed.
        if (isfirst){
            initData();
            isfirst = false;
        }
    }

    /**
     * Requests the reservation list and, on success, refills workingSpotBeanList and installs a
     * fresh adapter. It serves both the first load and the reload after a successful booking.
     * Nothing is sent when the community id or access token is empty.
     */
    private void initData() {
        //社区ID和token不为空再请求
        if (!TextUtils.isEmpty(communityid) && !TextUtils.isEmpty(access_token)){
            apiManager.getReservationList(access_token,new ReservationRequest(communityid,1))
                    .enqueue(new Callback<ReservationResponse>() {
                        @Override
                        public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                            // Three checks run in turn: HTTP status 200, a non-null body, then the
                            // body's own code 200. A null body falls through with no message, and
                            // a non-200 body code shows the server's error text.
                            if (response.code() == 200){
                                if (response.body() != null){
                                    if (response.body().getCode() == 200) {
                                        // Clearing in place keeps the list object that the click
                                        // listener indexes into.
                                        workingSpotBeanList.clear();
                                        for (int i=0;i<response.body().getData().size();i++){
                                            ReservationResponse.DataBean dataBean = response.body().getData().get(i);
                                            // Only entries whose description equals the sports
                                            // label are kept, so five entries with two matching
                                            // leave two rows. getDescription must return non-null
                                            // here, or equals throws.
                                            if (dataBean.getDescription().equals("运动场")){
                                                workingSpotBeanList.add(dataBean);
                                            }
                                        }
                                        //有数据渲染部局
                                        workingSpotAdapter = new WorkingSpotAdapter(R.layout.item_working_spot,workingSpotBeanList);
                                        //点击事件在适配器外部添加
                                        spot_rl.setAdapter(workingSpotAdapter);
                                    }else {
                                        ToastUtil.showShortToast(response.body().getErrMsg());
                                    }
                                }
                            }else {
                                // Any HTTP status other than 200 lands here, with the same generic
                                // message.
                                ToastUtil.showShortToast("未知错误");
                            }
                        }

                        @Override
                        public void onFailure(Call<ReservationResponse> call, Throwable t) {
                            // Retrofit calls this when the request cannot complete or its response
                            // cannot be read.
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        spot_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()){
                    case R.id.item_spot_btn:
                        //预约
                        final String name = workingSpotBeanList.get(position).getName();
                        // The window fixed at view creation goes along unchanged: on a view built
                        // at 14:30, a tap at 16:00 still asks for 14:30 to 23:59:59.
                        apiManager.doReservation(access_token
                                ,new ReStateRequest(workingSpotBeanList.get(position).getId(),bookingStart,todayNight))
                                .enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        if (response.code() == 200){
                                            if (response.body() != null){
                                                if (response.body().getCode() == 200){
                                                    // The name was taken at the tap, so a list
                                                    // reloaded meanwhile cannot change it.
                                                    ToastUtil.showLongToast(name+"预约成功");
                                                    // The reload picks up fresh free counts after this
                                                    // booking and rebuilds the adapter.
                                                    initData();
                                                }else {
                                                    ToastUtil.showLongToast(response.body().getErrMsg());
                                                }
                                            }
                                        }else {
                                            // A non-200 HTTP status shows a generic message, and
                                            // the list is not reloaded.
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

    /*
    * 预约扣款
    * */
    private void doPay(int price){
        //请求网络
        apiManager.newTrend(access_token,new NewTrendRequest(price,ids_tokn,"预约工位扣款","YOUR_APP_ID"))
                .enqueue(new Callback<NewTrendResponse>() {
                    @Override
                    public void onResponse(Call<NewTrendResponse> call, Response<NewTrendResponse> response) {
                        if (response.code() == 200){
                            if (response.body() != null){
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

    /**
     * Binds each reservation entry to one item_working_spot row, in list order, with the sports
     * hall image.
     */
    class WorkingSpotAdapter extends BaseQuickAdapter<ReservationResponse.DataBean,BaseViewHolder> {

        public WorkingSpotAdapter(int layoutResId, List<ReservationResponse.DataBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Scales the new row view with AutoUtils before its holder is made, so recycled
            // holders keep the scaled sizes.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        @Override
        protected void convert(BaseViewHolder helper, ReservationResponse.DataBean item) {
            // A null item binds nothing, so the row keeps whatever a recycled view last showed.
            if (item != null){
                helper
                        .setText(R.id.item_spot_name,item.getName())
                        .setText(R.id.item_spot_seats,item.getTotalcount()+"个座位")
                        // 可用 工位数
                        .setText(R.id.item_spot_avaliable,item.getFreecount()+" Seats Available");
                helper.setImageResource(R.id.item_spot_img,R.drawable.sports_hall);
                // Registering the button as a clickable child routes its taps to the
                // OnItemChildClickListener added in onActivityCreated; without this, booking never
                // starts.
                helper.addOnClickListener(R.id.item_spot_btn); // 添加子控件点击事件
            }

        }
    }
}
