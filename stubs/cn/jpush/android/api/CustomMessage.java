package cn.jpush.android.api;

/** Stand-in for the JPush SDK (push service, not served): a message handed to JPushMessageReceiver. */
public class CustomMessage {
}
