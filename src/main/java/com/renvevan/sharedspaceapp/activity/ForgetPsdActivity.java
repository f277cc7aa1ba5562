/*
 * Sends a password-reset request for the entered email address and closes once the server answers.
 * initView fetches the API client before attaching the submit listener that uses it. The request
 * carries no token, only the trimmed email. Results come back asynchronously through a Retrofit
 * callback and are shown as toasts.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.ForgetPsdRequest;
import com.renvevan.sharedspaceapp.bean.ForgetPsdResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPsdActivity extends AutoLayoutActivity {
    private EditText forget_email;
    private ImageView forget_back;
    private Button forget_submit;
    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psd);
        initView();
    }

    private void initView() {
        apiManager = RetrofitClient.getInstance().getApiManager();
        forget_back = findViewById(R.id.forget_back);
        forget_email = findViewById(R.id.forget_email);
        forget_submit = findViewById(R.id.forget_submit);
        forget_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        forget_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailStr = forget_email.getText().toString().trim();
                // An empty or whitespace-only email sends nothing and shows no message.
                if(!TextUtils.isEmpty(emailStr)){
                    apiManager.forgetPsd(new ForgetPsdRequest(emailStr)).enqueue(new Callback<ForgetPsdResponse>() {
                        @Override
                        public void onResponse(Call<ForgetPsdResponse> call, Response<ForgetPsdResponse> response) {
                            // For every 200 reply with a body, the body's message is shown as-is
                            // and the screen closes. A 200 without a body does neither.
                            if(response.code() == 200){
                                if(response.body() != null){
                                    ToastUtil.showShortToast(response.body().getMessage());
                                    finish();
                                }
                            }else {
                                ToastUtil.showShortToast("未知错误");
                            }
                        }

                        @Override
                        public void onFailure(Call<ForgetPsdResponse> call, Throwable t) {
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                }
            }
        });
    }
}
