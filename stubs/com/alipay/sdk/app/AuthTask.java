/*
 * Stand-in for the Alipay SDK's AuthTask (an outside service, not served by a registry): the member the
 * Alipay plugin calls. No authorization is granted: every request is answered the way the SDK reports one
 * the user left (resultStatus 6001, "用户中途取消"). Only a test's own call to answer(...) sets another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private static Map<String, String> answer;

    public AuthTask(Activity activity) {
    }

    /** For tests only: the result authV2 gives from now on; null answers "left" again. */
    public static void answer(Map<String, String> result) {
        answer = result;
    }

    /**
     * authInfo and showLoading are unused; the SDK opens Alipay with authInfo and waits for the
     * user.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
            return result;
        }
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
