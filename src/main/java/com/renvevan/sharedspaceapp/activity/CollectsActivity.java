/*
 * Displays one collection entry passed in by CollectListActivity as a serializable "obj" extra,
 * showing its creator, date, title and content, with a back arrow that closes the screen.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.CollectionResponse;
import com.zhy.autolayout.AutoLayoutActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CollectsActivity extends AutoLayoutActivity {
    private TextView cols_name,cols_community,cols_date,cols_title,cols_content;
    private ImageView cols_back;
    private CollectionResponse.DataBean.ListBean listBean;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collects);
        type = getIntent().getIntExtra("type",0);
        // Null when the extra is missing; initView then leaves every text view with its layout
        // defaults.
        listBean = (CollectionResponse.DataBean.ListBean) getIntent().getSerializableExtra("obj");
        initView();
    }

    private void initView() {
        cols_name = findViewById(R.id.cols_name);
        cols_community = findViewById(R.id.cols_community);
        cols_date = findViewById(R.id.cols_date);
        cols_back = findViewById(R.id.cols_back);
        cols_title = findViewById(R.id.cols_title);
        cols_content = findViewById(R.id.cols_content);
        cols_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(listBean!=null){
            cols_name.setText(listBean.getCreator());
            // lastupdatetime is read as epoch milliseconds and shown as yyyy-MM-dd, the same
            // format the list row uses.
            cols_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(listBean.getLastupdatetime())));
            cols_title.setText("title:"+listBean.getTitle());
            cols_content.setText("content:"+listBean.getContent());
        }
    }
}
