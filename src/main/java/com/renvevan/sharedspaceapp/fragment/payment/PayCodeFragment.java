/*
 * Shows a scannable pay code above a paged list of point transactions, all in one RecyclerView.
 * The lazy base calls fetchData, which runs initData once per view. initData requests the pay code
 * with the two stored tokens and, only if that succeeds, builds the adapter with a code row and a
 * header row, then loads history page one through getRecord. Pull to refresh asks for a page at or
 * below the last loaded one and inserts only records newer than baseDate under the header, while
 * load more asks for the next page and appends it. The QR bitmap is drawn on a worker thread and
 * handed back through handler.
 */
package com.renvevan.sharedspaceapp.fragment.payment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.HistoryRequest1;
import com.renvevan.sharedspaceapp.bean.HistoryResponse;
import com.renvevan.sharedspaceapp.bean.PayCodeRequest;
import com.renvevan.sharedspaceapp.bean.PayCodeResponse;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zhy.autolayout.utils.AutoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayCodeFragment extends BaseLazyFragment {

    /**
     * Rows given to the adapter: position 0 is the pay code row, 1 the header row with the up
     * arrow, and history rows from 2 on.
     */
    private List<PayCodeMultipleItem> payCodeMultipleItemList;
    private PayCodeAdapter payCodeAdapter;
    private SmartRefreshLayout pay_code_sr;
    /**
     * Read once in initView; every request sends access_token as its own argument and ids_tokn
     * inside the request body.
     */
    private String access_token;
    private String ids_tokn;
    private ApiManager apiManager;
    private RecyclerView pay_code_rl;
    /**
     * Scratch list reused by each history response: cleared, filled with that response's records,
     * then wrapped into rows. It never holds the whole shown history.
     */
    private List<HistoryResponse.DataBean.HistoryBean> recordBeanList;
    /**
     * Highest history page asked for by load more. It starts at 1, goes up before each load-more
     * request and back down when that request fails.
     */
    private int page;
    /**
     * Page count from the first history response; load more stops once page exceeds it.
     */
    private int totalPage;
    /**
     * One more than the page the next refresh asks for, since refresh decrements it before
     * sending. A successful load more sets it to page.
     */
    private int refreshPage;
    /**
     * Trade time of the newest history row shown, taken from the first record of page one and
     * raised by refresh; 0 until set.
     */
    private long baseDate;
    private long firstStartDate;
    /**
     * QR ImageView of the code row, captured in convert so the handler has a view to put the
     * bitmap in.
     */
    private ImageView pay1_img;
    private long refreshStartDate;
    private long refreshEndDate;
    private long moreStartDate;
    private long moreEndDate;
    private long firstEndDate;
    /**
     * Overlay bar shown once the code row scrolls off and hidden again when the list is back at
     * the top.
     */
    private RelativeLayout pay_code_bar;
    private LinearLayoutManager linearLayoutManager;
    private ImageView pay_code_arrow_down;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paycode, null);
        initView(view);
        // A new view (the pager dropped the old one and kept this fragment) loads its lists again.
        isfirst = true;
        return view;
    }

    /**
     * Binds views and resets list state for a new view; it must run before onActivityCreated,
     * which registers listeners on these views.
     */
    private void initView(View view) {
        payCodeMultipleItemList = new ArrayList<>();
        recordBeanList = new ArrayList<>();
        apiManager = RetrofitClient.getInstance().getApiManager();

        pay_code_rl = view.findViewById(R.id.pay_code_rl);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        pay_code_rl.setLayoutManager(linearLayoutManager);
        pay_code_sr = ((SmartRefreshLayout) view.findViewById(R.id.pay_code_sr));
        pay_code_bar = view.findViewById(R.id.pay_code_bar);

        // Empty strings stand for missing tokens; initData checks for them and shows a toast
        // instead of sending a request.
        access_token = SpUtils.getString(getActivity(), "access_token", "");
        ids_tokn = SpUtils.getString(getActivity(), "ids_token", "");


        // getRecord loads page 1, and refreshPage 2 makes the first refresh decrement to page 1.
        page = 1;
        refreshPage = 2;

        pay_code_arrow_down = view.findViewById(R.id.pay_code_arrow_down);
    }

    private boolean isfirst = true;

    @Override
    public void fetchData() {
        // The lazy base may call fetchData more than once. The pay code and the first history page
        // load only once per view.
        if (isfirst) {
            initData();
            isfirst = false;
        }
    }

    /**
     * Requests the pay code first. The adapter and the history load exist only after that call
     * succeeds, which is why refresh checks for a null adapter.
     */
    private void initData() {
        // Clearing keeps a second run from stacking another code row and header row onto the list.
        payCodeMultipleItemList.clear();

        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(ids_tokn)) {
            Call<PayCodeResponse> payCodeResponseCall = apiManager.getPayCode(access_token, new PayCodeRequest(ids_tokn));
            payCodeResponseCall.enqueue(new Callback<PayCodeResponse>() {
                @Override
                public void onResponse(Call<PayCodeResponse> call, Response<PayCodeResponse> response) {
                    // Only HTTP 200 is read. A 200 with a null body shows nothing, and any other
                    // code shows a generic error toast.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {

                                //payCodeAdapter绑定头布
                                payCodeMultipleItemList.add(new PayCodeMultipleItem(PayCodeMultipleItem.FIRST_TYPE, response.body().getData()));
                                // The header row carries no data; its view only wires the up
                                // arrow.
                                payCodeMultipleItemList.add(new PayCodeMultipleItem(PayCodeMultipleItem.SECOND_TYPE, null));

                                // A new adapter is made on each successful load, so rows held by
                                // an older adapter are dropped.
                                payCodeAdapter = new PayCodeAdapter(payCodeMultipleItemList);
                                pay_code_rl.setAdapter(payCodeAdapter);
                                // History is requested only after the adapter exists, because its
                                // response inserts into payCodeAdapter.
                                getRecord();
                            } else {
                                ToastUtil.showShortToast(response.body().getMessage().toString());
                            }
                        }
                    } else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<PayCodeResponse> call, Throwable t) {
                    // On a network failure the adapter stays null and the list stays empty.
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        } else {
            ToastUtil.showShortToast("token错误");
        }
    }

    private List<PayCodeMultipleItem> thirdItemList;

    /**
     * Loads history page one (page is still 1 here) and inserts its rows under the two top rows.
     */
    private void getRecord() {
        firstEndDate = System.currentTimeMillis();
        // 172800000 ms is 48 hours (2 × 24 × 3600 × 1000), so this window spans the two days
        // before now.
        firstStartDate = System.currentTimeMillis() - 172800000L;
        Call<HistoryResponse> history1Call = apiManager.getHistory1(access_token, new HistoryRequest1(ids_tokn, page, "POINT_TRANSACTION"));
        history1Call.enqueue(new Callback<HistoryResponse>() {
            @Override
            public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            //                            刷新接口第一次发送的时候 记录开始时间和结束时间
                            refreshStartDate = firstEndDate;
                            //加载更多接口第一次发送的时候 记录开始时间和结束时间
                            moreEndDate = firstStartDate;
                            recordBeanList.clear();
                            thirdItemList = new ArrayList<>();
                            // totalPage is set only here, so later responses never move the point
                            // where load more stops.
                            totalPage = response.body().getData().getTotalPage();
                            if (response.body().getData().getHistory() != null) {
                                if (!response.body().getData().getHistory().isEmpty()) {
                                    // baseDate comes from the first record of page one, and
                                    // refresh later inserts only records with a larger trade time.
                                    // An empty page leaves it unchanged.
                                    baseDate = response.body().getData().getHistory().get(0).getTradeDateTime();
                                }
                                recordBeanList.addAll(response.body().getData().getHistory());
                                for (int i = 0; i < recordBeanList.size(); i++) {
                                    thirdItemList.add(new PayCodeMultipleItem(PayCodeMultipleItem.THIRD_TYPE, recordBeanList.get(i)));
                                }
                                // Position 2 is right below the code and header rows, and the rows
                                // keep the order the server sent.
                                payCodeAdapter.addData(2, thirdItemList);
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bar appears when the first visible position is 1 or more, that is once the code row
        // at 0 has left the screen, and hides when that row is back.
        pay_code_rl.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager.findFirstVisibleItemPosition() >= 1) {
                    pay_code_bar.setVisibility(View.VISIBLE);
                } else {
                    pay_code_bar.setVisibility(View.GONE);
                }
            }
        });
        // Catches clicks on child views that convert registered with addOnClickListener; only the
        // header row's up arrow is registered.
        pay_code_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.pay_code_arrow_up) {
                    // Five rows or fewer (code, header and at most three records) are too few to
                    // pin the header, so nothing happens. With six or more, the header at position
                    // 1 is put at the top and the bar shown.
                    if (payCodeAdapter.getData().size() > 5) {
                        linearLayoutManager.scrollToPositionWithOffset(1, 0);
                        pay_code_bar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // The bar's down arrow hides the bar and scrolls back to the code row; the scroll listener
        // then keeps the bar hidden at the top.
        pay_code_arrow_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay_code_bar.setVisibility(View.GONE);
                pay_code_rl.smoothScrollToPosition(0);
            }
        });

        pay_code_sr.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

                // Without a first load (the pay code failed or the tokens are missing) there is no
                // list to add to.
                if (payCodeAdapter == null) {
                    pay_code_sr.finishRefresh();
                    return;
                }

                pay_code_sr.setEnableLoadmore(false);


                refreshEndDate = refreshStartDate + 172800000L;

                // Trace: while page is 1, refreshPage goes from 1 back to 2 and is decremented to
                // 1, so every refresh asks for page 1. After load more reaches page 3, refreshPage
                // is 3, so refreshes ask for page 2, then 1, then, reset to 3, page 2 again, and
                // so on.
                if (refreshPage == 1) {
                    //说明刷新请求是从第一页发起的
                    if (page == 1) {
                        refreshPage = 2;
                    } else {
                        refreshPage = page;
                    }
                }
                // The decrement happens while the request is built, before any response arrives,
                // so the page sent is the value after decrementing.
                apiManager.getHistory1(access_token, new HistoryRequest1(ids_tokn, --refreshPage, "POINT_TRANSACTION")).enqueue(new Callback<HistoryResponse>() {
                    @Override
                    public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                if (response.body().isSuccess()) {
                                    refreshStartDate = refreshEndDate;
                                    recordBeanList.clear();

                                    List<PayCodeMultipleItem> itemList = new ArrayList<>();
                                    if (response.body().getData().getHistory() != null) {
                                        recordBeanList.addAll(response.body().getData().getHistory());
                                        long shownDate = baseDate;
                                        for (int i = 0; i < recordBeanList.size(); i++) {
                                            // Only records newer than the newest row shown before
                                            // this response are inserted, so a row already shown is
                                            // skipped; baseDate then rises to the newest record
                                            // kept. If the first load was empty, baseDate is still
                                            // 0, so any record with a positive time passes.
                                            if (recordBeanList.get(i).getTradeDateTime() > shownDate) {
                                                baseDate = Math.max(baseDate, recordBeanList.get(i).getTradeDateTime());
                                                itemList.add(new PayCodeMultipleItem(PayCodeMultipleItem.THIRD_TYPE, recordBeanList.get(i)));
                                            }
                                        }

                                        pay_code_sr.finishRefresh();
                                        // Inserting at 2 puts the new records above the older
                                        // history; an empty itemList adds nothing but still ends
                                        // the refresh.
                                        payCodeAdapter.addData(2, itemList);
                                    } else {
                                        pay_code_sr.finishRefresh();
                                        // A null history still ends the refresh, with nothing
                                        // inserted.
                                        payCodeAdapter.addData(2, itemList);
                                    }

                                } else {
                                    ToastUtil.showShortToast(response.body().getMessage().toString());
                                    pay_code_sr.finishRefresh();
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                            pay_code_sr.finishRefresh();
                        }
                    }

                    @Override
                    public void onFailure(Call<HistoryResponse> call, Throwable t) {
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                        pay_code_sr.finishRefresh();
                    }
                });


                pay_code_sr.setEnableLoadmore(true);


            }
        });

        pay_code_sr.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {

                pay_code_sr.setEnableRefresh(false);

                moreStartDate = moreEndDate - 172800000L;


                // page is compared before it is incremented. A request is sent whenever page is at
                // most totalPage, and by then page already holds the requested page number; a failed
                // request steps it back, so the same page is asked for again.
                if (page > totalPage) {

                    pay_code_sr.finishLoadmore();
                } else {
                    // ++page updates the field before the request is built, so while the call is
                    // in flight page names the page being loaded.
                    apiManager.getHistory1(access_token, new HistoryRequest1(ids_tokn, (++page), "POINT_TRANSACTION")).enqueue(new Callback<HistoryResponse>() {
                        @Override
                        public void onResponse(Call<HistoryResponse> call, Response<HistoryResponse> response) {
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    if (response.body().isSuccess()) {
                                        moreEndDate = moreStartDate;
                                        recordBeanList.clear();
                                        // After a successful page, the next refresh counts down
                                        // from this page.
                                        refreshPage = page;
                                        List<PayCodeMultipleItem> itemList = new ArrayList<>();
                                        if (response.body().getData().getHistory() != null) {
                                            recordBeanList.addAll(response.body().getData().getHistory());
                                            for (int i = 0; i < recordBeanList.size(); i++) {
                                                itemList.add(new PayCodeMultipleItem(PayCodeMultipleItem.THIRD_TYPE, recordBeanList.get(i)));
                                            }

                                            pay_code_sr.finishLoadmore();
                                            // addData without a position appends, so each later
                                            // page goes to the end of the list.
                                            payCodeAdapter.addData(itemList);
                                        } else {
                                            pay_code_sr.finishLoadmore();
                                            payCodeAdapter.addData(itemList);
                                        }

                                    } else {
                                        ToastUtil.showShortToast(response.body().getMessage().toString());
                                        // A response that is not a success steps page back the
                                        // same way an HTTP or network failure does.
                                        page--;
                                        pay_code_sr.finishLoadmore();
                                    }
                                }
                            } else {
                                ToastUtil.showShortToast("未知错误");
                                page--;
                                pay_code_sr.finishLoadmore();
                            }
                        }

                        @Override
                        public void onFailure(Call<HistoryResponse> call, Throwable t) {
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                            page--;
                            pay_code_sr.finishLoadmore();
                        }
                    });
                }

                pay_code_sr.setEnableRefresh(true);

            }
        });
    }

    /**
     * Row for the multi-type adapter. itemType picks the layout and tells convert what to cast
     * recordBean to: pay code data for type 1, nothing for type 2, one history record for type 3.
     */
    class PayCodeMultipleItem implements MultiItemEntity {
        private Object recordBean;

        public Object getRecordBean() {
            return recordBean;
        }

        public PayCodeMultipleItem(int itemType, Object recordBean) {
            this.itemType = itemType;
            this.recordBean = recordBean;
        }

        private int itemType;
        public static final int FIRST_TYPE = 1;
        public static final int SECOND_TYPE = 2;
        public static final int THIRD_TYPE = 3;


        @Override
        public int getItemType() {
            return itemType;
        }
    }

    /**
     * Receives the QR bitmap from the encoder thread. A Handler built with no looper uses the
     * looper of the thread that creates it, so handleMessage runs on the thread that created this
     * fragment and can set pay1_img there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 marks a QR result, and other messages are ignored. A null bitmap means
            // encoding failed and shows a toast instead.
            if (msg.what == 1) {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    pay1_img.setImageBitmap(bitmap);
                } else {
                    ToastUtil.showShortToast("生成二维码失败");
                }
            }
        }
    };

    /**
     * Maps the three row types to their layouts and fills each row in convert according to its
     * type.
     */
    class PayCodeAdapter extends BaseMultiItemQuickAdapter<PayCodeMultipleItem, BaseViewHolder> {

        public PayCodeAdapter(List<PayCodeMultipleItem> data) {
            super(data);
            addItemType(PayCodeMultipleItem.FIRST_TYPE, R.layout.item_pay_code1);
            addItemType(PayCodeMultipleItem.SECOND_TYPE, R.layout.item_pay_code2);
            addItemType(PayCodeMultipleItem.THIRD_TYPE, R.layout.item_pay_code3);
        }

        @Override
        protected BaseViewHolder createBaseViewHolder(View view) {
            // Each inflated row is scaled by AutoUtils before the holder wraps it, so all three
            // layouts get the same screen scaling.
            AutoUtils.autoSize(view);
            return super.createBaseViewHolder(view);
        }

        @Override
        protected void convert(BaseViewHolder holder, PayCodeMultipleItem payCodeMultipleItem) {
            switch (payCodeMultipleItem.getItemType()) {
                case PayCodeMultipleItem.FIRST_TYPE:
                    PayCodeResponse.DataBean dataBean = (PayCodeResponse.DataBean) payCodeMultipleItem.getRecordBean();
                    // pay1_img is reassigned each time the code row binds, so the handler writes
                    // into the most recently bound code view.
                    pay1_img = holder.getView(R.id.pay1_img);
                    if (dataBean != null && !TextUtils.isEmpty(dataBean.getToken())) {
                        // Encoding runs off the UI thread, and the bitmap goes back through
                        // handler because views may only be changed on the UI thread.
                        new Thread() {
                            @Override
                            public void run() {
                                // The QR encodes the token string at a size of 200 dp converted to
                                // pixels. A missing token skips encoding and leaves the image as
                                // the layout set it.
                                Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(dataBean.getToken(), BGAQRCodeUtil.dp2px(getContext(), 200));
                                Message message = Message.obtain();
                                message.what = 1;
                                message.obj = bitmap;
                                handler.sendMessage(message);
                            }
                        }.start();
                    }

                    break;
                case PayCodeMultipleItem.SECOND_TYPE:
                    holder.addOnClickListener(R.id.pay_code_arrow_up);
                    break;
                case PayCodeMultipleItem.THIRD_TYPE:
                    HistoryResponse.DataBean.HistoryBean recordBean = (HistoryResponse.DataBean.HistoryBean) payCodeMultipleItem.getRecordBean();
                    if (recordBean != null) {
                        //将时间戳与具体日期相互转
                        long tradeDateTime = recordBean.getTradeDateTime() * 1000L;


                        // A point value of 0 or more is labelled 转账 and a negative one 付款, with
                        // "-" and the memo appended when a memo exists. For example point 50 with
                        // no memo gives 转账, and point -20 with memo X gives 付款-X.
                        holder
                                .setText(R.id.item_pay_shop, recordBean.getPoint() >= 0 ? !TextUtils.isEmpty(recordBean.getMemo()) ? "转账-" + recordBean.getMemo() : "转账" : (!TextUtils.isEmpty(recordBean.getMemo()) ? "付款-" + recordBean.getMemo() : "付款"))
                                .setText(R.id.item_pay_time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(tradeDateTime)));
                        // The amount shows the raw point value, sign included, drawn in fake bold.
                        TextView item_pay_money = holder.getView(R.id.item_pay_money);
                        item_pay_money.setText(recordBean.getPoint() + "");
                        item_pay_money.getPaint().setFakeBoldText(true);
                    }
                    break;
            }

        }
    }

}
