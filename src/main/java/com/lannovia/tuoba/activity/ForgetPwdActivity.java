/*
 * Lets a user request a password reset by email. onClick first rejects rapid repeat taps, then an
 * empty or malformed address, and only after that calls getPwd. getPwd shows a loading dialog and
 * posts the email through Volley, tagged with TAG. On status 1 it clears the stored token_key,
 * shows the result text and starts a 5 second countdown that closes the screen; any other status
 * shows the server's message instead. onPause cancels the countdown and the pending requests
 * tagged with TAG, so leaving the screen stops the auto-close.
 */
package com.lannovia.tuoba.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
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
 * 重设密码界面
 */
public class ForgetPwdActivity extends BaseActivity {
    private EditText mEd_Email;
    private Button mBtn_get_pwd;
    private TextView mTv_Result;
    /**
     * Created only after a successful reset response and null until then, which is why onPause
     * checks it before cancelling.
     */
    private CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window feature requests once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 没有标题
        setContentView(R.layout.activity_forget_pwd);
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the tracked page span covers the time the screen is
        // in front.
        MobclickAgent.onPageStart(ForgetPwdActivity.class.getSimpleName());
    }

    private void initViews() {

        // Passing this as the listener is what routes the common header's back views to the
        // img_common_head_back and tv_common_head_back cases in onClick.
        initCommonHead(true, "", false, getResources().getString(R.string.reply_pwd), false, "", this);
        // Despite its id, onClick treats this button as the trigger for the reset request, not as
        // a back action.
        mBtn_get_pwd = (Button) findViewById(R.id.btn_forget_pwd_activity_back);
        mBtn_get_pwd.setOnClickListener(this);
        mTv_Result = (TextView) findViewById(R.id.tv_forget_pwd_result);
        mEd_Email = (EditText) findViewById(R.id.ed_em_forget_pwd_activity);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
        // Uses the same TAG that getPwd hands to startVolley, so an in-flight reset request is
        // cancelled when the screen goes to the background.
        TuobaApplication.getInstance().cancelPendingRequests(TAG);
        MobclickAgent.onPageEnd(ForgetPwdActivity.class.getSimpleName());
    }

    /**
     * Shared by request tagging in getPwd and cancellation in onPause; changing it in only one
     * place would leave requests uncancelled.
     */
    private static final String TAG = "ForgetPwdActivity";

    private void getPwd() {
        // 显示进度条
        createLoadingDialog();

        Map<String, String> params = new HashMap<String, String>();
        // Sent exactly as typed; onClick has already checked that it is non-empty and passes
        // Utils.isEmail.
        params.put("email", mEd_Email.getText().toString());

        HttpUtils.startVolley(new NormalPostRequest("https://www.reset-service.example/app/user/forgetpwd", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // 关闭加载进条
                closeProgress();
                // 获得返回结果
                try {
                    // status arrives as a string and is parsed with Integer.valueOf; a missing
                    // status or message key ends in the JSONException branch below.
                    String ret = response.getString("status");
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            // Status 1 means the reset was accepted, and the stored token_key
                            // entry is removed before the countdown starts.
                            SpUtils.remove(ForgetPwdActivity.this, "token_key");
                            break;
                        default:
                            // Returning here leaves the screen open, so the user can correct the
                            // address and try again.
                            String message = response.getString("message");// 获取提示语
                            ToastUtils.showToast(ForgetPwdActivity.this, message);
                            return;
                    }
                    // The result text and the 5 second countdown run only after status 1.
                    mTv_Result.setVisibility(View.VISIBLE);
                    // 显示提示信息
                    timer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division turns the remaining milliseconds into whole seconds
                            // for the reset_pwd_email format argument, e.g. 3999 ms shows 3.
                            mTv_Result.setText(getResources()
                                    .getString(R.string.reset_pwd_email, millisUntilFinished / 1000));
                        }

                        // Runs after about 5 seconds unless onPause cancelled the timer first, in
                        // which case the screen stays open.
                        @Override
                        public void onFinish() {
                            // 关闭当前页
                            finish();
                        }
                    };
                    timer.start();
                } catch (JSONException e) {
                    // 关闭加载进条
                    closeProgress();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 关闭加载进条
                closeProgress();
                ToastUtils.showToast(ForgetPwdActivity.this, VolleyErrorHelper.getMessage(error, ForgetPwdActivity.this));
            }
        }, params), TAG);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget_pwd_activity_back:
                // Checked first, so a quick second tap only shows a warning and never sends a
                // duplicate request.
                if (Utils.isFastDoubleClick()) {
                    ToastUtils.showToast(ForgetPwdActivity.this, getResources().getString(R.string.not_too_fast_click));
                } else {
                    // Validation order is empty check, then email format, then the request; each
                    // failure shows a toast and sends nothing.
                    if (TextUtils.isEmpty(mEd_Email.getText().toString()))
                        ToastUtils.showToast(ForgetPwdActivity.this, "not null");
                    else if (!Utils.isEmail(mEd_Email.getText().toString()))
                        ToastUtils.showToastByStringId(ForgetPwdActivity.this,R.string.email_wrong);
                    else
                        getPwd();
                }
                break;
            case R.id.img_common_head_back:
            case R.id.tv_common_head_back:
                finish();
                break;
        }


    }
}
