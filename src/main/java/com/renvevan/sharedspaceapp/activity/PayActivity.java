/*
 * Takes a top-up amount and a payment method, asks the server to create an order, and then hands
 * that order to the Alipay or WeChat SDK. onCreate prepares the WeChat API, a per-screen Alipay
 * order number and a one-entry method list. The pay button then validates the input and starts the
 * order request for the checked method. For Alipay, the order string runs through PayTask on a
 * worker thread. The result comes back through mHandler on the main thread, which then asks the
 * server to confirm the same order number.
 */
package com.renvevan.sharedspaceapp.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.AliCheckResponse;
import com.renvevan.sharedspaceapp.bean.AliOrderResponse;
import com.renvevan.sharedspaceapp.bean.PayResult;
import com.renvevan.sharedspaceapp.bean.PayWayBean;
import com.renvevan.sharedspaceapp.bean.WeixinOrderResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.LoggerUtil;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends AutoLayoutActivity {

    private ImageView pay_back;
    private EditText pay_edt;
    private RecyclerView pay_way_rl;
    private Button pay_next;
    private List<PayWayBean> payWayBeanList;
    private IWXAPI iwxapi;
    private ApiManager apiManager;
    /**
     * aliOrderNo is set once in onCreate and not changed afterwards, so the order-creation call
     * and the later confirmation call share one value for every Alipay attempt made from this
     * screen.
     */
    private String ids_token, aliOrderNo;
    /**
     * Stamped just before the WeChat order request and sent with it; being public static, it can
     * be read from outside this activity without a reference to it.
     */
    public static long orderTime;
    /**
     * Message code that links the pay thread's result message to the matching case in mHandler.
     */
    private static final int ALI_SDK_PAY_FLAG = 10;
    private PayWayAdapter payWayAdapter;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALI_SDK_PAY_FLAG: {
                    // msg.obj is the Map returned by payV2 in aliPay, wrapped here so the status,
                    // result and memo can be read by name.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    LoggerUtil.printGeneralLog(resultStatus + "-----" + resultInfo + "-----" + payResult.getMemo());
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showShortToast("支付成功");
                        // A client-side success is followed by a server confirmation for the same
                        // aliOrderNo. A SUCCESS return_code reports that the credit will arrive
                        // later, any other code reports failure, a non-200 status reports an
                        // unknown error, and a 200 with an empty body shows nothing.
                        apiManager.checkAliOrder(RetrofitClient.HOST + "nspay/api/alipay", aliOrderNo).enqueue(new retrofit2.Callback<AliCheckResponse>() {
                            @Override
                            public void onResponse(Call<AliCheckResponse> call, Response<AliCheckResponse> response) {

                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        if (response.body().getReturn_code().equals("SUCCESS")) {
                                            ToastUtil.showShortToast("充值成功，稍后到账");
                                        } else {
                                            ToastUtil.showShortToast("充值失败");
                                        }
                                    }
                                } else {
                                    ToastUtil.showShortToast("未知错误");
                                }

                            }

                            @Override
                            public void onFailure(Call<AliCheckResponse> call, Throwable t) {
                                ToastUtil.showShortToast("服务器连接失败");
                                t.printStackTrace();
                            }
                        });
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 判断resultStatus 为“8000”则代表支付结果确认中
                        ToastUtil.showShortToast("支付结果确认中");
                    } else {
                        ToastUtil.showShortToast("支付失败");
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // The WeChat API object is created and registered with the same app id here, before any
        // PayReq can be sent through it in the pay button handler.
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        iwxapi.registerApp("YOUR_WEIXIN_APP_ID");
        // Current milliseconds plus a fixed suffix, e.g. 1700000000000 becomes
        // "1700000000000shareAli"; unique per screen opening but not per payment.
        aliOrderNo = System.currentTimeMillis() + "shareAli";
        initData();
        initView();
    }

    private void initData() {
        apiManager = RetrofitClient.getInstance().getApiManager();
        ids_token = SpUtils.getString(this, "ids_token", "");
        payWayBeanList = new ArrayList<>();
        payWayBeanList.clear();
        // The only entry is Alipay (type 2) and it starts checked, so the selection check in the
        // pay button passes until the user unchecks it.
        payWayBeanList.add(new PayWayBean(2, "支付宝", true));
    }

    private void initView() {
        pay_edt = findViewById(R.id.pay_edt);
        pay_way_rl = findViewById(R.id.pay_way_rl);
        pay_way_rl.setLayoutManager(new LinearLayoutManager(this));
        pay_next = findViewById(R.id.pay_next);
        payWayAdapter = new PayWayAdapter(R.layout.item_pay_way, payWayBeanList);
        pay_way_rl.setAdapter(payWayAdapter);
        pay_back = findViewById(R.id.pay_back);
        pay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the check mark of a checked entry unchecks it. Tapping an unchecked entry checks
        // it and unchecks every other entry, so at most one method is ever checked. With the
        // single Alipay entry, taps just toggle it between checked and unchecked.
        pay_way_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                if (view.getId() == R.id.item_pay_choose) {
                    if (payWayBeanList.get(position).isChecked()) {
                        payWayBeanList.get(position).setChecked(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < payWayBeanList.size(); i++) {
                            if (i == position) {
                                payWayBeanList.get(i).setChecked(true);
                            } else {
                                payWayBeanList.get(i).setChecked(false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        });
        pay_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is parsed as an int. WeChat receives this value unchanged,
                // while the Alipay order receives it multiplied by 100, so an input of 12 is sent
                // as 1200.
                final String amount = pay_edt.getText().toString().trim();
                if (TextUtils.isEmpty(amount)) {
                    ToastUtil.showShortToast("请输入金额");
                    return;
                }
                if (Integer.parseInt(amount) == 0) {
                    ToastUtil.showShortToast("请输入正确的金额");
                    return;
                }
                // Only the first list entry is examined, which with the current list is the Alipay
                // entry; if it is unchecked, no request is made.
                if (!payWayBeanList.get(0).isChecked()) {
                    ToastUtil.showShortToast("请选择支付方式");
                    return;
                }
                // The branch is chosen by comparing the entry's display label with the literal
                // strings, not by its type number, so a label change would stop the request from
                // being sent.
                for (int i = 0; i < payWayBeanList.size(); i++) {
                    if (payWayBeanList.get(i).isChecked()) {
                        if (payWayBeanList.get(i).getWay().equals("微信")) {
                            //微信支付
                            ToastUtil.showShortToast("获取订单中...");
                            orderTime = System.currentTimeMillis();
                            apiManager.getWeixinOrder(RetrofitClient.HOST + "nspay/api/wxpay", Integer.parseInt(amount), orderTime).enqueue(new Callback<WeixinOrderResponse>() {
                                @Override
                                public void onResponse(Call<WeixinOrderResponse> call, Response<WeixinOrderResponse> response) {


                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            // The PayReq fields are copied from the server's order
                                            // response and sendReq hands them to the WeChat app. A
                                            // 200 response whose return_code is not SUCCESS shows
                                            // no message.
                                            if (response.body().getReturn_code().equals("SUCCESS")) {
                                                PayReq request = new PayReq();
                                                request.appId = response.body().getAppid();
                                                request.partnerId = response.body().getPartnerid();
                                                request.prepayId = response.body().getPrepayid();
                                                request.nonceStr = response.body().getNoncestr();
                                                request.timeStamp = response.body().getTimestamp();
                                                request.packageValue = response.body().getPackageX();
                                                request.sign = response.body().getSign();
                                                request.extData = "app data";
                                                iwxapi.sendReq(request);
                                            }

                                        } else {
                                            ToastUtil.showShortToast("未知错误");
                                        }
                                    } else {
                                        ToastUtil.showShortToast("未知错误");
                                    }

                                }

                                @Override
                                public void onFailure(Call<WeixinOrderResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });

                        } else if (payWayBeanList.get(i).getWay().equals("支付宝")) {
                            //支付宝支付
                            apiManager.getAliOrder(SpUtils.getString(PayActivity.this, "access_token", ""), RetrofitClient.HOST + "nspay/api/alipay", aliOrderNo, Integer.parseInt(amount) * 100, "50D92016", SpUtils.getString(PayActivity.this, "ids_token", "")).enqueue(new Callback<AliOrderResponse>() {
                                // The response body is read without a null check here. SUCCESS
                                // passes the data field, the signed order string, to aliPay; any
                                // other code shows the server's return_msg.
                                @Override
                                public void onResponse(Call<AliOrderResponse> call, Response<AliOrderResponse> response) {
                                    if (response.code() == 200) {
                                        if (response.body().getReturn_code().equals("SUCCESS")) {
                                            aliPay(response.body().getData());
                                        } else {
                                            ToastUtil.showShortToast(response.body().getReturn_msg());
                                        }

                                    } else {
                                        ToastUtil.showShortToast("未知错误");
                                    }
                                }

                                @Override
                                public void onFailure(Call<AliOrderResponse> call, Throwable t) {
                                    ToastUtil.showShortToast("服务器连接失败");
                                    t.printStackTrace();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the Alipay SDK on a new thread and reports back through mHandler with ALI_SDK_PAY_FLAG;
     * nothing is returned to the caller.
     */
    private void aliPay(final String data) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                // payV2 blocks until the payment flow ends, which is why it must not run on the
                // main thread; the second argument asks the SDK to show its loading indicator.
                Map<String, String> result = alipay.payV2(data, true);
                Message msg = new Message();
                msg.what = ALI_SDK_PAY_FLAG;
                msg.obj = result;
                // Toasts and the confirmation request in handleMessage therefore run on the
                // handler's thread, not on this worker.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Inner, non-static adapter that binds each PayWayBean to a row with an icon, a label and a
     * check image.
     */
    class PayWayAdapter extends BaseQuickAdapter<PayWayBean, BaseViewHolder> {

        public PayWayAdapter(int layoutResId, @Nullable List<PayWayBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, PayWayBean item) {
            if (item != null) {
                ImageView icon = helper.getView(R.id.item_pay_icon);
                // Type 1, 2 and 3 each get their own drawable; any other type leaves the icon view
                // as it was.
                if (item.getType() == 1) {
                    icon.setImageResource(R.drawable.weixin);
                } else if (item.getType() == 2) {
                    icon.setImageResource(R.drawable.zhifubao);
                } else if (item.getType() == 3) {
                    icon.setImageResource(R.drawable.yinlian);
                }
                helper.setText(R.id.item_pay_way, item.getWay());
                ImageView choose = helper.getView(R.id.item_pay_choose);
                if (item.isChecked()) {
                    choose.setImageResource(R.drawable.rechare_check);
                } else {
                    choose.setImageResource(R.drawable.recharge_uncheck);
                }
                // Registering the check image as a clickable child is what makes taps reach the
                // OnItemChildClickListener attached in initView.
                helper.addOnClickListener(R.id.item_pay_choose);
            }
        }
    }
}
