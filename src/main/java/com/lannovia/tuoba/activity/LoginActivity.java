/*
 * Signs a user in with a name and password, then prepares local data before opening the main
 * screen. A click on the login button calls login, which posts the name and the Utils.MD5 value of
 * the password; on status 1 it saves the returned user fields through SpUtils and passes the user
 * id and hashed password to loginEaseMob for the chat login. When the chat login succeeds,
 * getAttentionUsersList and insertGroupInfo run on the UI thread, and insertGroupInfo either
 * stores the user's groups through getMyGroupData or goes straight to goHome. Several of these
 * callbacks call createLoadingDialog and closeProgress, so one loading dialog is shared across the
 * chained requests.
 */
package com.lannovia.tuoba.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	private static final String TAG = "LoginActivity";
	
    private Button mBtn_Login;
    private TextView mTv_forget_pwd;
    private EditText mEd_userName,mEd_pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// umeng 统计，开启统计activity
		MobclickAgent.onPageStart(LoginActivity.class.getSimpleName());
	}
	
	/**
	 * Builds the header with the login title, sends clicks on the button and the forgot-password
	 * link to onClick, and may prefill the name field.
	 */
	private void initViews() {
		initCommonHead(true, "", false,
				getResources().getString(R.string.login), false,
				"", this);
		mBtn_Login = (Button) findViewById(R.id.btn_LoginActivity_login);
		mBtn_Login.setOnClickListener(this);
		mTv_forget_pwd = (TextView) findViewById(R.id.tv_loginactivity_forget_pwd);
		mTv_forget_pwd.setOnClickListener(this);
		mEd_userName = (EditText) findViewById(R.id.ed_LoginActivity_username);
		mEd_pwd = (EditText) findViewById(R.id.ed_LoginActivity_pwd);
		// A name saved by an earlier successful login is filled in and focus moves to the password
		// field; that saved value is the realName field of the last login response, not the text
		// typed here.
		if(!TextUtils.isEmpty(SpUtils.get(this, "username_key", "").toString())) {
			mEd_userName.setText(SpUtils.get(this, "username_key", "").toString());
			mEd_pwd.requestFocus();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only requests tagged "LoginActivity" are dropped, which is the tag login uses; the
		// attention and group requests carry their own tags and are not matched by this call.
		TuobaApplication.getInstance().cancelPendingRequests("LoginActivity");
		// umeng 统计，结束activity
		MobclickAgent.onPageEnd(LoginActivity.class.getSimpleName());
	}
	
	/**
	 * Shows the loading dialog and posts the typed name with the hashed password. On status 1 the
	 * dialog stays open because the chat login and data loading continue from here; each other
	 * outcome closes it.
	 */
	private void login(String useName,String pwd) {
		createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", useName);
		// The same hashed value is sent here, saved under pwd_key and used as the chat login
		// password, so the three match.
		final String md5pwd = Utils.MD5(pwd);
		params.put("password", md5pwd);
		HttpUtils.startVolley(new NormalPostRequest(
				"https://api.backend.example/tuoba/user/login", new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String ret = response.getString("status");
							// Status 1 means the sign-in worked; any other value shows the
							// server's message and leaves the user on this screen.
							switch (Integer.valueOf(ret)) {
							case 1:
								// Every field is read before anything is saved, so a missing key
								// throws JSONException with nothing stored, and the catch below
								// only closes the dialog without a message.
								JSONObject json = response.getJSONObject("data").getJSONObject("userToken");
								String userName = json.getString("realName");
								String token = json.getString("token");
								String icon = json.getString("photo");
								String nick = json.getString("nick");
								int sex = json.getInt("sex");
								String id = json.getString("id");
								SpUtils.put(LoginActivity.this, "isjpushaliaschange", true);
								SpUtils.put(LoginActivity.this, "isjpushtagchange", true);
								SpUtils.put(LoginActivity.this, "userid_key", id);
								// 实名
								SpUtils.put(LoginActivity.this, "username_key", userName);
								SpUtils.put(LoginActivity.this, "token_key", token);
								SpUtils.put(LoginActivity.this, "user_icon_key", icon);
								SpUtils.put(LoginActivity.this, "user_nick_key", nick);
								// The nick is also kept in TuobaApplication.currentUserNick
								// because the success callback in loginEaseMob reads it from there
								// to update the chat nick, so it has to be set before loginEaseMob
								// runs.
								TuobaApplication.currentUserNick = nick;
								SpUtils.put(LoginActivity.this, "user_sex_key", sex);
								// 保存加密后的密码
								SpUtils.put(LoginActivity.this, "pwd_key", md5pwd);
								// The chat login uses the server user id, not the typed name, as
								// its user name.
								loginEaseMob(id, md5pwd);
								break;
							default:
								closeProgress();
								String message = response.getString("message");
								ToastUtils.showToast(LoginActivity.this, message);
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
						// A network or server error closes the dialog and shows the error text;
						// nothing has been saved at this point.
						ToastUtils.showToast(LoginActivity.this, VolleyErrorHelper.getMessage(error,LoginActivity.this));
					}
				}, params), "LoginActivity");
	}
	
	/**
	 * Logs into the chat service with the user id and hashed password. Work that touches views or
	 * starts the follow-up requests is posted with runOnUiThread from the callbacks.
	 */
	private void loginEaseMob(final String userName,String pwd) {
		 EMChatManager.getInstance().login(
                 userName, 
                 pwd, 
                 new EMCallBack() {//回调
			@Override
			public void onSuccess() {
				// The current user name recorded here is the server user id passed in.
				EaseMobHelper.getInstance().setCurrentUserName(userName);
				// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
                EaseMobHelper.getInstance().registerGroupAndContactListener();
                EMGroupManager.getInstance().loadAllGroups();
                EMChatManager.getInstance().loadAllConversations();
                //更新当前用户的nickname
                boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(TuobaApplication.currentUserNick.trim());
                // A failed nick update is only logged; login continues.
                if (!updatenick) {
                    Log.e("LoginActivity", "update current user nick fail");
                }
                // Both calls start together: the attention list loads while insertGroupInfo
                // decides whether to load groups or open the main screen, so navigation does not
                // wait for the attention list.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run () {
                    	getAttentionUsersList();
                    	insertGroupInfo();
                    }
                });
			}
			@Override
			public void onProgress(int progress, String status) {}
			@Override
			public void onError(int code, final String message) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgress();
						Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message,
			                    Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }
	
	/**
	 * Uses the row count of table_group_info to test whether groups were already stored: zero
	 * starts getMyGroupData, which opens the main screen itself after its response; otherwise the
	 * main screen opens at once.
	 */
	protected void insertGroupInfo() {
		if(TuobaApplication.getInstance().getMyDao().queryCount("table_group_info") == 0) {
			getMyGroupData();
		} else {
			closeProgress();
			goHome();
		}
	}
	/**
	 * Fetches the ids of followed users in one page (begin 0, size 20000) and saves them as one
	 * comma-terminated string. For ids 5 and 9 the stored value is "5,9,"; an empty array stores
	 * an empty string. A parse failure leaves the earlier stored value as it was, and a network
	 * error only closes the dialog.
	 */
	private void getAttentionUsersList() {
		createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SpUtils.get(this, "token_key", "").toString());
		params.put("begin", "0");
		params.put("size", "20000");
		HttpUtils.startVolley(new NormalPostRequest(
				"https://api.backend.example/tuoba/attentionuser/attentions", new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// This closes the shared loading dialog even if the group request started
						// by insertGroupInfo is still running.
						closeProgress();
						try {
							JSONObject jb = response.getJSONObject("data");
							JSONArray array = jb.getJSONArray("attentionUsers");
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								String attentUserId = json.getString("attent_user");
								sb.append(attentUserId+",");
							}
							SpUtils.put(LoginActivity.this, "attend_user_ids_key", sb.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						closeProgress();
					}
				}, params), "getAttentionUsersList");
	}
		
	/**
	 * finish removes this screen so that going back from MainActivity does not return to the login
	 * form.
	 */
	private void goHome() { // go to MainActivity
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		finish();
	}
	
	/**
	 * Loads the user's groups (type 1) with their members, writing one row per distinct member
	 * into table_user_info and one row per group into table_group_info. Image columns hold the
	 * domain prefix from the response joined to the relative path. It opens no dialog of its own
	 * and relies on the one already showing.
	 */
	private void getMyGroupData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SpUtils.get(this, "token_key", "").toString());
		params.put("type", "1");
		HttpUtils.startVolley(new NormalPostRequest(
				"https://api.backend.example/tuoba/group/myGroups", new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jb = response.getJSONObject("data");
							String userPhotoPre = jb
									.getString("userPhotosDomainName");
							String groupPhotoPre = jb
									.getString("titleDomainName");
							JSONArray array = jb.getJSONArray("users");
							// Maps each group id to its member ids joined with commas, built from
							// the flat users array: rows (g1,u1), (g1,u2), (g2,u1) give g1 the
							// value "u1,u2" and g2 the value "u1".
							HashMap<String, String> groupMemberIds = new HashMap<String, String>();
							// 已写入的用户id，以逗号分隔
							StringBuilder users_sb = new StringBuilder(",");
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								String user_id = json.getString("user_id");
								String nickName = json.getString("nick");
								String photo = json.getString("photo");
								String sex = json.getString("sex");
								String group_id = json.getString("group_id");
								if (TextUtils.isEmpty(groupMemberIds.get(group_id))) {
									groupMemberIds.put(group_id, user_id);
								} else {
									groupMemberIds.put(group_id, groupMemberIds.get(group_id) + ","
											+ user_id);
								}

								// A user in several groups appears once per group in the array but
								// is inserted into table_user_info only the first time.
								if (!users_sb.toString().contains("," + user_id + ",")) {
									ContentValues values = new ContentValues();
									values.put("_id",
											user_id);
									values.put("user_nick",
											nickName);
									values.put("user_icon",
											userPhotoPre + photo);
									values.put("user_sex",
											sex);
									TuobaApplication
											.getInstance()
											.getMyDao()
											.insertData("table_user_info",
													values);
									users_sb.append(user_id + ",");
								}
							}
							
							JSONArray groupArray = jb.getJSONArray("groups");

							for (int i = 0; i < groupArray.length(); i++) {
								JSONObject json = groupArray.optJSONObject(i);
								String group_name = json.getString("group_name");
								String id = json.getString("group_id");
								String easemob_group_id = json.getString("easemobId");
								String title_id = json.getString("title_id");
								String group_photo_url = json
										.getString("group_photo_url");
								String release_time = json.getString("release_time");
								String self_introduce = json.getString("say_hello");
								// Null when the users array has no entry for this group, so the
								// group_members column then gets null.
								String groupMembers = groupMemberIds.get(id);
								
								ContentValues group_values = new ContentValues();
								group_values.put(
										"_id", id);
								group_values.put(
										"easemob_group_id", easemob_group_id);
								group_values.put(
										"group_nick",
										group_name);
								group_values.put(
										"group_icon",
										groupPhotoPre + group_photo_url);
								group_values.put(
										"group_members",
										groupMembers);
								group_values.put(
										"end_date",
										release_time);
								group_values.put(
										"group_category",
										title_id);
								group_values.put(
										"self_introduce_in_group",
										self_introduce);
								TuobaApplication
										.getInstance()
										.getMyDao()
										.insertData("table_group_info",
												group_values);
							}
							groupMemberIds.clear();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 解析成功或失败都跳转首页
						closeProgress();
						goHome();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the login screen stays open with the dialog closed,
						// while the token and user data saved by login remain stored.
						closeProgress();
						Toast.makeText(LoginActivity.this, VolleyErrorHelper.getMessage(error, LoginActivity.this), Toast.LENGTH_LONG).show();
					}
				}, params),"getMyGroupData");
	}
	private void testLinshi() {
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		finish();
	}
	/**
	 * Back opens SplashActivity and finishes this screen; false is returned for every key, back
	 * included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
			finish();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_loginactivity_forget_pwd:
			// 忘记密码，跳转ForgetPwdActivity
			Intent intent = new Intent(this,ForgetPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_LoginActivity_login:
			// A tap that Utils.isFastDoubleClick flags is rejected with a toast so one login does
			// not send two requests.
			if(Utils.isFastDoubleClick()) {
				ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
				break;
			}
			// Both fields must be non-empty; the raw password text is passed on and hashed inside
			// login.
			if(!TextUtils.isEmpty(mEd_userName.getText().toString()) && !TextUtils.isEmpty(mEd_pwd.getText().toString())) {
				String userName = mEd_userName.getText().toString();
				String userPwd = mEd_pwd.getText().toString();
				login(userName, userPwd);
			} else {
				ToastUtils.showToast(this, "not null");
			}
			break;
		// The header back controls go to SplashActivity, the same as the back key.
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			Intent intent_back = new Intent(this,SplashActivity.class);
			startActivity(intent_back);
			finish();
			break;
		}
		
	}
}
