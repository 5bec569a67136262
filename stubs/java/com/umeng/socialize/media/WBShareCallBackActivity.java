// Stand-in for the Umeng share SDK's Weibo callback activity (com.umeng.socialize.media.WBShareCallBackActivity).
// Plain activity: the app's WBShareActivity extends it and adds nothing.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
