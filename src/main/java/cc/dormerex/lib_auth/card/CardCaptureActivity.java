/*
 * Shows a camera preview, takes two stills of a card (front, then back), uploads both and returns
 * the upload results to the caller. Each button press builds an observable whose subscription
 * registers an image listener on the camera proxy and triggers a capture; the listener copies the
 * image bytes and emits them. onImageCaptured fills frontImage, then backImage, and switches the
 * hint views. Once both are set, uploadImages sends them on the I/O scheduler, and returnResult
 * puts the two strings into the result intent under ID_CARD_FRONT and ID_CARD_BACK. An upload
 * failure finishes the activity without setting a result.
 */
package cc.dormerex.lib_auth.card;

import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.cashiermanage.R;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;

import camera.CameraProxy;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import upload.ImageUploader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CardCaptureActivity extends AppCompatActivity {
    private CameraProxy cameraProxy;

    private View frontView;
    private View backView;

    /**
     * Null means that side is not captured yet; frontImage is always filled before backImage, and
     * these two fields drive the hints, the capture direction and the upload.
     */
    private byte[] frontImage = null;
    private byte[] backImage = null;

    private Disposable captureDisposable;
    private Disposable uploadDisposable;

    private void initViews(){
        this.frontView = findViewById(R.id.front_hint);
        this.backView = findViewById(R.id.back_hint);

        View captureCircleButton = findViewById(R.id.capture_button);

        captureCircleButton.setOnClickListener(this::onCaptureClick);
    }

    private void updateViews(){
        // The front hint shows until the front is captured, then the back hint replaces it; the
        // back hint stays visible after both sides are done.
        this.frontView.setVisibility(this.frontImage == null ? View.VISIBLE : View.GONE);

        this.backView.setVisibility(this.frontImage != null ? View.VISIBLE : View.GONE);
    }

    private void initCamera(){
        Camera2SurfaceView cameraView = findViewById(R.id.camera_surface_view);

        // Cached so takePicture reaches the same proxy that the surface view opens and releases.
        this.cameraProxy = cameraView.getCameraProxy();

        // Setup runs here in onCreate, while opening the camera waits for the surface view's
        // surfaceCreated callback.
        cameraView.getCameraProxy().setUpCamera();
    }

    private void onCaptureClick(View view){
        // With both sides captured the upload is under way, so further presses only show a notice
        // instead of capturing a third image.
        if(this.frontImage != null && this.backImage != null){
            Toast.makeText(this, "照片正在上传，请耐心等待", Toast.LENGTH_LONG).show();

            return;
        }

        // The button is disabled on subscribe and enabled again in the completion or error handler.
        this.captureDisposable = createCaptureObservable()
                .doOnSubscribe(d -> CardCaptureActivity.disableView(view,d))
                .subscribe(bytes -> onImageCaptured(bytes),e -> { onCaptureError(e); CardCaptureActivity.enableView(view); }, () -> CardCaptureActivity.enableView(view));
    }

    /**
     * Runs on subscribe, before takePicture triggers the capture, so a second press cannot start
     * an overlapping capture.
     */
    private static void disableView(View view,Disposable d){
        view.setEnabled(false);
    }

    private void onCaptureError(Throwable e){
        e.printStackTrace();

        Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
    }

    private static void enableView(View view){
        view.setEnabled(true);
    }

    private void onImageCaptured(byte[] bytes){
        // The first image fills the front; the second fills the back and starts the upload.
        if(frontImage == null){
            frontImage = bytes;

            Toast.makeText(this, "已完成人像面上传，请继续拍摄国徽面", Toast.LENGTH_SHORT).show();
        }else if(backImage == null){
            backImage = bytes;

            Toast.makeText(this, "照片拍摄完成，开始上传……", Toast.LENGTH_LONG).show();

            uploadImages();
        }

        updateViews();
    }

    // upload
    private void uploadImages(){
        // Guard so the upload only runs with both sides present.
        if(frontImage == null || backImage == null){
            return;
        }

        // Both images go to the uploader in one list, front first, and returnResult reads index 0
        // as front and index 1 as back.
        Observable<List> observable = ImageUploader.getInstance().uploadImages(Arrays.asList(frontImage,backImage));

        uploadDisposable = observable
                // subscribe on i/o thread
                .subscribeOn(Schedulers.io())
                // observe on main thread
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> returnResult(result), throwable -> onUploadError(throwable));
    }

    private void onUploadError(Throwable e){
        e.printStackTrace();

        Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();

        // Finishing without setResult leaves the caller with RESULT_CANCELED, which CardCapture
        // reports as a failure.
        finish();
    }

    // fetch result for caller
    private void returnResult(List result){
        // The result list is raw, so any element that is not a String throws ClassCastException at
        // these casts.
        String front = (String) result.get(0);
        String back = (String) result.get(1);

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("ID_CARD_FRONT", front);
        bundle.putString("ID_CARD_BACK", back);
        resultIntent.putExtras(bundle);

        // RESULT_OK with these extras is what CardCapture.handleResult turns into onSuccess.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // observable for a capture
    private Observable<byte[]> createCaptureObservable(){
        // Each subscription runs takePicture once, so every button press triggers one still
        // capture.
        return Observable.create(this::takePicture);
    }

    private static void readImage(ObservableEmitter<byte[]> emitter,ImageReader imageReader){
        // Runs from the camera proxy's image callback. Only plane 0 is copied, into a new array
        // sized to the buffer's remaining bytes, so the emitted bytes stay valid after the image
        // is closed.
        Image image = imageReader.acquireNextImage();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer byteBuffer = planes[0].getBuffer();
        byte[] buffer = new byte[byteBuffer.remaining()];
        byteBuffer.get(buffer, 0, buffer.length);

        emitter.onNext(buffer);
        // Completing after the single item lets the subscriber re-enable the capture button.
        emitter.onComplete();

        // Closing the image returns its buffer to the reader for the next capture.
        image.close();
    }

    /**
     * Replaces the image listener on each call, so the newest emitter receives the next image; the
     * flag passed to the capture is true while the front is still missing.
     */
    private void takePicture(ObservableEmitter<byte[]> emitter){
        // hand the captured image to the emitter
        this.cameraProxy.setImageAvailableListener((imageReader) -> CardCaptureActivity.readImage(emitter,imageReader));

        // front or back
        this.cameraProxy.captureStillPicture(this.frontImage == null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("EXTRA_TYPE");

        // Only the exact type EXTRA_TYPE_ID, as sent by CardCapture, gets the ID-card layout; any
        // other value or a missing extra uses the generic layout.
        setContentView(Objects.equals(type, "EXTRA_TYPE_ID") ? R.layout.activity_card_capture_id : R.layout.activity_card_capture);

        initCamera();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing both subscriptions keeps a pending capture or upload from calling back into a
        // destroyed activity.
        if(this.uploadDisposable != null){
            this.uploadDisposable.dispose();
        }

        if(this.captureDisposable != null){
            this.captureDisposable.dispose();
        }
    }

}
