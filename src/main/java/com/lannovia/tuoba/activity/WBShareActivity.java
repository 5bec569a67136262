/*
 * Receives Weibo share callbacks; all behaviour comes from WBShareCallBackActivity.
 */
package com.lannovia.tuoba.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
