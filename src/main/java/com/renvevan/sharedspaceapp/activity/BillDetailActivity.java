/*
 * Shows trade history rows in a list, and a spinner switches between all records, the current
 * month and a month picked in a dialog. The "all" mode pages through getHistory2 by page number,
 * and it is the only mode in which pull-to-refresh and load-more fetch anything. The two date
 * modes call getData, which sends a millisecond start and end to getHistory in one request. Every
 * response writes into recordBeanList, the same list the adapter is built on. The counters page,
 * refreshPage and totalPage, together with baseDate, carry paging state between the spinner
 * branch, refresh and load-more. The two buttons open PayActivity or close the screen.
 */
package com.renvevan.sharedspaceapp.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.HistoryRequest;
import com.renvevan.sharedspaceapp.bean.HistoryRequest2;
import com.renvevan.sharedspaceapp.bean.HistoryResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BillDetailActivity extends AutoLayoutActivity {

    private Spinner bill_detail_choose;
    private RecyclerView bill_detail_rl;
    private Button bill_detail_pay;
    private ImageView bill_detail_back;
    private ApiManager apiManager;
    private String access_token;
    private String ids_token;
    private BillDetailAdapter billDetailAdapter;
    /**
     * Last page loaded in "all" mode; it starts at 1 and advances only when a load-more request
     * succeeds.
     */
    private int page;
    /**
     * Refresh page counter, decremented before each refresh request, so it stays one above the
     * page to ask for: 2 means the next refresh asks for page 1.
     */
    private int refreshPage;
    private SmartRefreshLayout bill_detail_sr;
    /**
     * Page count reported by the first-page response of "all" mode; load-more stops once page is
     * greater than it.
     */
    private int totalPage;
    /**
     * Rows on screen; every adapter here is constructed on this same list, so clearing or filling
     * it changes what the adapter shows.
     */
    private List<HistoryResponse.DataBean.HistoryBean> recordBeanList;
    /**
     * One of "all", "cur" or "choose", set by the spinner; refresh and load-more only close their
     * animation unless it is "all".
     */
    private String type = "";
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdf1;
    private String specifiedDay;
    /**
     * Range bounds in milliseconds since the epoch, passed to getData.
     */
    private long startDate;
    private long endDate;
    /**
     * tradeDateTime of the newest row known to be on screen in "all" mode; refresh keeps only rows
     * later than it. It starts at 0.
     */
    private long baseDate;
    ArrayAdapter<String> chooseAdapter;
    /**
     * Spinner labels; index 2 is replaced by the chosen year-month after a month is picked.
     */
    private List<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        // Order matters: initVar creates recordBeanList and reads the tokens, initView wraps that
        // list in the first adapter, and initData needs the spinner found in initView.
        initVar();
        initView();
        initData();
    }

    private void initVar() {
        recordBeanList = new ArrayList<>();
        // Tokens default to an empty string; getData and the "all" spinner branch skip their
        // request when either one is empty, leaving the list empty.
        access_token = SpUtils.getString(this, "access_token", "");
        ids_token = SpUtils.getString(this, "ids_token", "");
        apiManager = RetrofitClient.getInstance().getApiManager();
        // With page 1 and refreshPage 2, the first pull-to-refresh asks for page 1, because 2 is
        // decremented before the request.
        page = 1;
        refreshPage = 2;
    }

    private void initData() {
        list = new ArrayList<>();
        list.add("全部");
        list.add("本月");
        list.add("选择");
        // sdf gives a day string whose first eight characters are "yyyy-MM-"; sdf1 parses full
        // timestamps into the range bounds. Both use the default locale and lenient parsing.
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        chooseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        bill_detail_choose.setAdapter(chooseAdapter);
        // Index 0 puts the screen in "all" mode. The listener set below is also called for this
        // initial selection when the spinner is first laid out, and that call loads page 1.
        bill_detail_choose.setSelection(0);
        type = "all";
        if (bill_detail_choose.getSelectedItemPosition() == 1) {
            Date date = new Date();
            specifiedDay = sdf.format(date);
            try {
                startDate = sdf1.parse(specifiedDay.substring(0, 8) + "01 00:00:00").getTime();
                endDate = System.currentTimeMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            getData(startDate, endDate);
        }
        // Each spinner choice reloads recordBeanList from a different request: index 0 the paged
        // history, index 1 the current month, index 2 a month picked in a dialog.
        bill_detail_choose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                switch (position) {
                    case 0:
                        type = "all";
                        // Back to "all" starts again from page 1, as on opening.
                        page = 1;
                        refreshPage = 2;
                        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(ids_token)) {
                            // Asks for page 1 of the unfiltered history; this response is the one
                            // that sets totalPage and baseDate, which load-more and refresh depend
                            // on.
                            apiManager.getHistory2(access_token, new HistoryRequest2(ids_token, page)).enqueue(new Callback<HistoryResponse>() {
                                @Override
                                public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            if (response.body().isSuccess()) {
                                                // Cleared only on a successful body, so a failed
                                                // call keeps the rows already shown.
                                                recordBeanList.clear();
                                                totalPage = response.body().getData().getTotalPage();
                                                if (response.body().getData().getHistory() != null && response.body().getData().getHistory().size() > 0) {
                                                    // The first row's time becomes the refresh
                                                    // threshold; when the page is empty, baseDate keeps
                                                    // its previous value.
                                                    baseDate = response.body().getData().getHistory().get(0).getTradeDateTime();
                                                    recordBeanList.addAll(response.body().getData().getHistory());
                                                    // A new adapter on the same recordBeanList is set in
                                                    // both branches, so the list shows either the
                                                    // refilled rows or nothing.
                                                    billDetailAdapter = new BillDetailAdapter(R.layout.item_pay_code3, recordBeanList);
                                                    bill_detail_rl.setAdapter(billDetailAdapter);
                                                } else {
                                                    billDetailAdapter = new BillDetailAdapter(R.layout.item_pay_code3, recordBeanList);
                                                    bill_detail_rl.setAdapter(billDetailAdapter);
                                                }
                                            } else {
                                                ToastUtil.showShortToast(response.body().getMessage().toString());
                                            }
                                        }
                                    } else {
                                        // A non-200 status shows a generic error toast; a 200 with
                                        // a null body shows nothing.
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
                        break;
                    case 1:
                        // The current month runs from the first day of this month at 00:00:00
                        // until now. For example, a day formatted "yyyy-MM-17" is cut to
                        // "yyyy-MM-" and parsed as "yyyy-MM-01 00:00:00".
                        type = "cur";
                        Date date = new Date();
                        specifiedDay = sdf.format(date);
                        try {
                            startDate = sdf1.parse(specifiedDay.substring(0, 8) + "01 00:00:00").getTime();
                            endDate = System.currentTimeMillis();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        getData(startDate, endDate);
                        break;
                    case 2:
                        type = "choose";
                        final Calendar c = Calendar.getInstance();
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);
                        // The dialog is built with no date-set listener and in the Holo light
                        // dialog theme; the positive button gets its own click handler after
                        // show().
                        final DatePickerDialog dlg = new DatePickerDialog(new ContextThemeWrapper(BillDetailActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), null, mYear, mMonth, mDay) {
                            @Override
                            protected void onCreate(Bundle savedInstanceState) {
                                super.onCreate(savedInstanceState);
                                // Show only the year and month pickers, in that order
                                LinearLayout mSpinners = findViewById(getContext().getResources().getIdentifier("android:id/pickers", null, null));
                                // The platform view ids are looked up by name at run time and each
                                // one is null-checked, so where they are missing the dialog keeps
                                // its default pickers.
                                if (mSpinners != null) {
                                    NumberPicker mMonthSpinner = findViewById(getContext().getResources().getIdentifier("android:id/month", null, null));
                                    NumberPicker mYearSpinner = findViewById(getContext().getResources().getIdentifier("android:id/year", null, null));
                                    mSpinners.removeAllViews();
                                    if (mYearSpinner != null) {
                                        mSpinners.addView(mYearSpinner);
                                    }
                                    if (mMonthSpinner != null) {
                                        mSpinners.addView(mMonthSpinner);
                                    }
                                }
                                // Hidden separately, so the day column is gone even when the
                                // pickers container was not found.
                                View dayPickerView = findViewById(getContext().getResources().getIdentifier("android:id/day", null, null));
                                if (dayPickerView != null) {
                                    dayPickerView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                                // The super call may set the title from the selected date; setting
                                // it again afterwards keeps the fixed prompt.
                                super.onDateChanged(view, year, month, dayOfMonth);
                                setTitle("请选择月份");
                            }
                        };
                        dlg.setTitle("请选择月份");
                        dlg.show();
                        // getButton is called after show() because the dialog's buttons are
                        // created only then. Replacing the click listener also replaces the
                        // dialog's own handling of the press, so dismiss() is called by hand.
                        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int year = dlg.getDatePicker().getYear();
                                // getMonth is 0-based, so +1 gives the month used in the label and
                                // the start, and +2 gives the start of the next month.
                                int month = dlg.getDatePicker().getMonth();
                                dlg.dismiss();
                                // The labels are rebuilt with the picked month at position, which
                                // is 2 here, after the two fixed entries; with month index 4 that
                                // label is the year followed by "-5".
                                list.clear();
                                list.add("全部");
                                list.add("本月");
                                list.add(position, year + "-" + (month+1));
                                chooseAdapter.notifyDataSetChanged();
                                try {
                                    // With month index 4, the start is the 1st of month 5 at
                                    // 00:00:00 and the end is the 1st of month 6 minus 1000 ms,
                                    // the last second of month 5.
                                    startDate = sdf1.parse(year+"-"+(month+1)+"-01 00:00:00").getTime();
                                    // Last second of the chosen month (lenient parsing rolls month 13 into the next year)
                                    endDate = sdf1.parse(year+"-"+(month+2)+"-01 00:00:00").getTime() - 1000L;
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                getData(startDate, endDate);
                            }
                        });
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads every row between start and end in one getHistory request and replaces the list. There
     * is no paging here, so page, totalPage and baseDate are not touched.
     */
    public void getData(long start, long end) {
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(ids_token)) {
            apiManager.getHistory(access_token, new HistoryRequest(ids_token, start, end)).enqueue(new Callback<HistoryResponse>() {
                @Override
                public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                recordBeanList.clear();
                                if (response.body().getData().getHistory() != null) {
                                    recordBeanList.addAll(response.body().getData().getHistory());
                                    // As in the "all" branch, a fresh adapter on recordBeanList is
                                    // set whether or not rows came back.
                                    billDetailAdapter = new BillDetailAdapter(R.layout.item_pay_code3, recordBeanList);
                                    bill_detail_rl.setAdapter(billDetailAdapter);
                                } else {
                                    billDetailAdapter = new BillDetailAdapter(R.layout.item_pay_code3, recordBeanList);
                                    bill_detail_rl.setAdapter(billDetailAdapter);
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
        bill_detail_choose = findViewById(R.id.bill_detail_choose);
        bill_detail_rl = findViewById(R.id.bill_detail_rl);
        // The first adapter wraps the still-empty recordBeanList, so the list has an adapter
        // before any response arrives.
        bill_detail_rl.setLayoutManager(new LinearLayoutManager(this));
        billDetailAdapter = new BillDetailAdapter(R.layout.item_pay_code3, recordBeanList);
        bill_detail_rl.setAdapter(billDetailAdapter);
        bill_detail_back = findViewById(R.id.bill_detail_back);
        bill_detail_sr = findViewById(R.id.bill_detail_sr);
        bill_detail_pay = findViewById(R.id.bill_detail_pay);
        bill_detail_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BillDetailActivity.this, PayActivity.class));
            }
        });
        bill_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bill_detail_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh fetches only in "all" mode, and it turns load-more off while it
                // queues its request.
                if (type.equals("all")) {
                    bill_detail_sr.setEnableLoadmore(false);
                    // refreshPage walks back one page per refresh and, after reaching 1, restarts
                    // from page. After loading up to page 3, refreshPage is 3 and successive
                    // refreshes ask for pages 2, 1, 2, 1 and so on; while page is 1, every refresh
                    // asks for page 1.
                    if (refreshPage == 1) {
                        if (page == 1) {
                            refreshPage = 2;
                        } else {
                            refreshPage = page;
                        }
                    }
                    apiManager.getHistory2(access_token, new HistoryRequest2(ids_token, --refreshPage)).enqueue(new Callback<HistoryResponse>() {
                        @Override
                        public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                            // finishRefresh runs first in both callbacks, so the refresh header
                            // closes whatever the outcome.
                            bill_detail_sr.finishRefresh();
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    if (response.body().isSuccess()) {
                                        // Collects only the rows newer than baseDate; this local
                                        // list shadows the spinner-label field of the same name.
                                        // When history is null, the empty list is passed on, which
                                        // only redraws.
                                        List<HistoryResponse.DataBean.HistoryBean> list = new ArrayList<>();
                                        if (response.body().getData().getHistory() != null) {
                                            long shownDate = baseDate;
                                            for (int i = 0; i < response.body().getData().getHistory().size(); i++) {
                                                // A row is kept only if its time is later than the
                                                // newest time shown before this response, and the
                                                // newest kept time becomes the new threshold. Rows
                                                // already shown are skipped.
                                                if (response.body().getData().getHistory().get(i).getTradeDateTime() > shownDate) {
                                                    baseDate = Math.max(baseDate, response.body().getData().getHistory().get(i).getTradeDateTime());
                                                    list.add(response.body().getData().getHistory().get(i));
                                                }
                                            }
                                            // Kept rows are inserted at the top, in the order they
                                            // arrived. For example, with baseDate 100 and times
                                            // 120, 90 and 130, the rows at 120 and 130 are kept,
                                            // 90 is dropped, and baseDate ends at 130.
                                            billDetailAdapter.refreshNewData(list);
                                        } else {
                                            billDetailAdapter.refreshNewData(list);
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
                            bill_detail_sr.finishRefresh();
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                    // Load-more is turned back on as soon as the call is queued, not when the
                    // response arrives. Load-more does the same for refresh.
                    bill_detail_sr.setEnableLoadmore(true);
                } else {
                    // Date-range modes have no paging, so the pull just ends.
                    bill_detail_sr.finishRefresh();
                }
            }
        });
        bill_detail_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Load-more fetches only in "all" mode, and it turns refresh off while it queues
                // its request.
                if (type.equals("all")) {
                    bill_detail_sr.setEnableRefresh(false);
                    // No request is made once page is greater than totalPage; totalPage is 0 until
                    // the first "all" response, so load-more does nothing before that response.
                    if (page > totalPage) {
                        bill_detail_sr.finishLoadmore();
                    } else {
                        // The next page is asked for, so the first load-more asks for page 2.
                        // page advances only when the call succeeds.
                        apiManager.getHistory2(access_token, new HistoryRequest2(ids_token, page + 1)).enqueue(new Callback<HistoryResponse>() {
                            @Override
                            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                                bill_detail_sr.finishLoadmore();
                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        if (response.body().isSuccess()) {
                                            // refreshPage follows the new page, so the next
                                            // refresh starts walking back from it.
                                            refreshPage = ++page;
                                            if (response.body().getData().getHistory() != null) {
                                                // addData appends the new page after the rows
                                                // already shown.
                                                billDetailAdapter.addData(response.body().getData().getHistory());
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
                                bill_detail_sr.finishLoadmore();
                                ToastUtil.showShortToast("服务器连接失败");
                                t.printStackTrace();
                            }
                        });
                    }
                    bill_detail_sr.setEnableRefresh(true);
                } else {
                    // Outside "all" mode the load-more footer is closed at once.
                    bill_detail_sr.finishLoadmore();
                }
            }
        });
    }

    /**
     * Adapter over the history rows, one item_pay_code3 view each; historyBeanList is the list it
     * was built with, which in this activity is always recordBeanList.
     */
    class BillDetailAdapter extends BaseQuickAdapter<HistoryResponse.DataBean.HistoryBean, BaseViewHolder> {
        private List<HistoryResponse.DataBean.HistoryBean> historyBeanList;

        public BillDetailAdapter(int layoutResId, List<HistoryResponse.DataBean.HistoryBean> data) {
            super(layoutResId, data);
            this.historyBeanList = data;
        }

        /**
         * Prepends rows at index 0 of that shared list and redraws every item; refresh uses it for
         * rows newer than baseDate.
         */
        public void refreshNewData(List<HistoryResponse.DataBean.HistoryBean> list) {
            historyBeanList.addAll(0, list);
            notifyDataSetChanged();
        }

        @Override
        protected void convert(BaseViewHolder helper, HistoryResponse.DataBean.HistoryBean item) {
            if (item != null) {
                // tradeDateTime is multiplied by 1000, so it is read as seconds since the epoch
                // for display; baseDate is compared in the same seconds unit.
                long time = item.getTradeDateTime() * 1000L;
                String name = "";
                String operatorDesc;
                // A point of zero or more is labelled as a transfer and a negative one as a
                // payment, and a non-empty memo is added after a dash; point -20 with memo "a"
                // gives "付款-a".
                if (item.getPoint() >= 0) {
                    if (!TextUtils.isEmpty(item.getMemo())) {
                        operatorDesc = "转账-" + item.getMemo();
                    } else {
                        operatorDesc = "转账";
                    }
                    name = operatorDesc;
                } else {
                    if (!TextUtils.isEmpty(item.getMemo())) {
                        operatorDesc = "付款-" + item.getMemo();
                    } else {
                        operatorDesc = "付款";
                    }
                    name = operatorDesc;
                }
                helper.setText(R.id.item_pay_shop, name)
                        .setText(R.id.item_pay_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time)));
                TextView item_pay_money = helper.getView(R.id.item_pay_money);
                // The signed point value is shown unchanged, so negative amounts keep their minus
                // sign.
                item_pay_money.setText(item.getPoint() + "");
                TextPaint textPaint = item_pay_money.getPaint();
                // Fake bold is set on the view's own paint, so it makes the amount text bold.
                textPaint.setFakeBoldText(true);
            }
        }
    }
}
