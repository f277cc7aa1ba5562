/*
 * getInstance lazily builds one RetrofitClient, which configures Retrofit with a default
 * OkHttpClient, the Gson converter and a main-thread callback executor, then generates the
 * ApiManager implementation once; getApiManager hands out that shared object.
 */
package com.renvevan.sharedspaceapp.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit client of the app. Request and response bodies are Gson JSON.
 */
public class RetrofitClient {

    /**
     * HOST is the one backend-address setting: every request and every file URL of the app is built
     * from it.
     */
    public static final String HOST = System.getProperty("sharedspace.host", "http://127.0.0.1:2080/");
    public static final String BASE_URL = HOST + "soapi/";

    private static RetrofitClient instance;

    private ApiManager apiManager;

    private RetrofitClient() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new MainThreadExecutor())
                .build();
        apiManager = retrofit.create(ApiManager.class);
    }

    /**
     * synchronized so two threads calling it first at the same time cannot build two clients.
     */
    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    /**
     * Runs the callbacks on the main thread, since they update views and show toasts. Retrofit picks
     * this by itself only when it sees the Dalvik VM, so it is set here for every runtime.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            // post queues r on the main looper, so a callback runs after the current main-thread
            // work, never inline.
            handler.post(r);
        }
    }
}
