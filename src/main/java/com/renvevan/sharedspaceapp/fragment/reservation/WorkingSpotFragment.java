/*
 * Lists the current community's seat resources and lets the user reserve one from now until
 * 23:59:59 today. onCreateView calls initView, which builds the list view, reads the stored
 * community id and tokens, and fixes the booking window. The fetchData override starts initData
 * once per view, and initData fills workingSpotBeanList and installs a new adapter. The button
 * listener attached in onActivityCreated indexes that same list, posts a reservation, and reloads
 * the list when the reservation succeeds. spot_rl is assigned in onCreateView, so onCreateView
 * must run before onActivityCreated.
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

//预约工位
public class WorkingSpotFragment extends BaseLazyFragment {

    /**
     * List view for the seat rows; it gets a fresh adapter on every successful load.
     */
    private RecyclerView spot_rl;
    private ApiManager apiManager;
    /**
     * Community whose resources are requested; an empty value stops initData from sending
     * anything.
     */
    private String communityid;
    /**
     * Sent as the access_token header on every request made here.
     */
    private String access_token;
    /**
     * Backs the adapter and is read by position in the click handler; it is cleared and refilled
     * rather than replaced.
     */
    private List<ReservationResponse.DataBean> workingSpotBeanList;
    /**
     * Read only by doPay, which passes it in the deduction request.
     */
    private String ids_tokn;
    /**
     * True until fetchData first runs for a view; it is cleared once the first load has been
     * started, whether or not that load succeeds.
     */
    private boolean isfirst = true;
    private TextView txt_tile;
    /**
     * Start of the booking window in epoch milliseconds, taken when initView runs.
     */
    private long bookingStart;
    /**
     * End of the booking window: 23:59:59 of the day initView ran, in the default time zone.
     */
    private long todayNight;
    /**
     * Today's date as yyyy-MM-dd, used to build the string that is parsed into todayNight.
     */
    private String specifiedDay;
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdf1;
    private WorkingSpotAdapter workingSpotAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no parent passed to inflate, so the layout's root layout_ attributes are not
        // applied to the returned view.
        View workingspot = inflater.inflate(R.layout.fragment_working_spot, null);
        initView(workingspot);
        // A new view (the pager dropped the old one and kept this fragment) loads its list again.
        isfirst = true;
        return workingspot;

    }

    /**
     * Binds the views, reads stored values into fields, and computes the booking window that every
     * reservation sends.
     */
    private void initView(View workingspot) {
        txt_tile = (TextView) workingspot.findViewById(R.id.txt_tile);
        txt_tile.setText("Booking your Seat");
        workingSpotBeanList = new ArrayList<>();
        apiManager = RetrofitClient.getInstance().getApiManager();
        spot_rl = (RecyclerView) workingspot.findViewById(R.id.spot_rl);
        spot_rl.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Every stored value defaults to an empty string, so a missing key leads to an empty field
        // rather than null.
        communityid = SpUtils.getString(getContext(), "id", "");
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        ids_tokn = SpUtils.getString(getActivity(), "ids_token", "");

        // Example: if this runs at 14:00:00, todayNight minus bookingStart is about 35,999,000 ms,
        // which is 9 h 59 min 59 s.
        Date date = new Date();
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        specifiedDay = sdf.format(date);
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            bookingStart = System.currentTimeMillis();
            // If the parse threw, bookingStart would already be set and todayNight would remain 0.
            todayNight = sdf1.parse(specifiedDay + " 23:59:59").getTime();//获取当天23点59分59秒的时间转换时间戳
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fetchData() {
        // The guard keeps repeated fetchData calls on the same view from sending duplicate list
        // requests.
        if (isfirst) {
            initData();
            isfirst = false;
        }
    }

    /**
     * Asks the server for the community's reservable resources, passing the constant 2, and shows
     * the result or a toast.
     */
    private void initData() {
        // If either value is empty, nothing is requested, no message is shown, and the list stays
        // as it was.
        if (!TextUtils.isEmpty(communityid) && !TextUtils.isEmpty(access_token)) {
            Call<ReservationResponse> call = apiManager.getReservationList(access_token, new ReservationRequest(communityid, 2));
            call.enqueue(new Callback<ReservationResponse>() {

                @Override
                public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                    // Success requires both the HTTP status and the body's own code to be 200;
                    // these are checked separately.
                    if (response.code() == 200) {
                        // An HTTP 200 reply with no body produces neither a list update nor a
                        // toast.
                        if (response.body() != null) {
                            if (response.body().getCode() == 200) {
                                // The list is refilled in place so that the click handler keeps
                                // reading the same object the adapter shows.
                                workingSpotBeanList.clear();
                                workingSpotBeanList.addAll(response.body().getData());
                                // A new adapter is built on every load rather than notifying the
                                // old one of the change.
                                workingSpotAdapter = new WorkingSpotAdapter(R.layout.item_working_spot, workingSpotBeanList);
                                spot_rl.setAdapter(workingSpotAdapter);
                            } else {
                                ToastUtil.showShortToast(response.body().getErrMsg());//Toast提示
                            }
                        }
                    } else {
                        // Any HTTP status other than 200 gets the same generic toast, and the
                        // error body is not read.
                        ToastUtil.showShortToast("未知错误");//Toast提示
                    }
                }

                @Override
                public void onFailure(Call<ReservationResponse> call, Throwable t) {
                    // Reached on network or conversion failures, when there is no HTTP response at
                    // all.
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Inner adapter that binds each resource to a row showing name, total seats, free seats and a
     * fixed image.
     */
    class WorkingSpotAdapter extends BaseQuickAdapter<ReservationResponse.DataBean, BaseViewHolder> {

        public WorkingSpotAdapter(int layoutResId, List<ReservationResponse.DataBean> data) {
            super(layoutResId, data);

        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Rescales the inflated row with AutoLayout before the holder is created, so that
            // every recycled holder is already sized.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);

        }

        @Override
        protected void convert(BaseViewHolder helper, ReservationResponse.DataBean item) {
            // A null item skips binding, so a recycled row keeps the text it showed before.
            if (item != null) {
                helper.setText(R.id.item_spot_name, item.getName())
                        .setText(R.id.item_spot_seats, item.getTotalcount() + "个座位")
                        .setText(R.id.item_spot_avaliable, item.getFreecount()+" Seats Available");
                helper.setImageResource(R.id.item_spot_img, R.drawable.working_spot);
                // Only this button reports child clicks, and those clicks go to the listener set
                // in onActivityCreated.
                helper.addOnClickListener(R.id.item_spot_btn);//添加item事件
            }


        }


    }


    /**
     * Registers the reserve-button handler; it relies on spot_rl having been set by onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        spot_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                switch (view.getId()) {
                    case R.id.item_spot_btn:
                        // The window always runs from bookingStart to todayNight, both fixed in
                        // initView, so a fragment kept past midnight still sends the earlier day.
                        final String name = workingSpotBeanList.get(position).getName();
                        // The adapter position is also the index into workingSpotBeanList, because
                        // the adapter was built on that list.
                        apiManager.doReservation(access_token, new ReStateRequest(workingSpotBeanList.get(position).getId(),
                                bookingStart, todayNight)).enqueue(new Callback<LoginResponse>() {
                            @Override
                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        if (response.body().getCode() == 200) {
                                            // The name was taken at the tap, so a list reloaded
                                            // meanwhile cannot change it.
                                            ToastUtil.showLongToast(name + "预约成功");
                                            // Reloads the list so that the free-seat counts
                                            // reflect the new booking; this bypasses the isfirst
                                            // guard.
                                            initData();
                                        } else {
                                            ToastUtil.showLongToast(response.body().getErrMsg());
                                        }
                                    }
                                } else {
                                    ToastUtil.showShortToast("未知错误");//Toast提示
                                }
                            }

                            @Override
                            public void onFailure(Call<LoginResponse> call, Throwable t) {
                                ToastUtil.showShortToast("服务器连接失败");
                                t.printStackTrace();
                            }

                        });
                        break;

                    default:
                        break;
                }
            }
        });

    }

    /**
     * Asks the server to deduct price using the stored ids token and a fixed description, then
     * toasts the outcome.
     */
    private void doPay(int price) {
        apiManager.newTrend(access_token, new NewTrendRequest(price, ids_tokn,
                "预约工位扣款", "AA3B1C9EEAA3449E84A76927E7413286")).enqueue(new Callback<NewTrendResponse>() {
            @Override
            public void onResponse(Call<NewTrendResponse> call, Response<NewTrendResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        // This reply reports success with isSuccess instead of a numeric code.
                        if (response.body().isSuccess()) {
                            ToastUtil.showShortToast("扣款：" + price);
                        } else {
                            ToastUtil.showShortToast(response.body().getMessage().toString());
                        }
                    }
                } else {
                    ToastUtil.showShortToast("未知错误");//Toast提示
                }
            }

            @Override
            public void onFailure(Call<NewTrendResponse> call, Throwable t) {
                ToastUtil.showShortToast("服务器连接失败");
                t.printStackTrace();
            }
        });
    }


}
