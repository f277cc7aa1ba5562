/*
 * Shows service-agreement sections read from the bundled legal.json. onCreate posts message 10 to
 * the handler, which starts one background thread running initLegalData. That thread parses the
 * JSON array into LegalBean objects, then posts 8 on success or 9 on failure. On 8, the handler
 * inflates one item per bean, with the header as the title and the body rendered from HTML. These
 * three message codes are the only link between the worker thread and the UI.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.LegalBean;
import com.renvevan.sharedspaceapp.utils.GetJsonDataUtil;
import com.renvevan.sharedspaceapp.utils.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class AgreenmentActivity extends AppCompatActivity {

    private LinearLayout ll_agreen = null;
    private ImageView add_group_back = null;
    private final String fileName = "legal.json";
    private ArrayList<LegalBean> legalBeanArrayList = null;
    /**
     * Set once on the first message 10, so a repeated 10 never starts a second parse.
     */
    private Thread thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreenment);
        ll_agreen = findViewById(R.id.ll_agreen);
        add_group_back = findViewById(R.id.add_group_back);
        add_group_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreenmentActivity.this.finish();
            }
        });
        mHandler.sendEmptyMessage(10);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * messages from the worker are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                if (thread == null) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            initLegalData();
                        }
                    });
                    thread.start();
                }
            } else if (msg.what == 9) {
                ToastUtil.showShortToast("获取数据失败，请稍后重试");
            } else if (msg.what == 8) {
                // The worker fills legalBeanArrayList before it posts 8, so the list is already
                // set when this branch runs.
                if (legalBeanArrayList.size() > 0) {
                    ll_agreen.removeAllViews();
                    for (int i = 0; i < legalBeanArrayList.size(); i++) {
                        LegalBean bean = legalBeanArrayList.get(i);
                        // Inflated without a parent, then added to the container one item at a
                        // time in file order.
                        View view = LayoutInflater.from(AgreenmentActivity.this).inflate(R.layout.item_agreenment, null);
                        TextView law_title = view.findViewById(R.id.law_title);
                        law_title.setText(bean.getHeader());
                        TextView law_content = view.findViewById(R.id.law_content);
                        // Sets the line height to 1.2 times the font's normal spacing, with no
                        // extra fixed spacing.
                        law_content.setLineSpacing(0.0f, 1.2f);
                        law_content.setText(Html.fromHtml(bean.getBody()));
                        ll_agreen.addView(view);
                    }
                }
            }
        }
    };

    //读取服务协议规则
    private void initLegalData() {
        GetJsonDataUtil getJsonDataUtil = new GetJsonDataUtil();
        String legalData = getJsonDataUtil.getJson(this, fileName);
        // A fresh list is created on each call, so the clear that follows removes nothing.
        legalBeanArrayList = new ArrayList<>();
        legalBeanArrayList.clear();
        try {
            JSONArray legalArray = new JSONArray(legalData);
            Gson gson = new Gson();
            for (int i = 0; i < legalArray.length(); i++) {
                // Each element is turned back into text and mapped by Gson. A non-object element
                // makes optJSONObject return null, and the exception that follows is caught below.
                LegalBean legalBean = gson.fromJson(legalArray.optJSONObject(i).toString(), LegalBean.class);
                legalBeanArrayList.add(legalBean);
            }
            mHandler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure, including text that is not a JSON array, ends in message 9 and
            // its "failed, retry later" toast.
            mHandler.sendEmptyMessage(9);
        }
    }
}
