package garrevo.app.a.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

// 用于响应微信请求的回调Activity
public class WXEntryActivity extends AbsWXCallbackActivity { 
}
