/*
 * Lets the user set a new password by typing it twice, sending it with stored tokens to the
 * server, and on success showing a centred confirmation dialog. onCreate calls initVar before
 * initView because the click handlers read the tokens, intent extras, API client and screen size
 * that initVar fills. The "type" extra decides the flow: "login" continues to MainActivity after
 * success, "change" simply closes, and the back arrow only closes for "change". Results arrive
 * asynchronously through Retrofit callbacks and are reported with short toasts.
 */
package com.renvevan.sharedspaceapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.ChangePsdRequest;
import com.renvevan.sharedspaceapp.bean.ChangePsdResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePsdActivity extends AutoLayoutActivity {
    private ImageView change_psd_back;
    private EditText change_psd_new,change_psd_news;
    private Button change_psd_submit;
    /**
     * Tokens come from SpUtils with an empty-string default. community, ID and type come from the
     * launching intent and are forwarded or compared later, so type is read on every back or
     * finish tap.
     */
    private String access_token,ids_token,community,ID,type;
    private ApiManager apiManager;
    /**
     * Default display size in pixels, used only to size the success dialog.
     */
    private int screenWidth,screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psd);
        initVar();
        initView();

    }

    private void initVar() {
        access_token = SpUtils.getString(this,"access_token","");
        ids_token = SpUtils.getString(this,"ids_token","");
        community = getIntent().getStringExtra("communityName");
        ID = getIntent().getStringExtra("ID");
        type = getIntent().getStringExtra("type");
        apiManager = RetrofitClient.getInstance().getApiManager();

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);//获取系统服务
        Display d = w.getDefaultDisplay();//取得默认显示
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
    }

    private void initView() {
        change_psd_new = findViewById(R.id.change_psd_new);
        change_psd_news = findViewById(R.id.change_psd_news);
        change_psd_submit = findViewById(R.id.change_psd_submit);
        change_psd_back = findViewById(R.id.change_psd_back);
        change_psd_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the "change" flow can leave this way; in the "login" flow the back arrow
                // does nothing.
                if(type.equals("change")){
                    finish();
                }
            }
        });
        change_psd_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPsd = change_psd_new.getText().toString().trim();
                String newPsds = change_psd_news.getText().toString().trim();
                // The comparison is on trimmed text, so "abc " and "abc" count as equal, and the
                // trimmed value is what gets sent.
                if(!newPsd.equals(newPsds)){
                    ToastUtil.showShortToast("密码不一致，请重新输入");
                }else {
                    // The access token is the call's first argument and the body carries ids_token
                    // with the new password. enqueue runs the call off the main thread and
                    // delivers the result to these callbacks.
                    apiManager.changePsd(access_token, new ChangePsdRequest(ids_token,newPsds)).enqueue(new Callback<ChangePsdResponse>() {
                        @Override
                        public void onResponse(Call<ChangePsdResponse> call, Response<ChangePsdResponse> response) {
                            // A 200 whose body reports isSuccess() false shows the server's
                            // message. Any other HTTP code gets a generic toast.
                            if(response.code() == 200){
                                if(response.body() != null){
                                    if(response.body().isSuccess()){
                                        final Dialog dialog = new Dialog(ChangePsdActivity.this);
                                        View inflate = LayoutInflater.from(ChangePsdActivity.this).inflate(R.layout.dialog_change_success, null);
                                        dialog.setContentView(inflate);

                                        inflate.findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The locally saved "psd" value is emptied once the
                                                // change has succeeded, before either flow leaves
                                                // the screen.
                                                SpUtils.setString(ChangePsdActivity.this,"psd","");
                                                if(type.equals("login")){
                                                    // In the login flow the user is forwarded to
                                                    // MainActivity with the same communityName and ID
                                                    // extras this screen received. This screen is then
                                                    // finished so back does not return to it.
                                                    Intent intent = new Intent(ChangePsdActivity.this,MainActivity.class);
                                                    intent.putExtra("communityName",community);
                                                    intent.putExtra("ID",ID);
                                                    startActivity(intent);
                                                    finish();
                                                }else if (type.equals("change")){
                                                    finish();
                                                }
                                            }
                                        });
                                        dialog.show();
                                        dialog.setCanceledOnTouchOutside(false);//使dialog点击外边不消失
                                        Window dialogWindow = dialog.getWindow();
                                        dialogWindow.setGravity(Gravity.CENTER);
                                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                                        // Size is a fraction of the screen. On a 1080×1920 display
                                        // the dialog becomes 820 wide (1080×0.76 = 820.8,
                                        // truncated) and 576 tall (1920×0.3).
                                        lp.width=(int) (screenWidth*0.76);
                                        lp.height=(int) (screenHeight*0.3);
                                        dialogWindow.setAttributes(lp);
                                    }else {
                                        ToastUtil.showShortToast(response.body().getMessage());
                                    }
                                }
                            }else {
                                ToastUtil.showShortToast("未知错误");
                            }
                        }

                        @Override
                        public void onFailure(Call<ChangePsdResponse> call, Throwable t) {
                            // Called when no HTTP response was obtained, for example on a network
                            // error, so there is no code or body to inspect.
                            ToastUtil.showShortToast("服务器连接失败");
                            t.printStackTrace();
                        }
                    });
                }
            }
        });
    }
}
