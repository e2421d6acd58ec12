/*
 * Turns the face-detection screen's completion callback into one result for the caller. On an OK
 * status, the Base64 string of the top-ranked captured image goes to FaceResultHolder and the
 * activity finishes with RESULT_OK. On a reminder timeout, the background view is shown and an
 * empty string is stored instead. Any other status leaves the screen open.
 */
package cc.dormerex.lib_auth.face.view;

import android.app.Activity;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import holder.FaceResultHolder;

/**
 * 示例 - 人脸检测
 */
public class FaceDetectExpActivity extends FaceDetectActivity {

    private void finishWithImage(String base64) {
        // A null pick, from a missing or empty map, is stored as "" rather than null.
        if (base64 == null) base64 = "";
        FaceResultHolder.getInstance().setResult(base64);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private String pickBestImage(HashMap imageMap, HashMap actions) {
        if (imageMap == null || imageMap.size() <= 0) return null;
        List<Map.Entry<String, ImageInfo>> entryList = new ArrayList(imageMap.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<String, ImageInfo>>() {
            @Override
            public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                // Each key must split on "_" into at least three parts, with a third part that
                // parses as a float; keys "x_y_0.72" and "x_y_0.91" give 0.72 and 0.91.
                String k1 = o1.getKey().split("_")[2];
                String k2 = o2.getKey().split("_")[2];
                // Comparing k2 to k1 sorts in descending order, so "x_y_0.91" comes first and its
                // image is returned.
                return Float.valueOf(k2).compareTo(Float.valueOf(k1));
            }
        });
        Map.Entry<String, ImageInfo> entity = entryList.get(0);
        return entity.getValue().getBase64();
    }

    @Override
    public void onDetectCompletion(FaceStatusNewEnum status, String message, HashMap imageMap, HashMap actions) {
        super.onDetectCompletion(status, message, imageMap, actions);
        if (status == FaceStatusNewEnum.OK) {
            String base64 = pickBestImage(imageMap, actions);
            finishWithImage(base64);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            // A timeout still reports RESULT_OK; the empty string marks that no image was taken.
            finishWithImage("");
        }
    }

}
