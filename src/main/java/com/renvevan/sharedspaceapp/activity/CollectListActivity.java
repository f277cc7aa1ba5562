/*
 * Shows the user's collections in a list filtered by one of three tabs, and opens a detail screen
 * for a tapped row. Each tab maps to a numeric type (t→3, a→1, b→2) held in the field type.
 * updateData fetches that type's list with the stored access token and refills the list when the
 * reply still matches the selected tab. Tapping a row's arrow passes that row's bean and the
 * current type to CollectsActivity. The list is shared between the fetch callback and the click
 * handler, so a tapped position refers to the most recently loaded data.
 */
package com.renvevan.sharedspaceapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.CollectionRequest;
import com.renvevan.sharedspaceapp.bean.CollectionResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectListActivity extends AutoLayoutActivity {
    private ImageView bill_detail_back;
    private RadioButton bill_detail_t,bill_detail_a,bill_detail_b;
    private RadioGroup bill_detail_rg;
    private RecyclerView bill_detail_rl;
    private String access_token;
    private ApiManager apiManager;
    /**
     * Backing list for the adapter. It is cleared and refilled in place on each successful load
     * and is never replaced.
     */
    private List<CollectionResponse.DataBean.ListBean> listBeanList;
    private ColListAdapter colListAdapter;
    /**
     * Request type of the selected tab. It is 0 until the first tab is checked, and 1, 2 or 3
     * after that.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        initVar();
        initView();
    }

    private void initVar() {
        access_token= SpUtils.getString(this,"access_token","");
        apiManager = RetrofitClient.getInstance().getApiManager();
        listBeanList = new ArrayList<>();
    }

    private void initView() {
        bill_detail_back = findViewById(R.id.bill_detail_back);
        bill_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bill_detail_rg = findViewById(R.id.bill_detail_rg);
        bill_detail_t = findViewById(R.id.bill_detail_t);
        bill_detail_a = findViewById(R.id.bill_detail_a);
        bill_detail_b = findViewById(R.id.bill_detail_b);
        bill_detail_rl = findViewById(R.id.bill_detail_rl);
        bill_detail_rl.setLayoutManager(new LinearLayoutManager(this));

        // setCompoundDrawables draws with the bounds given, and a drawable's bounds start empty,
        // so each tab icon needs setBounds to appear at a fixed 100×100 pixels.
        Drawable drawable1 = getResources().getDrawable(R.drawable.col_bg1);
        drawable1.setBounds(0, 0, 100, 100);
        bill_detail_t.setCompoundDrawables(null, drawable1, null, null);

        Drawable drawable2 = getResources().getDrawable(R.drawable.col_bg2);
        drawable2.setBounds(0, 0, 100, 100);
        bill_detail_a.setCompoundDrawables(null, drawable2, null, null);

        Drawable drawable3 = getResources().getDrawable(R.drawable.col_bg3);
        drawable3.setBounds(0, 0, 100, 100);
        bill_detail_b.setCompoundDrawables(null, drawable3, null, null);

        // The listener sits on the RecyclerView rather than the adapter, so it survives the
        // adapter being recreated on every load. It fires only for child views registered with
        // addOnClickListener in convert.
        bill_detail_rl.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()){
                    case R.id.item_col_arrow:
                        Intent intent = new Intent(CollectListActivity.this,CollectsActivity.class);
                        intent.putExtra("obj",listBeanList.get(position));
                        // type is added only once a tab has set it; CollectsActivity reads it with
                        // a default of 0.
                        if(type!=0){
                            intent.putExtra("type",type);
                        }
                        startActivity(intent);
                        break;
                }
            }
        });

        // The first tab is checked before the change listener is attached, so no callback fires
        // for it. The explicit check below loads type 3 for the initial view.
        bill_detail_t.setChecked(true);
        if(bill_detail_rg.getCheckedRadioButtonId() == R.id.bill_detail_t){
            type = 3;
            updateData(type);
        }
        bill_detail_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.bill_detail_t:
                        type = 3;
                        updateData(type);
                        break;
                    case R.id.bill_detail_a:
                        type = 1;
                        updateData(type);
                        break;
                    case R.id.bill_detail_b:
                        type = 2;
                        updateData(type);
                        break;
                }
            }
        });

    }

    /**
     * Does nothing when no access token is stored. The parameter shadows the field so the callback
     * can compare the type it asked for with the one selected now. If the user switches from a (1)
     * to b (2) before a's reply arrives, 1 != 2, that reply is dropped, and b's reply fills the
     * list.
     */
    private void updateData(int type) {
        if(!TextUtils.isEmpty(access_token)){
            apiManager.getCollectLists(access_token, new CollectionRequest(type,20,1)).enqueue(new Callback<CollectionResponse>() {
                @Override
                public void onResponse(Call<CollectionResponse> call, Response<CollectionResponse> response) {
                    if(type != CollectListActivity.this.type){
                        return;//another tab was chosen meanwhile
                    }
                    if(response.code() == 200){
                        if(response.body()!=null){
                            // The body carries its own code besides the HTTP status. Only code 200
                            // refreshes the list; otherwise the body's error message is shown. A
                            // 200 response with no body leaves the list as it was.
                            if(response.body().getCode() == 200){
                                listBeanList.clear();
                                listBeanList.addAll(response.body().getData().getList());
                                // A new adapter is built on the same list instance each time and
                                // set on the view, which redraws every row.
                                colListAdapter = new ColListAdapter(R.layout.item_collection,listBeanList);
                                bill_detail_rl.setAdapter(colListAdapter);
                            }else {
                                ToastUtil.showShortToast(response.body().getErrMsg());
                            }
                        }
                    }else {
                        ToastUtil.showShortToast("未知错误");
                    }
                }

                @Override
                public void onFailure(Call<CollectionResponse> call, Throwable t) {
                    ToastUtil.showShortToast("服务器连接失败");
                    t.printStackTrace();
                }
            });
        }
    }

    class ColListAdapter extends BaseQuickAdapter<CollectionResponse.DataBean.ListBean, BaseViewHolder> {

        public ColListAdapter(int layoutResId, List<CollectionResponse.DataBean.ListBean> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CollectionResponse.DataBean.ListBean item) {
            if(item!=null){
                helper
                        .setText(R.id.item_col_title,"title:"+item.getTitle())
                        .setText(R.id.item_col_content,"content:"+item.getContent())
                        .setText(R.id.item_col_date,new SimpleDateFormat("yyyy-MM-dd").format(new Date(item.getLastupdatetime())));
                helper.addOnClickListener(R.id.item_col_arrow);
            }
        }
    }
}
