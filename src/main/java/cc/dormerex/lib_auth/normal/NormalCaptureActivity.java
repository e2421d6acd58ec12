/*
 * Screen that shows a hint for the requested document type, takes one still photo on a button
 * press and uploads it, returning the upload's result path to the caller. A tap subscribes to an
 * Observable that installs an image listener on the camera proxy and triggers a still capture. The
 * listener copies the frame's bytes, emits them once and completes. The bytes go to ImageUploader
 * on the io scheduler, and the returned string comes back on the main thread as the
 * "BUSINESS_LICENSE" extra with RESULT_OK. Both subscriptions are disposed in onDestroy.
 */
package cc.dormerex.lib_auth.normal;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.cashiermanage.R;
import cc.dormerex.lib_auth.core.Camera2SurfaceView;

import camera.CameraProxy;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import upload.ImageUploader;

import java.nio.ByteBuffer;

public class NormalCaptureActivity extends AppCompatActivity {

    private Disposable scanDisposable;
    private Disposable uploadDisposable;
    private CameraProxy cameraProxy;

    private static void saveImage(ObservableEmitter<byte[]> emitter, ImageReader reader) {
        Image image = reader.acquireNextImage();//从ImageReader的队列里面获取数据
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();//由缓冲区存放图片数据
        byte[] bytes = new byte[buffer.remaining()];//创建byte数组大小buffer
        buffer.get(bytes, 0, bytes.length);//把buffer存放在bytes数组中
        emitter.onNext(bytes); //把获取到的数据回调给订阅者
        // The single frame is emitted and the stream then completes, so each subscription yields
        // one photo.
        emitter.onComplete();
        // The Image is closed only after its bytes are copied, so the emitted array stays valid
        // once the reader reuses the buffer.
        image.close();
    }

    /**
     * 获取相机数据
     */
    private void startCapture(ObservableEmitter<byte[]> emitter){
        // The listener is set before the capture is triggered, so the resulting frame is not
        // missed.
        cameraProxy.setImageAvailableListener(reader -> saveImage(emitter, reader));
        cameraProxy.captureStillPicture(true);
    }

    /**
     * 拍照成功
     */
    private void handlePhotoBytes(byte[] bytes){
        uploadPhoto(bytes);
    }

    /**
     * 上传成功
     */
    private void returnResult(String cachedPath){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("BUSINESS_LICENSE", cachedPath);
        intent.putExtras(bundle);
        // The key matches the one NormalCapture reads, and this is the only path that returns
        // RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 上传照片
     */
    private void uploadPhoto(byte[] bytes){
        Toast.makeText(this, "照片拍摄完成，开始上传……", Toast.LENGTH_SHORT).show();
        // The upload runs on the io scheduler; the result or error is handled on the main thread,
        // where finishing and Toasts happen.
        uploadDisposable = ImageUploader.getInstance()
                .upload(bytes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::returnResult, this::onUploadError);
    }

    /**
     * 拍摄照片
     */
    private Observable<byte[]> createCaptureObservable(){
        return Observable.create(this::startCapture);
    }

    private void initCamera(){
        cameraProxy = ((Camera2SurfaceView) findViewById(R.id.camera_surface_view)).getCameraProxy();
        cameraProxy.setUpCamera();
    }

    private void bindCaptureButton(){
        findViewById(R.id.capture_button).setOnClickListener(this::onCaptureClick);
    }

    private void setHintText(){
        String extra = getIntent().getStringExtra("EXTRA_TYPE");
        TextView title = findViewById(R.id.hint_text);
        String text = "";
        // EXTRA_TYPE must be present, since switching on a null String throws
        // NullPointerException.
        switch (extra) {
            case "shop_bussiness_license":
            case "shop_business_license":
            case "legal_representative_card_front":
            case "legal_representative_card_backend":
            case "bank_card_front":
            case "account_permit_img":
            case "bank_card_backend":
                String label = "该";
                String name = LicenseLabels.getLabel(extra);
                if (name != null) label = name;
                // For "bank_card_front", the label 银行卡正面 is placed after 请将.
                text = "请将" + label + "四角置于框内拍照放入框内\n           横版请横置手机拍照";
                break;
            case "cashier_img":
                text = "请拍摄收银台照片";
                break;
            case "facade_img":
                text = "请拍摄门头照片";
                break;
            // These types, and any type not listed, leave the hint empty.
            case "shop_logo":
            case "goods":
                break;
        }
        title.setText(text);
    }

    /**
     * onNext starts the upload before onComplete runs, so the button is re-enabled while the
     * upload may still be in progress.
     */
    private void onCaptureClick(View v){
        // The button is disabled from subscription until the capture completes or fails, so a
        // second tap cannot start an overlapping capture.
        scanDisposable = createCaptureObservable()
                .doOnSubscribe(disposable -> v.setEnabled(false))
                .subscribe(
                        bytes -> handlePhotoBytes(bytes),
                        e -> { onCaptureError(e); v.setEnabled(true); },
                        () -> v.setEnabled(true)
                );
    }

    private void onCaptureError(Throwable e){
        e.printStackTrace();
        Toast.makeText(NormalCaptureActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
    }

    private void onUploadError(Throwable e){
        // An upload failure only shows a Toast; the activity stays open so the user can capture
        // again.
        e.printStackTrace();
        Toast.makeText(NormalCaptureActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_capture);
        setHintText();
        // The camera is set up before the button is bound because the click handler uses
        // cameraProxy.
        initCamera();
        bindCaptureButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanDisposable != null) scanDisposable.dispose();
        // Disposing cancels any pending capture or upload, so their callbacks no longer reach this
        // destroyed activity.
        if (uploadDisposable != null) uploadDisposable.dispose();
    }
}
