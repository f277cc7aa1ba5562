/*
 * Receives the WeChat Pay result that the WeChat SDK delivers to this activity, either at launch
 * or through a later intent, and passes it through handleIntent to onResp. A zero error code
 * triggers an asynchronous server check of the order identified by PayActivity.orderTime, and
 * every outcome is reported only as a toast.
 */
package com.renvevan.sharedspaceapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvevan.sharedspaceapp.activity.PayActivity;
import com.renvevan.sharedspaceapp.bean.AliCheckResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
    
    private IWXAPI api;
    private ApiManager apiManager;
    private String ids_token;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID"); 
        // handleIntent parses the SDK's extras and calls back into onReq or onResp on this
        // handler.
        api.handleIntent(getIntent(), this);
        
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the result being handled
		// now.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// finish only schedules closing, so the rest of this method and the queued request still
		// run.
		finish();
		apiManager = RetrofitClient.getInstance().getApiManager();
        ids_token= SpUtils.getString(this,"ids_token","");
		// Error codes other than 0, -1 and -2 fall through every branch and show nothing.
		if(resp.errCode==0){
			ToastUtil.showShortToast("支付成功");
			Call<AliCheckResponse> call = apiManager.checkAliOrder(RetrofitClient.HOST + "api/wxpay",PayActivity.orderTime+"");
			call.enqueue(new Callback<AliCheckResponse>() {
				@Override
				public void onResponse(Call<AliCheckResponse> call, Response<AliCheckResponse> response) {
					// A 200 response with a null body also shows no toast.
					if(response.code()==200){
						if(response.body()!=null){
						    if("SUCCESS".equals(response.body().getReturn_code()))
						    	ToastUtil.showShortToast("充值成功，稍后到账");
                              else ToastUtil.showShortToast("充值失败");
						    
						}
					}else ToastUtil.showShortToast("未知错误");
				}
				// Runs when the request fails to complete or its response cannot be converted.
				public void onFailure(Call<AliCheckResponse> call, Throwable t) {
					ToastUtil.showShortToast("服务器连接失败");
					t.printStackTrace();
				}
			});
		}else if(resp.errCode==-1)
			ToastUtil.showShortToast("支付错误");
		else if(resp.errCode==-2)
			ToastUtil.showShortToast("用户取消操作");
	}
	
}
