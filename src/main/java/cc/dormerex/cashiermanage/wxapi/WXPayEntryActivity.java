package cc.dormerex.cashiermanage.wxapi;

/** WeChat starts this activity with a payment's answer. */
public class WXPayEntryActivity extends WXEntryActivity {
}
