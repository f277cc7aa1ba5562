// Stand-in for BGAQRCode's zxing.ZXingView, the camera scanner view. A camera is a device and is not
// rebuilt here: this is a plain view that only keeps the state the app's calls set (camera open,
// spotting) and holds the Delegate. It never opens a camera or decodes frames, so no result or
// camera event is produced by it; in tests that part is played by calling the Delegate directly.
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {
    private Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        cameraOpen = true;
    }

    public void startSpot() {
        spotting = true;
    }

    public void startSpotAndShowRect() {
        startSpot();
    }

    public void stopCamera() {
        spotting = false;
        cameraOpen = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }
}
