/*
 * Maps the silent-liveness screen's completion callback onto a single result. On OK, it picks the
 * image whose key has the largest float third segment, stores its Base64 in FaceResultHolder and
 * finishes with RESULT_OK. A reminder timeout shows the background view and stores an empty
 * string, still with RESULT_OK. No other status is handled here, so the screen stays up.
 */
package cc.dormerex.lib_auth.face.view;

import android.app.Activity;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import holder.FaceResultHolder;

/**
 * 示例 - 静默活体检测
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity {

    private void finishWithImage(String base64) {
        if (base64 == null) base64 = "";
        FaceResultHolder.getInstance().setResult(base64);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private String pickBestImage(HashMap imageMap, HashMap actions) {
        // A null or empty map yields null, which finishWithImage turns into an empty string.
        if (imageMap == null || imageMap.size() <= 0) return null;
        List<Map.Entry<String, ImageInfo>> entryList = new ArrayList(imageMap.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<String, ImageInfo>>() {
            @Override
            public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                String k1 = o1.getKey().split("_")[2];
                String k2 = o2.getKey().split("_")[2];
                // The order is descending: for keys "a_b_0.40" and "a_b_0.85", the second sorts
                // first and its image wins. Each key needs a third "_"-separated part that parses
                // as a float.
                return Float.valueOf(k2).compareTo(Float.valueOf(k1));
            }
        });
        Map.Entry<String, ImageInfo> entity = entryList.get(0);
        return entity.getValue().getBase64();
    }

    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message, HashMap imageMap, HashMap actions, int liveType) {
        super.onLivenessCompletion(status, message, imageMap, actions, liveType);
        if (status == FaceStatusNewEnum.OK) {
            String base64 = pickBestImage(imageMap, actions);
            finishWithImage(base64);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            finishWithImage("");
        }
    }

}
