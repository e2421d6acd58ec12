package cn.jpush.android.api;

/** Stand-in for the JPush SDK (push service, not served): a notification; its extras are a JSON object. */
public class NotificationMessage {
    public String notificationExtras;
}
