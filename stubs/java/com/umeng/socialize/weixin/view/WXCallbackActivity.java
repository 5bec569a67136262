// Stand-in for the Umeng share SDK's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity).
// Plain activity: the app's wxapi.WXEntryActivity extends it and adds nothing.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
