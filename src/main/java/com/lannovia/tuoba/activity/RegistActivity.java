/*
 * Collects an email, password, nickname and sex for a new account and posts them to the
 * createUserAndLogin endpoint. On success it stores the returned user fields in preferences and
 * logs into the chat SDK with the returned id and the hashed password. Only when that chat login
 * succeeds does it open MainActivity and finish. A failed chat login shows a toast and leaves the
 * user on this screen. The back key and both header back controls return to SplashActivity, and
 * onPause cancels requests tagged with TAG.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.EaseMobHelper;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity {
	private EditText mEd_userName;
	private EditText mEd_pwd;
	private EditText mEd_nick;
	private TextView mTv_Man;
	private TextView mTv_Girl;
	/**
	 * Sex value sent to the server: 1 by default (the man button) or 0 for the girl button.
	 * onClick keeps it in step with the highlighted button.
	 */
	private int sex = 1;
	private static final String TAG = "RegistActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(RegistActivity.class.getSimpleName()); // 统计页面
	}
	private void initViews() {
		initCommonHead(true, "", false, getResources().getString(R.string.regist), false, "", this);
		findViewById(R.id.btn_regist_activity_reg).setOnClickListener(this);
		mTv_Man = (TextView) findViewById(R.id.tv_man_regist_activity);
		mTv_Man.setOnClickListener(this);
		mTv_Girl = (TextView) findViewById(R.id.tv_girl_regist_activity);
		mTv_Girl.setOnClickListener(this);

		mEd_userName = (EditText) findViewById(R.id.ed_username_regist_activity);
		// Focus starts on the email field, which is also the account name sent as "name".
		mEd_userName.requestFocus();

		mEd_pwd = (EditText) findViewById(R.id.ed_pwd_regist_activity);
		mEd_nick = (EditText) findViewById(R.id.ed_nick_regist_activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the registration request tagged with TAG, so leaving the screen drops a pending
		// call.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		MobclickAgent.onPageEnd(RegistActivity.class.getSimpleName()); // 统计页面
	}

	/**
	 * The password is hashed with Utils.MD5 before sending. The same hash is saved as pwd_key and
	 * used as the chat login password, so the plain text is never stored or sent.
	 */
	private void regist(String useName, String pwd, String nick) {
		createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", useName);
		final String	md5pwd = Utils.MD5(pwd);
		params.put("password", md5pwd);
		params.put("nick", nick);
		params.put("sex", String.valueOf(sex));
		HttpUtils.startVolley(new NormalPostRequest("https://www.app-server.example/app/user/createUserAndLogin", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeProgress();
				try {
					// Only status "1" counts as success; any other status shows the server's
					// message as a toast.
					if (response.getString("status").equals("1")) {
						SpUtils.put(RegistActivity.this, "isjpushaliaschange", true);
						JSONObject jb = response.getJSONObject("data");
						JSONObject json = jb.getJSONObject("userToken");
						String userName = json.getString("realName");
						String token = json.getString("token");
						String icon = json.getString("photo");
						String nick = json.getString("nick");
						// This local sex comes from the response and shadows the field, so the
						// stored value is what the server returned.
						int sex = json.getInt("sex");

						// 获取环信的参数
						jb.getString("rongToken");
						
						// The stored keys are read by other screens; for example, the recommend
						// list sends token_key as its request token.
						String   id = json.getString("id");

						// 存入用户信息到sp
						SpUtils.put(RegistActivity.this, "userid_key", id);
						SpUtils.put(RegistActivity.this, "username_key", userName);
						SpUtils.put(RegistActivity.this, "token_key", token);
						SpUtils.put(RegistActivity.this, "user_icon_key", icon);
						SpUtils.put(RegistActivity.this, "user_nick_key", nick);
						// The static nickname is set before loginEaseMob because its success
						// callback reads it to update the chat nickname.
						TuobaApplication.currentUserNick = nick;
						SpUtils.put(RegistActivity.this, "user_sex_key", sex);
						SpUtils.put(RegistActivity.this, "pwd_key", md5pwd);

						// The server's user id, not the email, is the chat account name.
						loginEaseMob(id, md5pwd);
					} else {
						closeProgress();
						ToastUtils.showToast(RegistActivity.this,
								response.getString("message"));
					}
				} catch (JSONException e) {
					// A malformed response only closes the dialog and logs the trace; no toast is
					// shown.
					closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgress();
				// VolleyErrorHelper turns the network error into a message for the toast.
				ToastUtils.showToast(RegistActivity.this, VolleyErrorHelper.getMessage(error, RegistActivity.this));
			}
		}, params), TAG);
	}
	/**
	 * 登陆环信
	 * 
	 * @param userName
	 * @param pwd
	 */
	private void loginEaseMob(final String userName, String pwd) {
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(userName, pwd,
				new EMCallBack() {
					// Chat listeners are registered and local groups and conversations are loaded
					// before MainActivity opens.
					@Override
					public void onSuccess() {
						closeProgress();
						EaseMobHelper.getInstance().setCurrentUserName(userName);
						EaseMobHelper.getInstance().registerGroupAndContactListener();
						// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
						// ** manually load all local groups and conversations in case we are auto login
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						// 更新当前用户的nickname
						boolean updatenick = EMChatManager.getInstance()
								.updateCurrentUserNick(TuobaApplication.currentUserNick.trim());
						// A failed nickname update is only logged and does not block navigation.
						if(!updatenick) {
						Log.e("LoginActivity", "update current user nick fail");
						}
						Intent intent = new Intent(RegistActivity.this,
								MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_right_out);

						finish();

					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(final int code, final String message) {

						// The toast and dialog work is posted to the main thread, whichever thread
						// the SDK calls back on. The SDK's message is appended to Login_failed.
						runOnUiThread(new Runnable() {
							public void run() {
								closeProgress();
								Toast.makeText(getApplicationContext(),
										getString(R.string.Login_failed)
												+ message, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});

	}

	/**
	 * 0 highlights the girl button and any other value highlights the man button, swapping
	 * background and text color on both.
	 */
	private void reSetSexImg(int sex) {
		if (sex == 0) {
			mTv_Girl.setBackgroundResource(R.drawable.sex_shape);
			mTv_Girl.setTextColor(getResources().getColor(
					R.color.white));
			mTv_Man.setBackgroundResource(R.drawable.chat_edittext_shape);
			mTv_Man.setTextColor(getResources().getColor(
					R.color.textview_normal));

		} else {
			mTv_Man.setBackgroundResource(R.drawable.sex_shape);
			mTv_Man.setTextColor(getResources().getColor(R.color.white));
			mTv_Girl.setBackgroundResource(R.drawable.chat_edittext_shape);
			mTv_Girl.setTextColor(getResources().getColor(
					R.color.textview_normal));
		}

	}

	/**
	 * 注册环信用户
	 */
	private void createEmobUser(final String username, final String pwd) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// 调用sdk注册方法
					EMChatManager.getInstance().createAccountOnServer(username,
							pwd);
					runOnUiThread(new Runnable() {
						public void run() {
							// 保存用户名
							EaseMobHelper.getInstance().setCurrentUserName(username);
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.Registered_successfully), Toast.LENGTH_LONG)
									.show();

						}
					});

				} catch (final EaseMobException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							int errorCode = e.getErrorCode();
							if (errorCode == -1001) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.network_anomalies),
										Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1015) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.User_already_exists),
										Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1021) {
								// 无权限时不提示
							} else if (errorCode == -1025) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.illegal_user_name),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.Registration_failed)
												+ e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to SplashActivity instead of the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(RegistActivity.this,
					SplashActivity.class);
			startActivity(intent);
			finish();

		}
		return false;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 选择性别是男，
		case R.id.tv_man_regist_activity:
			reSetSexImg(1);
			sex = 1;
			break;
		// 选择性别是女，
		case R.id.tv_girl_regist_activity:
			reSetSexImg(0);
			sex = 0;
			break;
		// 按下完成注册按钮
		case R.id.btn_regist_activity_reg:
    		
			// Taps that Utils.isFastDoubleClick rejects only show a toast, so one tap cannot start
			// two registrations.
			if (Utils.isFastDoubleClick()) {
				ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
				break;
			}

			// Email and password are required, and the email must pass Utils.isEmail. On a bad
			// email, focus returns to the field with the cursor at its end. The nickname may be
			// empty.
			if (TextUtils.isEmpty(mEd_userName.getText().toString())
					|| TextUtils.isEmpty(mEd_pwd.getText().toString())) {
				ToastUtils.showToast(this, getResources().getString(R.string.nick_null));
				break;
			} else {
				if (!Utils.isEmail(mEd_userName.getText().toString())) {
					mEd_userName.requestFocus();
					mEd_userName.setSelection(mEd_userName.getText().length());
					ToastUtils.showToast(this, getResources().getString(R.string.email_wrong));
					break;
				}
			}

			String userName = mEd_userName.getText().toString();
			String userPwd = mEd_pwd.getText().toString();
			String userNick = mEd_nick.getText().toString();
			// 发起注册
			regist(userName, userPwd, userNick);

			break;
		// The header back controls also go to SplashActivity, matching the back key.
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			Intent intent_back = new Intent(RegistActivity.this, SplashActivity.class);
			startActivity(intent_back);
			finish();
			break;


		}

	}
}
