/*
 * Hosts the app's home screen: a drawer with login/logout and about entries, and a bottom tab bar
 * linked to a pager of five fragment pages. onCreate stores the incoming community name and ID,
 * sets the title and first menu title from the application's login flag, then builds tabs and
 * pages in initTabAndPager. The tab icons, titles and fragments are parallel lists in the same
 * order, and position 3 is the message page whose badge the static setMsgCount updates through the
 * static tab layout field. Logout from the drawer blanks stored tokens and user data and moves to
 * the login screen.
 */
package com.renvevan.sharedspaceapp.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.renvevan.sharedspaceapp.AppApplication;
import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.adapter.HomePageAdapter;
import com.renvevan.sharedspaceapp.fragment.CommunityFragment;
import com.renvevan.sharedspaceapp.fragment.MessageFragment;
import com.renvevan.sharedspaceapp.fragment.MineFragment;
import com.renvevan.sharedspaceapp.fragment.PaymentFragment;
import com.renvevan.sharedspaceapp.fragment.ReservationFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.view.NoScrollViewPager;
import com.zhy.autolayout.AutoLayoutActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as the drawer menu listener in onCreate, so every drawer item click arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AutoLayoutActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private NavigationView navigationView;
    private NoScrollViewPager home_vp;
    private HomePageAdapter homePageAdapter;
    private List<String> tabTitles;
    private List<Integer> tabIcons;
    private List<Fragment> fragmentList;
    private CommunityFragment communityFragment;
    private ReservationFragment reservationFragment;
    private PaymentFragment paymentFragment;
    private MessageFragment messageFragment;
    private MineFragment mineFragment;

    /**
     * Values read from the launching Intent's "communityName" and "ID" extras and from the stored
     * "access_token".
     */
    private String community,ID,access_token;
    /**
     * Static so the static setMsgCount can reach it; it holds the tab layout of the most recently
     * created instance and stays null until initTabAndPager runs.
     */
    private static TabLayout home_tab;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this and the flags precede
        // setContentView; calling it after setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Pans the window so a focused input stays visible above the keyboard instead of resizing
        // the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_main);
        SpUtils.setBoolean(this, "isFirstLogin", false);
        //主页面成功运行之后，说明已经登录
        AppApplication.getsInstance().setLogin(true);

        //获得传入的数据
        community = getIntent().getStringExtra("communityName");
        ID = getIntent().getStringExtra("ID");
        apiManager = RetrofitClient.getInstance().getApiManager();
        access_token = SpUtils.getString(this, "access_token", "");

        //如果MainActivity 获得了有些属性赋值给spUtils
        if (!TextUtils.isEmpty(community) && !TextUtils.isEmpty(ID)) {
            SpUtils.setString(this, "communityName", community);
            SpUtils.setString(this, "id", ID);
        }

        toolbar = findViewById(R.id.toolbar);
        if (AppApplication.getsInstance().isLogin()) {
            toolbar.setTitle("Hello Ostar会员");
        } else {
            toolbar.setTitle("Welcome!!");
        }

        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer; syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Retitles the first drawer menu entry to match the login flag: logout text when logged
        // in, login text otherwise.
        if (AppApplication.getsInstance().isLogin()) {
            navigationView.getMenu().getItem(0).setTitle("登出");
        } else {
            navigationView.getMenu().getItem(0).setTitle("登入");
        }

        initTabAndPager();

        // Resets the application-wide count to zero each time this screen is created.
        AppApplication.getsInstance().setCount(0);

    }
    /**
     * Shows count on the badge of the tab at index 3, the message page in initTabAndPager's order;
     * for example 5 shows "5", while 0 or any negative value hides the badge. Must run only after
     * initTabAndPager has assigned home_tab, and it does nothing if the tab, its custom view or
     * the txtCount view is missing.
     */
    public static void setMsgCount(int count)
    {
        TabLayout.Tab tabMsg = home_tab.getTabAt(3);
        if(tabMsg != null)
        {
            View v = tabMsg.getCustomView();
            if(v != null)
            {
                TextView txtMsgCount = (TextView)v.findViewById(R.id.txtCount);

                if(txtMsgCount != null)
                {
                    if(count > 0)
                    {
                        txtMsgCount.setVisibility(View.VISIBLE);
                        txtMsgCount.setText(""+count);
                    }
                    else
                    {
                        txtMsgCount.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    // 设置View及其所有子View的可用状态
    public static void setEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            LinkedList<ViewGroup> list = new LinkedList<ViewGroup>();
            list.add(viewGroup);
            while (!list.isEmpty()) {
                ViewGroup currentItem = list.removeFirst();
                currentItem.setEnabled(enabled);
                for (int i = 0; i < currentItem.getChildCount(); ++i) {
                    if (currentItem.getChildAt(i) instanceof ViewGroup) {
                        list.addLast((ViewGroup) currentItem.getChildAt(i));
                    } else {
                        currentItem.getChildAt(i).setEnabled(enabled);
                    }
                }
            }
        } else {
            view.setEnabled(enabled);
        }
    }

    /**
     * The fragment, title and icon lists must have the same length and order, because the adapter
     * pairs them by index and the listener's switch cases use the same positions 0 to 4.
     */
    private void initTabAndPager() {
        home_tab = findViewById(R.id.home_tab);
        home_vp = findViewById(R.id.home_vp);
        fragmentList = new ArrayList<>();
        communityFragment = new CommunityFragment();
        reservationFragment = new ReservationFragment();
        paymentFragment = new PaymentFragment();
        // Unlike the other pages, the message fragment is built with this activity passed in.
        messageFragment = new MessageFragment(this);
        mineFragment = new MineFragment();
        //往List里添加项
        fragmentList.add(communityFragment);
        fragmentList.add(reservationFragment);
        fragmentList.add(paymentFragment);
        fragmentList.add(messageFragment);
        fragmentList.add(mineFragment);
        //设置标题
        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.home_tab1));
        tabTitles.add(getString(R.string.home_tab2));
        tabTitles.add(getString(R.string.home_tab3));
        tabTitles.add(getString(R.string.home_tab4));
        tabTitles.add(getString(R.string.home_tab5));
        //添加图标
        tabIcons = new ArrayList<>();
        tabIcons.add(R.drawable.community128);
        tabIcons.add(R.drawable.reserve128);
        tabIcons.add(R.drawable.payment128);
        tabIcons.add(R.drawable.information128);
        tabIcons.add(R.drawable.mine128);
        //适配器
        homePageAdapter = new HomePageAdapter(getSupportFragmentManager(), fragmentList, this, tabTitles, tabIcons);
        //设置适配器
        home_vp.setAdapter(homePageAdapter);
        // A limit equal to the page count keeps all five fragments alive, so switching tabs does
        // not destroy and recreate page views.
        home_vp.setOffscreenPageLimit(fragmentList.size());
        //设置 TabLayout 和 ViewPager的联动
        home_tab.setupWithViewPager(home_vp);
        for (int i = 0; i < fragmentList.size(); i++) {
            TabLayout.Tab tab = home_tab.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(homePageAdapter.getTabView(i));
            }
        }
        //设置第一项Selected
        home_tab.getTabAt(0).getCustomView().setSelected(true);

        // While logged out, the whole tab bar and every nested view are disabled; when logged in,
        // they are enabled.
        if (!AppApplication.getsInstance().isLogin()) {
            setEnabled(home_tab,false);
        } else {
            setEnabled(home_tab,true);
        }
        //设置TabLayout 接口监听器
        home_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Assumes every custom tab view contains tab_iv_image; the adapter's getTabView
                // supplies these views.
                ImageView imageView = tab.getCustomView().findViewById(R.id.tab_iv_image);
                //根据选中的item 来决定对应的图标
                switch (position) {
                    case 0:
                        imageView.setImageResource(R.drawable.communitys128);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.reserves128);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.payments128);
                        break;
                    case 3:
                        imageView.setImageResource(R.drawable.informations128);
                        break;
                    case 4:
                        imageView.setImageResource(R.drawable.mines128);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                ImageView imageView = tab.getCustomView().findViewById(R.id.tab_iv_image);
                //根据取消选中的item 来恢复对应的图标
                switch (position) {
                    case 0:
                        imageView.setImageResource(R.drawable.community128);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.reserve128);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.payment128);
                        break;
                    case 3:
                        imageView.setImageResource(R.drawable.information128);
                        break;
                    case 4:
                        imageView.setImageResource(R.drawable.mine128);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise performs the default back action.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_login_in) {
            // When logged in, logout waits for the user to confirm in a dialog; cancelling only
            // dismisses it.
            if (AppApplication.getsInstance().isLogin()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setMessage("是否要退出登录?");
                dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout clears the login flag and blanks the stored access token, user
                        // info and IDS tokens before opening the login screen. finish() removes
                        // this screen from the back stack.
                        AppApplication.getsInstance().setLogin(false);//退出之后就是未登录了
                        SpUtils.setString(MainActivity.this, "access_token", "");
                        SpUtils.setString(MainActivity.this, "userId", "");
                        SpUtils.setString(MainActivity.this, "username", "");
                        SpUtils.setString(MainActivity.this, "userAvatar", "");
                        //退出的时候，id源都要清空
                        SpUtils.setString(MainActivity.this, "ids_token", "");
                        SpUtils.setString(MainActivity.this, "ids_refresh_token", "");

                        item.setTitle("登入");
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, Login2Activity.class));
                        finish();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // When logged out, this branch only changes the item's title and does not open any
                // screen.
                item.setTitle("登出");
            }
        } else if (id == R.id.nav_about) {
            // The custom slide animation applies because overridePendingTransition is called right
            // after startActivity.
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Set in onCreate from the RetrofitClient singleton.
     */
    private ApiManager apiManager;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide's clearMemory must run on the main thread, which onDestroy does; it frees images
        // Glide holds in its in-memory caches.
        Glide.get(this).clearMemory();
    }

}
