/*
 * Shows a static about screen whose back icon closes the activity with a sliding exit. onCreate
 * must inflate the layout before looking up the icon, because the lookup reads from that layout.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renvevan.sharedspaceapp.R;
import com.zhy.autolayout.AutoLayoutActivity;

public class AboutActivity extends AutoLayoutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        about_back = findViewById(R.id.about_back);
        about_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
                // Runs right after finish so that this closing transition replaces the default
                // animation.
                AboutActivity.this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });
    }

    private ImageView about_back;
}
