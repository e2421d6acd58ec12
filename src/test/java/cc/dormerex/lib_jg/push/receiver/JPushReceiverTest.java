/*
 * Opens a notification message that carries only notificationExtras through
 * JPushReceiver.onNotifyMessageOpened. The test then reads back the one activity it started from
 * the application's shadow.
 */
package cc.dormerex.lib_jg.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.NotificationMessage;

/** A tapped push notification opens the order in MainActivity (its ENTER action). */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent open(String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = extras;
        new JPushReceiver().onNotifyMessageOpened(app, message);
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedOrderNotificationStartsMainActivityWithTheOrder() {
        Intent intent = open("{\"toUrl\":\"/order/42\",\"shop_id\":\"7\",\"order_id\":\"42\"}");
        assertEquals("cc.dormerex.cashiermanage.ENTER", intent.getAction());
        // The ENTER action resolves through the manifest to MainActivity.
        assertEquals("cc.dormerex.cashiermanage.MainActivity",
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Exactly these flags; NEW_TASK is what lets an application context start the activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertEquals("/order/42", intent.getStringExtra("EXTRA_KEY_TO_URL"));
        // The route is fixed rather than taken from the extras, and the missing order type comes
        // through as an empty string, not null.
        assertEquals("/#/boss/wscCenter/OrderManage", intent.getStringExtra("EXTRA_KEY_URL"));
        assertEquals("7", intent.getStringExtra("EXTRA_KEY_SHOP_ID"));
        assertEquals("42", intent.getStringExtra("EXTRA_KEY_ORDER_ID"));
        assertEquals("", intent.getStringExtra("EXTRA_KEY_ORDER_TYPE"));
    }

    @Test
    public void extrasThatAreNotJsonOpenNothing() {
        // Extras that are not JSON start nothing, and no exception escapes the receiver.
        assertNull(open("order 42"));
    }
}
