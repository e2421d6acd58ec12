/*
 * Receives JPush events. Most are only written to the debug log through Sentry's logcat adapter.
 * The tag, alias and phone-number results, the settings check and, after logging, custom messages
 * are passed to the base class. A tapped notification opens a screen: its extras are parsed as
 * JSON and copied into an intent whose action is the app's package name plus ".ENTER", along with
 * a fixed order-management route.
 */
package cc.dormerex.lib_jg.push.receiver;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends JPushMessageReceiver {
    private static final String TAG = "JIGUANG";

    @Override
    public void onRegister(Context context, String registrationId) {
        SentryLogcatAdapter.d(TAG, "[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        SentryLogcatAdapter.d(TAG, "[onConnected] " + connected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        SentryLogcatAdapter.d(TAG, "[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        SentryLogcatAdapter.d(TAG, "[onNotifyMessageArrived] " + notificationMessage);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        SentryLogcatAdapter.d(TAG, "[onNotifyMessageDismiss] " + notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        try {
            String notificationExtras = notificationMessage.notificationExtras;
            // The extras must be a JSON object string; otherwise the JSONException is caught and
            // printed, and no screen opens.
            JSONObject jsonObject = new JSONObject(notificationExtras);
            // Resolved by action alone, so whichever activity declares this action receives it.
            Intent intent = new Intent(context.getPackageName() + ".ENTER");
            // Starting an activity from a receiver's context, which is not an activity, needs
            // FLAG_ACTIVITY_NEW_TASK; the later setFlags call replaces this value.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Keys missing from the extras become empty strings instead of failing.
            intent.putExtra("EXTRA_KEY_TO_URL", jsonObject.optString("toUrl", ""));
            // The route is the same for every notification, whatever the payload holds.
            intent.putExtra("EXTRA_KEY_URL", "/#/boss/wscCenter/OrderManage");
            intent.putExtra("EXTRA_KEY_SHOP_ID", jsonObject.optString("shop_id", ""));
            intent.putExtra("EXTRA_KEY_ORDER_ID", jsonObject.optString("order_id", ""));
            intent.putExtra("EXTRA_KEY_ORDER_TYPE", jsonObject.optString("order_type", ""));
            // SINGLE_TOP lets an instance already on top of the task get the intent in onNewIntent
            // rather than a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        SentryLogcatAdapter.d(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮");
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        SentryLogcatAdapter.d(TAG, "[onMessage] " + customMessage);
        super.onMessage(context, customMessage);
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean enabled, int source) {
        super.onNotificationSettingsCheck(context, enabled, source);
    }
}
