/*
 * Shows the search layout and closes the screen when the cancel text is tapped.
 */
package com.renvevan.sharedspaceapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvevan.sharedspaceapp.R;

public class SearchActivity extends AppCompatActivity {
    private EditText search_edit;
    private TextView search_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The search field is looked up here, but no listener is attached to it.
        search_edit = findViewById(R.id.search_edit);
        search_cancel = findViewById(R.id.search_cancel);
        search_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
