package com.landemex.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 说明：这里只是对SDK中提供的类AbsWXCallbackActivity做覆写来迎合框架
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
