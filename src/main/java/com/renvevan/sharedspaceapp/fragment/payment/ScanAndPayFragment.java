/*
 * Shows a QR scanner and hands each decoded code to the payment screen. The camera starts only
 * while the page is visible and camera permission is held: setUserVisibleHint and onStart both go
 * through checkPermisson, which either starts the camera or asks EasyPermissions for permission
 * and runs again once it is granted. Each read arrives through the scanner delegate in
 * onScanQRCodeSuccess and goes to handleResult, which vibrates and opens ScanSuccessActivity with
 * the text unless that activity is already on top. The camera is stopped when the page is hidden
 * or stopped, and the scanner is released in onDestroy.
 */
package com.renvevan.sharedspaceapp.fragment.payment;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.renvevan.sharedspaceapp.R;
import com.renvevan.sharedspaceapp.activity.ScanSuccessActivity;
import com.renvevan.sharedspaceapp.fragment.BaseLazyFragment;
import com.renvevan.sharedspaceapp.net.ApiManager;
import com.renvevan.sharedspaceapp.net.LoggerUtil;
import com.renvevan.sharedspaceapp.net.RetrofitClient;
import com.renvevan.sharedspaceapp.utils.SpUtils;
import com.renvevan.sharedspaceapp.utils.ToastUtil;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ScanAndPayFragment extends BaseLazyFragment implements QRCodeView.Delegate, EasyPermissions.PermissionCallbacks{

    /**
     * fetchData sets this to false on its first call; nothing else in this class reads it.
     */
    private boolean isfirst=true;
    private View inflate;
    private ZXingView scan_zxing_view;
    public final int PERMISSION_CODE = 103;
    String perms[] = {Manifest.permission.CAMERA};
    private ApiManager apiManager;
    /**
     * This token and ids_tokn are read from shared preferences in onCreateView, defaulting to
     * empty; this class only stores them.
     */
    private String access_token;
    private String ids_tokn;


    /**
     * Once a request made with PERMISSION_CODE ends with every permission in perms granted,
     * EasyPermissions calls this method again, which now takes the first branch.
     */
    @AfterPermissionGranted(PERMISSION_CODE)
    private void checkPermisson() {//处理需要的权限
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            // A pager can call setUserVisibleHint before onCreateView has found the scanner, so
            // the null case does nothing.
            if (scan_zxing_view != null){
                scan_zxing_view.startCamera();
                scan_zxing_view.startSpotAndShowRect();
            }
        } else {
            EasyPermissions.requestPermissions(this,"需打开相机权限", PERMISSION_CODE, perms);
        }
    }

    //当用户给权限或拒绝权限后的结果处理：
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (scan_zxing_view != null){
            scan_zxing_view.startCamera();
            scan_zxing_view.startSpotAndShowRect();
        }
    }
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        ToastUtil.showShortToast("请前往设置中打开相机权限");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflate = inflater.inflate(R.layout.fragment_scan_pay, null);
        scan_zxing_view = (ZXingView)inflate.findViewById(R.id.scan_zxing_view);
        // Without this delegate, decoded codes and camera errors would not reach this fragment.
        scan_zxing_view.setDelegate(this);
        apiManager=RetrofitClient.getInstance().getApiManager();

        access_token= SpUtils.getString(getActivity(),"access_token","");
        ids_tokn=SpUtils.getString(getActivity(),"ids_token","");
        return inflate;
    }

    @Override
    public void fetchData() {
        if (isfirst){
            isfirst=false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the visible page holds the camera; hiding the page releases it.
        if (isVisibleToUser) {
            checkPermisson();
        } else {
            if (scan_zxing_view != null) {
                scan_zxing_view.stopCamera();
            }
        }
    }
    @Override
    public void onScanQRCodeSuccess(String result) {
        handleResult(result);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }


    private void handleResult(String result) {
        // Detection stops with each read. It restarts at once only after an empty read; after a
        // code, onStart restarts it when this page comes back from the payment page, so a code held
        // before the camera opens one page.
        if (TextUtils.isEmpty(result)) {
            // An empty read restarts detection at once, so scanning continues without leaving the
            // page.
            scan_zxing_view.startSpot();
        }
        vibrate();
        if (!TextUtils.isEmpty(result)){
            // A second guard: no new ScanSuccessActivity while one is already on top.
            if(isForeground(getActivity(),"com.renvevan.sharedspaceapp.activity.ScanSuccessActivity")){
                LoggerUtil.printGeneralLog("付款页面已打开");
            }else {
                Intent intent = new Intent(getActivity(), ScanSuccessActivity.class);
                intent.putExtra("scanResult", result);
                startActivity(intent);
            }
        }
    }

    /**
     *
     * 功能描述: 判断某一个Activity是否处于栈顶
     */

    private boolean isForeground(Context context, String className) {
        // With no context, as when the fragment is detached, or no class name, the check reports
        // false and the caller opens the payment page.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first task returned is examined, and the class name of its top activity must
        // equal the given fully qualified name.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }



    private void vibrate() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms on every read, including an empty one.
        vibrator.vibrate(200);
    }
    @Override
    public void onScanQRCodeOpenCameraError() {
        // A camera that fails to open shows the same message as a denied permission.
        ToastUtil.showShortToast("请前往设置中打开相机权限");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning from the payment page calls onStart, which restarts the camera and detection
        // if this page is still the visible one.
        if (getUserVisibleHint()){
            checkPermisson();
        }
    }

    @Override
    public void onStop() {
        // Paired with onStart, so the camera is released whenever the fragment stops.
        scan_zxing_view.stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        scan_zxing_view.onDestroy();
        super.onDestroy();
    }


}
