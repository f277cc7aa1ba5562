/*
 * Single-method callback that reports a rotation as three float angles.
 */
package com.renvevan.sharedspaceapp.interfaces;

public interface OnRotateListener {

    /**
     * 承受的参数：（X轴的角度，Y轴的角度，Z轴旋转的角度）
     */
    void onRotate(float angleX, float angleY, float angleZ);
}
