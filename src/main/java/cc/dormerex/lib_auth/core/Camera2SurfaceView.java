/*
 * A SurfaceView that owns a CameraProxy and ties the camera to its surface lifecycle. When the
 * surface is created it hands over the holder and opens the camera at the view's current size;
 * when the surface is destroyed it releases the camera. The constructors cast their context to
 * Activity, so the view must be inflated within an activity.
 */
package cc.dormerex.lib_auth.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import camera.CameraProxy;

public class Camera2SurfaceView extends SurfaceView {
    private CameraProxy cameraProxy;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            cameraProxy.setPreviewSurface(surfaceHolder);
            // Uses the laid-out size at surface creation; later size changes are ignored because
            // surfaceChanged is empty.
            cameraProxy.openCamera(getWidth(),getHeight());
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            cameraProxy.releaseCamera();
        }
    };

    public Camera2SurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        SurfaceHolder holder = getHolder();

        holder.addCallback(this.surfaceCallback);

        // Created during construction, so getCameraProxy returns a proxy before the surface
        // exists.
        this.cameraProxy = new CameraProxy((Activity) context);
    }

    public CameraProxy getCameraProxy() {
        return cameraProxy;
    }
}
