/*
 * Shows a login form and skips straight to MainActivity when a stored access token already exists.
 * Otherwise onCreate builds the toolbar, the navigation drawer and the input fields, fills the
 * fields from saved preferences, and starts a layout listener that measures and stores the
 * keyboard height. The login button trims the input and calls newLogin. A good response saves the
 * tokens and the account name, then sends two requests at once. The community-list request opens
 * MainActivity for one community chosen by a fixed name, and the user-info request saves profile
 * fields to preferences.
 */
package com.renvevan.sharedspaceapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.renvevan.sharedspaceapp.AppApplication;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.bean.CommnityListResponse;
import com.renvevan.sharedspaceapp.bean.CommunityListRequest;
import com.renvevan.sharedspaceapp.bean.LoginRequest;
import com.renvevan.sharedspaceapp.bean.NewLoginResponse;
import com.renvevan.sharedspaceapp.bean.UserRequest;
import com.renvevan.sharedspaceapp.bean.UserResponse;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.LoggerUtil;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.DialogUtil;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides the login form, the activity listens for drawer item clicks. State passes to later
 * screens through SpUtils keys such as "access_token", "account" and "keyboardHeight", and through
 * the two static heights.
 */
public class Login2Activity extends AutoLayoutActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private NavigationView navigationView;
    private Button login_btn;
    private TextView login_forget;
    private EditText edit_account;
    private EditText edit_password;

    /**
     * Set in initView before the login button gets its listener, so login() always finds it
     * non-null.
     */
    private ApiManager apiManager;
    /**
     * Read from the default display in initView and not used again in this class.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Filled with the fetched community list; it is cleared before each refill, so a second
     * successful login does not add duplicate entries.
     */
    private List<CommnityListResponse.DataBean.ListBean> listBeanList = new ArrayList<>();

    /**
     * Static so other classes can read these pixel sizes without holding this activity. They stay
     * 0 until initView or the layout listener writes them.
     */
    public static int statusBarHeight;
    public static int actionBarHeight;


    /**
     * requestWindowFeature must run before setContentView, so the window flags come first. The
     * token check also comes before the layout, so a logged-in user never sees the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The empty default makes a missing key act like "no token", so the form is shown.
        String accessToken = SpUtils.getString(this, "access_token", "");
        if (!TextUtils.isEmpty(accessToken)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here keeps initView and the keyboard listener from running on an activity
            // that is already finishing.
            return;
        }

        setContentView(R.layout.activity_login2);
        initView();

        getKeyBoardHeight();
    }


    /**
     * The listener runs on every layout pass of the content view and is never removed. It
     * therefore updates the stored keyboard height whenever the keyboard opens while this activity
     * lives.
     */
    private void getKeyBoardHeight() {
        final Context context = getApplicationContext();
        View myLayout = getWindow().getDecorView().findViewById(android.R.id.content);
        myLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                View rootview = myLayout.getRootView();
                // The root view height minus the visible frame height is the space covered by a
                // keyboard or insets. For example, a root of 1920 with a visible frame from 0 to
                // 1100 gives 820.
                int heightDiff = rootview.getHeight() - (r.bottom - r.top);
                // The 100-pixel threshold treats only larger gaps as a keyboard. With the 820
                // example, statusBarHeight is reset here and the reflection below writes it again.
                if (heightDiff > 100) {
                    statusBarHeight = 0;
                }
                // Reads the system status bar dimension through reflection on an internal resource
                // class. Any failure, such as a missing class or field, is caught and only
                // printed, so statusBarHeight keeps its current value.
                try {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    int stringID = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
                    statusBarHeight = context.getResources().getDimensionPixelSize(stringID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (heightDiff > 100) {
                    // Only keyboard-sized gaps are saved, so the last real keyboard height remains
                    // stored after the keyboard closes.
                    SpUtils.setInt(Login2Activity.this, "keyboardHeight", heightDiff);
                }
            }
        });
    }

    /**
     * Sets up the views, the heights and the listeners, and fills the fields from preferences. The
     * app-wide login flag is read for the title before it is cleared further down.
     */
    private void initView() {
        toolbar = findViewById(R.id.login_toolbar);
        if (AppApplication.getsInstance().isLogin()) {
            toolbar.setTitle("Hello Ostar会员");
        } else {
            toolbar.setTitle("Welcome!!");
        }
        setSupportActionBar(toolbar);

        // Same reflection lookup as in the layout listener, run once at startup; the result is
        // logged.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            int stringID = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(stringID);
            LoggerUtil.printGeneralLog("statusBarHeight" + statusBarHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme has no actionBarSize, and actionBarHeight
        // then keeps its old value. When it resolves, a value of 56dp at density 3.0 becomes 168
        // px.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }


        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon. syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView = findViewById(R.id.login2_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        login_btn = findViewById(R.id.login_btn);
        login_forget = findViewById(R.id.login_forget);

        edit_account = findViewById(R.id.edit_account);
        edit_password = findViewById(R.id.edit_password);

        // The password field is filled only when an account was saved. A successful login stores
        // "psd" as an empty string, so the field comes back blank afterwards.
        String account = SpUtils.getString(this, "account", "");
        String psd = SpUtils.getString(this, "psd", "");
        if (!TextUtils.isEmpty(account)) {
            edit_account.setText(account);
            edit_password.setText(psd);
        }

        apiManager = RetrofitClient.getInstance().getApiManager();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // The flag is cleared every time the form is built. This happens after the toolbar title
        // was chosen from it, so the title shows the state before the reset.
        AppApplication.getsInstance().setLogin(false);

        // The dialog appears whenever "isUserAdmit" is false or absent; this class never writes
        // that key.
        boolean isAdmit = SpUtils.getBoolean(this, "isUserAdmit", false);
        if (!isAdmit) {
            showUserAdmitDialog();
        }

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line breaks are removed and the ends trimmed, so " user\n" becomes "user". Both
                // fields must be non-empty after this before a request is sent.
                String account = edit_account.getText().toString().replaceAll("\n", "").replaceAll("\r", "").trim();
                String psd = edit_password.getText().toString().replaceAll("\n", "").replaceAll("\r", "").trim();
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(psd)) {
                    login(account, psd);
                } else {
                    ToastUtil.showShortToast("用户名或密码不能为空");
                }
            }
        });


        login_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login2Activity.this, ForgetPsdActivity.class));
            }
        });
    }

    private void showUserAdmitDialog() {
        DialogUtil.getSingleton().getUserAdmitDialog(this);
    }


    /**
     * Runs three asynchronous calls in turn. newLogin must succeed first, and its token is then
     * passed to the community-list call and the user-info call. All callbacks run on the main
     * thread through Retrofit's enqueue, so they may touch views and start activities.
     */
    private void login(String userName, String userPassword) {
        apiManager.newLogin(new LoginRequest(userName, userPassword))
                .enqueue(new Callback<NewLoginResponse>() {
                    @Override
                    public void onResponse(Call<NewLoginResponse> call, Response<NewLoginResponse> response) {
                        // Two checks must both pass: the HTTP status and the body's own code field
                        // must each be 200.
                        if (response.code() == 200) {
                            // A 200 response with a null body, or with a missing or empty
                            // management token, ends the flow with no toast and leaves the form as
                            // it is.
                            if (response.body() != null) {
                                if (response.body().getCode() == 200) {
                                    if (response.body().getData().getManageApiToken() != null && !TextUtils.isEmpty(response.body().getData().getManageApiToken().getToken())) {
                                        // This stored token is what onCreate checks on the next
                                        // launch to skip this screen.
                                        SpUtils.setString(Login2Activity.this, "access_token", response.body().getData().getManageApiToken().getToken());
                                        SpUtils.setString(Login2Activity.this, "refresh_token", response.body().getData().getManageApiToken().getRefreshtoken());
                                        //登录成功后，保存账号信息（密码不存）
                                        SpUtils.setString(Login2Activity.this, "account", userName);
                                        SpUtils.setString(Login2Activity.this, "psd", "");

                                        // The ID-system tokens are optional and are stored only
                                        // when the response includes them.
                                        if (response.body().getData().getIDSystemToken() != null) {
                                            SpUtils.setString(Login2Activity.this, "ids_token", response.body().getData().getIDSystemToken().getAccess_token());
                                            SpUtils.setString(Login2Activity.this, "ids_refresh_token", response.body().getData().getIDSystemToken().getRefresh_token());
                                        }

                                        // The community and user-info requests start together with
                                        // the new token, and their callbacks run independently.
                                        // MainActivity may therefore start before the user profile
                                        // is saved.
                                        apiManager.getCommunityList(response.body().getData().getManageApiToken().getToken(), new CommunityListRequest("1", "10", "zh_CN")).enqueue(new Callback<CommnityListResponse>() {
                                            @Override
                                            public void onResponse(Call<CommnityListResponse> call, Response<CommnityListResponse> response) {
                                                if (response.code() == 200) {
                                                    if (response.body() != null) {
                                                        if (response.body().getCode() != 200) {
                                                            ToastUtil.showShortToast(response.body().getErrMsg());
                                                        } else {
                                                            // An empty list leads to no navigation and no
                                                            // message.
                                                            if (response.body().getData().getList().size() > 0) {
                                                                listBeanList.clear();
                                                                listBeanList.addAll(response.body().getData().getList());
                                                                // Scans for one fixed community name. A match starts
                                                                // MainActivity with that entry's name and id as
                                                                // extras and finishes this activity. The loop keeps
                                                                // going after a match, so each entry with that name
                                                                // starts its own MainActivity. For a list of [A,
                                                                // match, B], MainActivity starts once with the
                                                                // match's id. With no match, the user stays on the
                                                                // login screen with no message.
                                                                for (int i = 0; i < listBeanList.size(); i++) {
                                                                    if (listBeanList.get(i).getName().equals("海南新天地")) {
                                                                        String communityName = listBeanList.get(i).getName();
                                                                        String communityId = listBeanList.get(i).getId();
                                                                        Intent intent = new Intent(Login2Activity.this, MainActivity.class);
                                                                        intent.putExtra("communityName", communityName);
                                                                        intent.putExtra("ID", communityId);
                                                                        startActivity(intent);
                                                                        finish();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    ToastUtil.showShortToast("未知错误");
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<CommnityListResponse> call, Throwable t) {
                                                ToastUtil.showShortToast("服务器连接失败");
                                                t.printStackTrace();
                                            }
                                        });

                                        // Writes "userId", "username" and "userAvatar" only when
                                        // the body code is 200 and the data is present. Because
                                        // this callback can run after finish(), the writes may
                                        // happen while the activity is already closing.
                                        apiManager.getUserInfo(response.body().getData().getManageApiToken().getToken(), new UserRequest()).enqueue(new Callback<UserResponse>() {
                                            @Override
                                            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                                                if (response.code() == 200) {
                                                    if (response.body() != null) {
                                                        if (response.body().getCode() != 200) {
                                                            ToastUtil.showShortToast(response.body().getErrMsg());
                                                        } else {
                                                            UserResponse.DataBean dataBean = response.body().getData();
                                                            if (dataBean != null) {
                                                                SpUtils.setString(Login2Activity.this, "userId", dataBean.getId());
                                                                SpUtils.setString(Login2Activity.this, "username", dataBean.getUsername());
                                                                SpUtils.setString(Login2Activity.this, "userAvatar", dataBean.getAvatar());
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    ToastUtil.showShortToast("未知错误");
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<UserResponse> call, Throwable t) {
                                                ToastUtil.showShortToast("服务器连接失败");
                                                t.printStackTrace();
                                            }
                                        });
                                    }
                                } else {
                                    ToastUtil.showShortToast(response.body().getErrMsg());
                                }
                            }
                        } else {
                            ToastUtil.showShortToast("未知错误");
                        }
                    }

                    @Override
                    public void onFailure(Call<NewLoginResponse> call, Throwable t) {
                        ToastUtil.showShortToast("服务器连接失败");
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Only the about item opens a screen, using the slide animations. Every selection closes the
     * drawer and returns true, so the item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.login_nav_about) {
            startActivity(new Intent(Login2Activity.this, AboutActivity.class));
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
