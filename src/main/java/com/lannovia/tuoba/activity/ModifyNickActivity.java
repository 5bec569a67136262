/*
 * Edits the user's nickname and saves it to the server. initViews fills the field from the nick
 * stored under user_nick_key and sends the back, save and clear controls to onClick. Save runs the
 * fast-click and empty checks and then modifyUserInfo, which posts the nick with the stored token;
 * on status 1 it saves the nick locally, sends a local broadcast with action action_flush_talks
 * and finishes with RESULT_OK.
 */
package com.lannovia.tuoba.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNickActivity extends BaseActivity {
	
	private static final String TAG = "ModifyNickActivity";
	private ImageView mImg_back,mImg_del;
	private TextView mTv_back,mTv_save;
	private EditText mEd_nick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nick);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ModifyNickActivity.class.getSimpleName()); // 统计
	}
	private void initViews() {
		mImg_del = (ImageView) findViewById(R.id.img_activity_modifynick_delete);
		mImg_del.setOnClickListener(this);
		mEd_nick = (EditText) findViewById(R.id.ed_activity_modifynick_nick);
		// Starts from the saved nick, which LoginActivity writes on login and this screen rewrites
		// after a successful save.
		mEd_nick.setText(SpUtils.get(this, "user_nick_key", "").toString());
		mTv_save = (TextView) findViewById(R.id.tv_activity_modifynick_save);
		mTv_save.setOnClickListener(this);
		mTv_back = (TextView) findViewById(R.id.tv_activity_modifynick_back);
		mTv_back.setOnClickListener(this);
		mImg_back = (ImageView) findViewById(R.id.img_activity_modifynick_back);
		mImg_back.setOnClickListener(this);
		// 显示EditText光标最后
		mEd_nick.setSelection(mEd_nick.length());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ModifyNickActivity.class.getSimpleName()); // 统计页面结束
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_modifynick_back:
		case R.id.tv_activity_modifynick_back:
			finish();
			break;
		case R.id.tv_activity_modifynick_save:
			// 快速点击丢弃
			if (Utils.isFastDoubleClick()) {
				ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
				break;
			}
			// An empty field, for example right after the clear button, is refused before any
			// request.
			if (TextUtils.isEmpty(mEd_nick.getText().toString())) {
				ToastUtils.showToastByStringId(this, R.string.nick_null);
				break;
			}
			modifyUserInfo(mEd_nick.getText().toString());
			break;
		// Only clears the field; nothing is sent until save is tapped.
		case R.id.img_activity_modifynick_delete:
			mEd_nick.setText("");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the loading dialog, then posts the nick. The response closes it before parsing, so a
	 * rejected status leaves the screen open with the server's message, and a network error closes
	 * it and shows the error text.
	 */
	private void modifyUserInfo(final String nick) {
		createLoadingDialog(); // 显示加载框
		Map<String, String> params = new HashMap<String, String>();
		params.put("nick", nick);
		params.put("token", SpUtils.get(this, "token_key", "").toString());
		HttpUtils.startVolley(new NormalPostRequest("https://api.backend.example/tuoba/checktoken/edituser",new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					closeProgress();
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:
						// The local copy changes only after the server accepts the nick, and
						// before the broadcast, so any receiver reading user_nick_key then gets
						// the new value.
						SpUtils.put(ModifyNickActivity.this,"user_nick_key",nick);
						Intent intent = new Intent();
						intent.setAction("action_flush_talks");
						LocalBroadcastManager.getInstance(ModifyNickActivity.this).sendBroadcast(intent);
						setResult(Activity.RESULT_OK);
						finish();
						break;
					default:
						String message = response.getString("message");
						ToastUtils.showToast(ModifyNickActivity.this, message);
						break;
					}
				} catch (JSONException e) {
					closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgress();
				ToastUtils.showToast(ModifyNickActivity.this, VolleyErrorHelper.getMessage(error,ModifyNickActivity.this));
			}
		}, params),"ModifyNickActivity");
	}
}
