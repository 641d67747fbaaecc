/*
 * Declares an activity that inherits all of its behaviour from the framework's WeChat pay callback
 * base class.
 */
package com.landemex.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
