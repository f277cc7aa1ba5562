// Stand-in for AutoLayout's AutoLayoutActivity: only the AppCompatActivity base the app's activities
// extend. Layouts are not rewritten; rows are scaled by utils.AutoUtils where the app asks for it.
package com.zhy.autolayout;

import androidx.appcompat.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
