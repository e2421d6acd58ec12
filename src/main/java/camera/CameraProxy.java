/*
 * Runs one Camera2 session through a fixed chain. setUpCamera picks the camera and its sizes.
 * setPreviewSurface and setImageAvailableListener should come before openCamera. openCamera's open
 * callback builds a session over the preview and still surfaces and starts a repeating autofocus
 * preview. captureStillPicture pauses that preview for one still and may restart it. releaseCamera
 * closes everything and is also the response to disconnects, device errors and failed session
 * setup.
 */
package camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The capture screens' Camera2 camera: the back camera (else the first one) previews on a
 * SurfaceHolder and takes JPEG stills into an ImageReader, whose images go to the listener the
 * screen sets. Camera and image callbacks run on the main thread.
 */
public class CameraProxy {
    /**
     * Orders sizes by pixel count, computed as long so width times height cannot overflow int;
     * e.g. 4000x3000 gives 12,000,000.
     */
    private static final Comparator<Size> BY_AREA = Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight());

    private final CameraManager cameraManager;
    /**
     * Every camera, session, capture and image callback is delivered on this main-looper handler,
     * so they all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cameraId;
    /**
     * This default is kept when the chosen camera reports no stream configuration map;
     * previewSizes shares the same array until setUpCamera replaces both.
     */
    private Size[] pictureSizes = {new Size(1920, 1080)};
    private Size[] previewSizes = pictureSizes;
    private int sensorOrientation;
    private SurfaceHolder previewSurface;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private ImageReader.OnImageAvailableListener imageListener;

    public CameraProxy(Activity activity) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Chooses the camera and reads its picture and preview sizes. */
    public void setUpCamera() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean back = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
                // After a first camera is taken, only a back camera may replace it, so any camera
                // serves as fallback and the first back camera wins.
                if (cameraId != null && !back) continue;
                cameraId = id;
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = orientation == null ? 0 : orientation;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    pictureSizes = map.getOutputSizes(ImageFormat.JPEG);
                    previewSizes = map.getOutputSizes(SurfaceHolder.class);
                }
                // Stops at the first back camera so a later camera cannot overwrite the choice.
                if (back) break;
            }
        } catch (CameraAccessException e) {
            // On failure cameraId keeps whatever was chosen so far; if it is still null,
            // openCamera does nothing.
            e.printStackTrace();
        }
    }

    public void setPreviewSurface(SurfaceHolder holder) {
        previewSurface = holder;
    }

    public void setImageAvailableListener(ImageReader.OnImageAvailableListener listener) {
        imageListener = listener;
        // Rebinds an existing reader so a listener set after openCamera still receives images;
        // otherwise openCamera applies the listener when it creates the reader.
        if (imageReader != null) imageReader.setOnImageAvailableListener(listener, handler);
    }

    /**
     * Opens the camera for a view of width x height: the largest preview size that fits the view
     * (the sensor is landscape, the screen portrait), else the smallest; stills at the largest size.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(int width, int height) {
        // Without a camera chosen by setUpCamera, the call returns silently.
        if (cameraId == null) return;
        // Width is compared with the view's longer side and height with its shorter side, because
        // sizes are landscape. E.g. a 1080x2160 view with 1920x1080 and 2560x1440 available keeps
        // 1920x1080. If no size fits, the smallest one is used.
        Size preview = Arrays.stream(previewSizes).filter(s -> s.getWidth() <= Math.max(width, height) && s.getHeight() <= Math.min(width, height))
                .max(BY_AREA).orElse(Arrays.stream(previewSizes).min(BY_AREA).get());
        // Sizes the surface buffer to the chosen preview; previewSurface must have been set before
        // this call.
        previewSurface.setFixedSize(preview.getWidth(), preview.getHeight());
        Size picture = Arrays.stream(pictureSizes).max(BY_AREA).get();
        // The reader holds at most 2 images at once, so the listener has to close each image
        // before further stills can be delivered.
        imageReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(imageListener, handler);
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    // The session needs an open device, so it is created only from this callback.
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect and a device error both tear everything down; a later
                    // openCamera starts again from a fresh reader.
                    releaseCamera();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    releaseCamera();
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void createSession() {
        try {
            // Both the preview surface and the still surface are registered here, because Camera2
            // requests may only target surfaces the session was configured with.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface.getSurface(), imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            // The preview starts only once the session is configured.
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            releaseCamera();
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The repeating request keeps frames flowing to the preview until stopRepeating; no
            // per-frame callback is needed.
            captureSession.setRepeatingRequest(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one JPEG still (upright for a portrait screen) into the ImageReader; with resumePreview
     * the preview runs on for a further picture. Throws when the camera is not open.
     */
    public void captureStillPicture(boolean resumePreview) {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Passes the sensor angle alone, not the device's current rotation, so stills come out
            // upright only while the device is held in portrait.
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            // Stops the preview so the still request is not interleaved with repeating preview
            // frames.
            captureSession.stopRepeating();
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // Without resumePreview the preview stays stopped after the still.
                    if (resumePreview) startPreview();
                }
            }, handler);
        } catch (CameraAccessException e) {
            // An access failure is rethrown unchecked here, unlike the setup steps, which only log
            // it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each part is closed only if present and then nulled, so repeated calls do nothing extra and
     * a later openCamera builds new ones.
     */
    public void releaseCamera() {
        if (captureSession != null) captureSession.close();
        if (cameraDevice != null) cameraDevice.close();
        if (imageReader != null) imageReader.close();
        captureSession = null;
        cameraDevice = null;
        imageReader = null;
    }
}
