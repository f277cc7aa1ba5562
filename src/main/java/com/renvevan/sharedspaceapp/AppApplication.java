/*
 * Keeps process-wide state on the Application object. onCreate stores the instance in a static
 * field so any code can reach it through getsInstance. The login flag, the unread counts and the
 * unread message list all live on that single instance and are not persisted, so they reset when
 * the process restarts.
 */
package com.renvevan.sharedspaceapp;

import android.app.Application;

import com.renvevan.sharedspaceapp.bean.MqttMsgResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The running application. It keeps the login flag and the unread counters for the whole process.
 */
public class AppApplication extends Application {

    private static AppApplication sInstance;

    private boolean isLogin = false;
    //未读消息数
    private int count = 0;
    //未读动态数
    private int trendsCount = 0;
    //未读消息列表
    private List<MqttMsgResponse.DataBean> list = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getsInstance returns null.
        sInstance = this;
    }

    /**
     * Set in onCreate, so it is available to every activity and fragment.
     */
    public static AppApplication getsInstance() {
        return sInstance;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTrendsCount(int trendsCount) {
        this.trendsCount = trendsCount;
    }

    /**
     * Empties the held list of unread messages.
     */
    public void clearList() {
        list.clear();
    }
}
