/*
 * Form shown after a scan: the user enters a point count and a message of at most 30 characters,
 * and create sends both, together with the stored ids token and the scan result from the intent,
 * through newTrend. On success it shows the deducted points and finishes. initVar must run before
 * initView so the click handler has the token, scan result and apiManager.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.NewTrendRequest;
import com.renvevan.sharedspaceapp.bean.NewTrendResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanSuccessActivity extends AutoLayoutActivity {
    private ImageView scan_success_back;
    private EditText scan_success_point;
    private EditText scan_success_msg;
    private Button scan_success_create;
    private TextView scan_success_count;
    /**
     * Cursor positions and the latest text, shared between the text watcher's callbacks.
     */
    private int selectionStart;
    private int selectionEnd;
    private CharSequence wordNum;
    private String access_token;
    /**
     * Read from the "ids_token" preference and sent as the second argument of NewTrendRequest.
     */
    private String ids_tokn;
    /**
     * Comes from the "scanResult" intent extra and is null if the starter did not put it.
     */
    private String scanResult;
    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_success);
        initVar();
        initView();
    }

    private void initVar() {
        access_token = SpUtils.getString(this, "access_token", "");
        ids_tokn = SpUtils.getString(this, "ids_token", "");
        scanResult = getIntent().getStringExtra("scanResult");
        apiManager = RetrofitClient.getInstance().getApiManager();
    }

    private void initView() {
        scan_success_point = findViewById(R.id.scan_success_point);
        scan_success_msg = findViewById(R.id.scan_success_msg);
        scan_success_count = findViewById(R.id.scan_success_count);
        scan_success_create = findViewById(R.id.scan_success_create);
        scan_success_back = findViewById(R.id.scan_success_back);
        scan_success_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scan_success_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the current text so afterTextChanged can test its length.
                wordNum = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against the 30-character limit, e.g. "12/30".
                scan_success_count.setText(s.length() + "/30");
                selectionStart = scan_success_msg.getSelectionStart();
                selectionEnd = scan_success_msg.getSelectionEnd();
                // Past 30 characters, the character before the cursor is removed. setText then
                // runs this watcher again, and the now 30-character text fails this check, so the
                // recursion stops after one pass.
                if (wordNum.length() > 30) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    scan_success_msg.setText(s);
                    scan_success_msg.setSelection(tempSelection);
                }
            }
        });
        scan_success_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String point_num = scan_success_point.getText().toString().trim();
                String summary = scan_success_msg.getText().toString().trim();
                // Both fields must be non-empty after trimming, otherwise only a prompt toast is
                // shown.
                if (!TextUtils.isEmpty(point_num) && !TextUtils.isEmpty(summary)) {
                    int point;
                    try {
                        // Text such as "12a" or a value past the int range throws here, and the
                        // request is not sent.
                        point = Integer.parseInt(point_num);
                    } catch (NumberFormatException e) {
                        //点数超出 int 范围
                        ToastUtil.showShortToast("请输入正确的点数");
                        return;
                    }
                    apiManager.newTrend(access_token, new NewTrendRequest(point, ids_tokn, summary, scanResult)).enqueue(new Callback<NewTrendResponse>() {
                        @Override
                        public void onResponse(Call<NewTrendResponse> call, Response<NewTrendResponse> response) {
                            if (response.code() == 200) {
                                // A null body or a body without success shows nothing or the
                                // server message, and the screen stays open.
                                if (response.body() != null) {
                                    if (response.body().isSuccess()) {
                                        // The toast re-reads the field text rather than the parsed
                                        // int.
                                        ToastUtil.showShortToast("扣点"+scan_success_point.getText().toString().trim());
                                        finish();
                                    } else {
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
                } else {
                    ToastUtil.showShortToast("请输入信息");

                }

            }
        });
    }
}
