/*
 * Lets the user change their login password. A tap on the header's save action runs onClick's
 * checks in order: the new, old and repeat fields must be non-empty, the repeat must equal the new
 * password, and the MD5 of the old password must equal the hash stored under pwd_key. Only then
 * does modifyPwd post the MD5 of the new password, with the stored token, to the editpwd endpoint.
 * On status 1 it replaces the stored hash, shows a toast and closes. The forget-password row opens
 * ForgetPwdActivity, and the header back views close the screen.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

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

/**
 * 修改登录密码
 *
 */

public class ModifyPwdActivity extends BaseActivity {

    /**
     * Bound in initViews and read only when save is tapped; none of them is cleared after a failed
     * attempt.
     */
    private EditText mEd_newpwd;
    private EditText mEd_oldpwd;
    private EditText mEd_repeatpwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypwd);
        initViews();
    }

    private void initViews() {
        // This activity is passed as the click listener, and onClick handles the header's back and
        // operate view ids, so the save tap arrives as tv_common_head_operate.
        initCommonHead(false, getResources().getString(R.string.save), false, getResources().getString(R.string.frgment_mine_modify_pwd), false, "", this);
        mEd_oldpwd = (EditText) findViewById(R.id.ed_oldpwd_activity);
        mEd_newpwd = (EditText) findViewById(R.id.ed_newpwd_activity);
        mEd_repeatpwd = (EditText) findViewById(R.id.ed_repeat_newpwd_activity);

        LinearLayout mLy_forget_pwd = (LinearLayout) findViewById(R.id.ly_modifypwd_forgetpwd);
        mLy_forget_pwd.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same simple class name, so the analytics page
        // span opens and closes on one key.
        MobclickAgent.onPageStart(ModifyPwdActivity.class.getSimpleName());
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ModifyPwdActivity.class.getSimpleName());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onStop() {
        super.onStop();
    }

    private void modifyPwd() {
        // The loading dialog opens before the request, and each callback path below closes it with
        // closeProgress.
        createLoadingDialog();

        Map<String, String> params = new HashMap<>();
        // Hashed once into a final local so the success callback stores exactly the value that was
        // sent. Only the new password goes to the server; the old one is checked locally in
        // onClick.
        final String md5pwd = Utils.MD5(mEd_newpwd.getText().toString());
        params.put("password", md5pwd);
        // The session token comes from the stored preferences under token_key.
        params.put("token", SpUtils.get(this, "token_key", "").toString());

        // "modifypwd" is the tag handed to HttpUtils along with the request.
        HttpUtils.startVolley(
                new NormalPostRequest(
                        "https://api.service.example/app/checktoken/editpwd",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                closeProgress();

                                try {
                                    String ret = response.getString("status");

                                    // The status arrives as a string and is parsed to an int; only
                                    // 1 is treated as success.
                                    switch (Integer.valueOf(ret)) {
                                        case 1:
                                            // Replacing the stored hash means the next
                                            // old-password check in onClick compares against this
                                            // new password.
                                            SpUtils.put(ModifyPwdActivity.this, "pwd_key", md5pwd);

                                            ToastUtils.showToastByStringId(ModifyPwdActivity.this, R.string.modify_pwd_success);
                                            finish();
                                            break;
                                        default:
                                            // For any other status the server's message text is
                                            // shown, and the screen stays open so the user can
                                            // edit and retry.
                                            String message = response.getString("message");
                                            // 错误处理
                                            ToastUtils.showToast(ModifyPwdActivity.this, message);
                                            break;
                                    }

                                } catch (JSONException e) {
                                    closeProgress();
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                closeProgress();
                                // Network and HTTP failures are turned into user-facing text by
                                // VolleyErrorHelper.
                                ToastUtils.showToast(ModifyPwdActivity.this, VolleyErrorHelper.getMessage(error, ModifyPwdActivity.this));
                            }
                        }, params
                ),
                "modifypwd"
        );
    }

    private void modifyEasyMobPwd() {


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_modifypwd_forgetpwd:
                Intent intent = new Intent(ModifyPwdActivity.this, ForgetPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.img_common_head_back:
            case R.id.tv_common_head_back:
                finish();
                break;
            case R.id.tv_common_head_operate:

                // A second tap arriving too soon after the first is rejected, so one burst of taps
                // cannot start two requests.
                if (Utils.isFastDoubleClick()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
                    return;
                }

                // The order of these checks decides which field gets focus: new, old, repeat, then
                // mismatch, then the old-password hash, and each check returns at its first
                // failure.
                if (TextUtils.isEmpty(mEd_newpwd.getText().toString())) {
                    ToastUtils.showToastByStringId(this, R.string.new_pwd_null);
                    mEd_newpwd.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(mEd_oldpwd.getText().toString())) {
                    ToastUtils.showToastByStringId(this, R.string.old_pwd_null);
                    mEd_oldpwd.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(mEd_repeatpwd.getText().toString())) {
                    ToastUtils.showToastByStringId(this, R.string.repeat_pwd_null);
                    mEd_repeatpwd.requestFocus();
                    return;
                }

                // Plain string equality, so case and spaces count; for example "abc " and "abc" do
                // not match.
                if (!mEd_repeatpwd.getText().toString().equals(mEd_newpwd.getText().toString())) {
                    ToastUtils.showToastByStringId(this, R.string.repeat_pwd_not_equal);
                    mEd_repeatpwd.requestFocus();
                    return;
                }
                // Done without the network: the MD5 of the typed old password must equal the hash
                // kept under pwd_key. If nothing is stored, this check fails for any non-empty
                // input.
                if (!Utils.MD5(mEd_oldpwd.getText().toString()).equals(SpUtils.get(this, "pwd_key", "").toString())) {
                    ToastUtils.showToastByStringId(this, R.string.old_pwd_incorrect);
                    mEd_oldpwd.requestFocus();
                    return;
                }
                // Reached only after every check above has passed.
                modifyPwd();

                break;
        }
    }
}
