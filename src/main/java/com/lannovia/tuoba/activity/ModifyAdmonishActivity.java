/*
 * Lets the user edit a target text and save it to the server. initViews sets up the header with a
 * save action, the text field and a counter label that MyTextWathcer refreshes after each edit.
 * Tapping save runs the fast-click and empty checks, then modifyUserInfo posts the text with the
 * stored token; on status 1 the text is saved locally under useradmonish_key and the screen
 * finishes with RESULT_OK.
 */
package com.lannovia.tuoba.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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

public class ModifyAdmonishActivity extends BaseActivity {
	
	private static final String TAG = "ModifyAdmonishActivity";
	private EditText mEd_admonish;
	private TextView mTv_limited;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_admonish);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(ModifyAdmonishActivity.class.getSimpleName()); // 统计页面
	}
	private void initViews() {
		initCommonHead(false, getResources().getString(R.string.save), false, getResources().getString(R.string.my_target), false, "", this);
		// The counter is filled from the text_length_limit string with the current length and
		// "40"; 12 characters gives the values 12 and "40". The 40 is only displayed, and this
		// code does not cap the length.
		mTv_limited = (TextView) findViewById(R.id.tv_admonish_text_count);
		mEd_admonish = (EditText) findViewById(R.id.ed_activity_modifyadmonish_nick);
		// Puts the cursor after any text the field already holds.
		mEd_admonish.setSelection(mEd_admonish.length());
		TextWatcher watcher = new MyTextWathcer();
		mEd_admonish.addTextChangedListener(watcher);
		// 显示已输入字数和字数上限
		mTv_limited.setText(String.format(getResources().getString(R.string.text_length_limit),mEd_admonish.getText().toString().length(),"40"));
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ModifyAdmonishActivity.class.getSimpleName()); // 统计页面结束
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
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			finish();
			break;
		case R.id.tv_common_head_operate:
			// 快速点击丢弃
			if (Utils.isFastDoubleClick()) {
				ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
				break;
			}
			// Empty text is refused with the nick_null message before any request is sent.
			if (TextUtils.isEmpty(mEd_admonish.getText().toString())) {
				ToastUtils.showToastByStringId(this, R.string.nick_null);
				break;
			}
			modifyUserInfo(mEd_admonish.getText().toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the loading dialog and posts the text with the stored token. The response closes the
	 * dialog before parsing, so a rejected status leaves the screen open with the server's message
	 * for another try, and a network error shows the error text.
	 */
	private void modifyUserInfo(final String admonish) {
		createLoadingDialog(); // 显示加载框
		Map<String, String> params = new HashMap<String, String>();
		params.put("targetContent", admonish);
		params.put("token", SpUtils.get(this, "token_key", "").toString());
		HttpUtils.startVolley(new NormalPostRequest("https://api.backend.example/tuoba/checktoken/editUserTarget",new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeProgress();
				try {
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:
						SpUtils.put(ModifyAdmonishActivity.this,"useradmonish_key",admonish);
						// RESULT_OK is set only on status 1; leaving through the back controls
						// finishes without setting a result.
						setResult(Activity.RESULT_OK);
						finish();
						break;
					default:
						String message = response.getString("message");
						ToastUtils.showToast(ModifyAdmonishActivity.this, message);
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
				ToastUtils.showToast(ModifyAdmonishActivity.this, VolleyErrorHelper.getMessage(error,ModifyAdmonishActivity.this));
			}
		}, params),"ModifyAdmonishActivity");
	}
	
	// 监听输入内容的字数变化
	private class MyTextWathcer implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		/**
		 * Only this callback does work: it recounts the whole text, so pasted and deleted
		 * characters change the count the same way typed ones do.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// 监听字数变换，显示已输入字数
			mTv_limited.setText(String.format(getResources().getString(R.string.text_length_limit),s.toString().length(),"40"));
		}

	}
}
