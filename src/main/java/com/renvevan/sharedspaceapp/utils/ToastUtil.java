/*
 * Shows toasts through the object that AppApplication.getsInstance returns, so code with no
 * Activity at hand can still report a message. The text is shown as given.
 */
package com.renvevan.sharedspaceapp.utils;

import android.widget.Toast;

import com.renvevan.sharedspaceapp.AppApplication;

/**
 * Toasts shown with the application's context, so callers need no Context of their own.
 */
public class ToastUtil {

    public static void showShortToast(String msg) {
        Toast.makeText(AppApplication.getsInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(AppApplication.getsInstance(), msg, Toast.LENGTH_LONG).show();
    }
}
