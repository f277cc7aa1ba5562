/*
 * Lists the user's transaction history, fetched in time windows. The first load asks for the last
 * two days. Pull-to-refresh asks for the span from the end of the newest fetched window up to now
 * and puts the results at the top. Load-more asks for the two days before the oldest window and
 * adds them at the bottom. The six long fields hold these window edges, and each edge moves only
 * when a response succeeds, so a failed request asks for the same window again. The access and ids
 * tokens come from SpUtils and are both needed for the first load.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.HistoryRequest;
import com.renvevan.sharedspaceapp.bean.HistoryResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillActivity extends AppCompatActivity {

    private ImageView bill_act_back;
    private SmartRefreshLayout bill_sr;
    private RecyclerView bill_rl;
    private String access_token, ids_token;
    private ApiManager apiManager;
    private List<HistoryResponse.DataBean.HistoryBean> recordBeanList;
    private BillAdapter billAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        // Shared by reference with every BillAdapter; it must exist before initView builds the
        // first adapter.
        recordBeanList = new ArrayList<>();//开辟内存
        access_token = SpUtils.getString(this, "access_token", "");
        ids_token = SpUtils.getString(this, "ids_token", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
        initView();
        initData();
    }

    private void initData() {
        // The window is 2*24*60*60*1000 = 172,800,000 ms, which still fits in int arithmetic
        // before it is subtracted from the long.
        firstEndDate = System.currentTimeMillis();
        firstStartDate = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000;
        // Without both tokens no request is made, and refreshStartDate and moreEndDate keep their
        // default of 0.
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(ids_token)) {
            apiManager.getHistory(access_token, new HistoryRequest(ids_token, firstStartDate, firstEndDate)).enqueue(new Callback<HistoryResponse>() {
                @Override
                public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // If the first load runs at time T, a later refresh asks for [T,
                                // now] and the first load-more asks for [T-345,600,000,
                                // T-172,800,000].
                                refreshStartDate = firstEndDate;
                                moreEndDate = firstStartDate;
                                recordBeanList.clear();
                                if (response.body().getData().getHistory() != null) {
                                    recordBeanList.addAll(response.body().getData().getHistory());
                                    // A new adapter wraps the same recordBeanList and replaces the
                                    // empty one set in initView.
                                    billAdapter = new BillAdapter(R.layout.item_pay_code3, recordBeanList);
                                    bill_rl.setAdapter(billAdapter);
                                } else {
                                    billAdapter = new BillAdapter(R.layout.item_pay_code3, recordBeanList);
                                    bill_rl.setAdapter(billAdapter);
                                }
                            } else {
                                ToastUtil.showShortToast(response.body().getMessage().toString());
                            }
                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<HistoryResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    private void initView() {
        bill_act_back = findViewById(R.id.bill_act_back);
        bill_sr = findViewById(R.id.bill_sr);
        bill_rl = findViewById(R.id.bill_rl);
        bill_rl.setLayoutManager(new LinearLayoutManager(this));
        billAdapter = new BillAdapter(R.layout.item_pay_code3, recordBeanList);
        bill_rl.setAdapter(billAdapter);
        bill_act_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillActivity.this.finish();
            }
        });
        bill_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                bill_sr.setEnableLoadmore(false);
                refreshEndDate = System.currentTimeMillis();
                apiManager.getHistory(access_token, new HistoryRequest(ids_token, refreshStartDate, refreshEndDate)).enqueue(new Callback<HistoryResponse>() {
                    @Override
                    public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                        // Stops the refresh spinner first, whatever the outcome, so it never stays
                        // stuck.
                        bill_sr.finishRefresh();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().isSuccess()) {
                                    // Advanced only on success, so after a failure the next
                                    // refresh asks again from the same start.
                                    refreshStartDate = refreshEndDate;
                                    if (response.body().getData().getHistory() != null) {
                                        // refreshNewData inserts at index 0, so newer records
                                        // appear above the ones already shown.
                                        billAdapter.refreshNewData(response.body().getData().getHistory());
                                    }
                                } else {
                                    ToastUtil.showShortToast(response.body().getMessage().toString());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<HistoryResponse> call, Throwable t) {
                        bill_sr.finishRefresh();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                bill_sr.setEnableLoadmore(true);
            }
        });
        bill_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                bill_sr.setEnableRefresh(false);
                // Asks for the two days ending where the previous older window began.
                moreStartDate = moreEndDate - 2 * 24 * 60 * 60 * 1000;
                apiManager.getHistory(access_token, new HistoryRequest(ids_token, moreStartDate, moreEndDate)).enqueue(new Callback<HistoryResponse>() {
                    @Override
                    public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                        bill_sr.finishLoadmore();
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().isSuccess()) {
                                    // Moves the older boundary back only after a successful load,
                                    // so a failed load-more repeats the same window.
                                    moreEndDate = moreStartDate;
                                    if (response.body().getData().getHistory() != null) {
                                        billAdapter.addData(response.body().getData().getHistory());
                                    }
                                } else {
                                    ToastUtil.showShortToast(response.body().getMessage().toString());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<HistoryResponse> call, Throwable t) {
                        bill_sr.finishLoadmore();
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
                bill_sr.setEnableRefresh(true);
            }
        });
    }

    private long refreshStartDate;
    private long refreshEndDate;
    private long firstStartDate;
    private long firstEndDate;
    private long moreEndDate;
    private long moreStartDate;

    /**
     * Keeps its own reference to the list given to super, so refreshNewData changes the adapter's
     * data directly and then redraws.
     */
    class BillAdapter extends BaseQuickAdapter<HistoryResponse.DataBean.HistoryBean, BaseViewHolder> {
        private List<HistoryResponse.DataBean.HistoryBean> historyBeanList;

        public BillAdapter(int layoutResId, List<HistoryResponse.DataBean.HistoryBean> data) {
            super(layoutResId, data);
            historyBeanList = data;
        }

        public void refreshNewData(List<HistoryResponse.DataBean.HistoryBean> newList) {
            historyBeanList.addAll(0, newList);
            notifyDataSetChanged();
        }

        public void addMoreData(List<HistoryResponse.DataBean.HistoryBean> newList) {
            historyBeanList.addAll(newList);
            notifyDataSetChanged();
        }

        @Override
        protected void convert(BaseViewHolder helper, HistoryResponse.DataBean.HistoryBean item) {
            if (item != null) {
                // The trade time is converted from seconds to milliseconds for Date; for example,
                // 60 becomes 60,000.
                long tradeTimeMillis = item.getTradeDateTime() * 1000;
                TextView item_pay_shop = helper.getView(R.id.item_pay_shop);
                String targetName = item.getTargetName();
                // A null or empty target name is replaced by the fixed example-shop label.
                item_pay_shop.setText(TextUtils.isEmpty(targetName) ? "示例商户(EXAMPLESHOP)" : targetName);
                TextView item_pay_money = helper.getView(R.id.item_pay_money);
                item_pay_money.setText(item.getPoint() + "");
                TextView item_pay_time = helper.getView(R.id.item_pay_time);
                // A new formatter is built for each bind; it uses a 24-hour pattern and the
                // device's default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                item_pay_time.setText(simpleDateFormat.format(new Date(tradeTimeMillis)));
            }
        }
    }


}
