/*
 * Shows the signed-in user's profile (avatar, nickname, sex and target text), read from stored
 * preferences through SpUtils, and lets the user change each item. An avatar change runs through a
 * popup: camera and pick results are forwarded to it from onActivityResult, the crop result saves
 * the image and has the popup upload it, and its upload listener keeps the returned URL in
 * mFileUrl and calls modifyUserInfo(1, 0). A sex change uses a second popup whose rows call
 * modifyUserInfo(3, x) only when the choice differs from the stored value. Nickname and target are
 * edited in other activities started for result, and their labels are re-read from preferences on
 * RESULT_OK. Opening either popup dims the window, and each popup's dismiss listener restores it.
 */
package com.lannovia.tuoba.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.ResPonseCodeConstant;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.popupwindow.PopupWindowSelectUserIcon;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImageUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.ScreenUtils;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserInfoActivity extends BaseActivity {

    /**
     * The avatar view; it also serves as the anchor view for showing both popups.
     */
    private CircleImageView mImg_icon;
    private TextView mTv_MyTarget;
    private TextView mTv_nick;
    private TextView mTv_sex;

    private static final String TAG = "ModifyUserInfoActivity";
    /**
     * URL of the uploaded avatar. The upload listener sets it before calling modifyUserInfo(1, …),
     * which sends it and then stores and displays it on success.
     */
    private String mFileUrl;
    /**
     * Path of the saved cropped image that is handed to the upload.
     */
    private String mFilePath;
    /**
     * Rebuilt each time the avatar row is tapped. onActivityResult forwards camera, pick and crop
     * results to it, so it must exist by the time those results return.
     */
    private PopupWindowSelectUserIcon mSelectPicPopupWindow;
    /**
     * Rebuilt each time the sex row is tapped; either choice row dismisses it in onClick.
     */
    private PopupWindow mSexPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_userinfo);
        // This activity is the header click listener, and onClick handles the header back ids.
        initCommonHead(true, "", false, getResources().getString(R.string.user_info), false, "", this);
        initViews();
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ModifyUserInfoActivity.class.getSimpleName());
    }

    private void initViews() {
        mTv_MyTarget = (TextView) findViewById(R.id.tv_modifyuserinfoActivity_admo);
        // Falls back to the default target string when nothing is stored, whereas the refresh
        // after editing the target falls back to an empty string.
        mTv_MyTarget.setText(SpUtils.get(this, "useradmonish_key", getResources().getString(R.string.default_target_tuoba)).toString());

        LinearLayout mLy_icon = (LinearLayout) findViewById(R.id.ly_modifyuserinfoActivity_icon);
        mLy_icon.setOnClickListener(this);

        LinearLayout mLy_sex = (LinearLayout) findViewById(R.id.ly_modifyuserinfoActivity_sex);
        mLy_sex.setOnClickListener(this);

        LinearLayout mLy_nick = (LinearLayout) findViewById(R.id.ly_modifyuserinfoActivity_nick);
        mLy_nick.setOnClickListener(this);

        LinearLayout mLy_target = (LinearLayout) findViewById(R.id.ly_modifyuserinfoActivity_admo);
        mLy_target.setOnClickListener(this);

        mImg_icon = (CircleImageView) findViewById(R.id.img_modifyuserinfoActivity_icon);
        mImg_icon.setOnClickListener(this);
        // Shows the stored avatar URL; the numeric and flag arguments are passed through to
        // ImgLoaderMgr as they stand.
        ImgLoaderMgr.getInstance(this).display(
                this,
                mImg_icon,
                SpUtils.get(this, "user_icon_key", "").toString(),
                0, 0, 3,
                null,
                false);

        mTv_nick = (TextView) findViewById(R.id.tv_modifyuserinfoActivity_nick);
        mTv_nick.setText(SpUtils.get(this, "user_nick_key", "").toString());

        mTv_sex = (TextView) findViewById(R.id.tv_modifyuserinfoActivity_sex);
        // The stored value is parsed from its string form; 1, which is also the default when
        // unset, shows male, and any other number shows female.
        mTv_sex.setText(Integer.valueOf(SpUtils.get(this, "user_sex_key", 1).toString()) == 1 ? getResources().getString(R.string.male) : getResources().getString(R.string.female));
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ModifyUserInfoActivity.class.getSimpleName());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onStop() {
        super.onStop();
    }

    private void initSelectPicPopupWindow() {
        View popupWindowView = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popupwindow_select_pic_from_layout, null);

        // Sized to the full screen width and one third of the screen height, and shown at the
        // bottom of the window.
        mSelectPicPopupWindow = new PopupWindowSelectUserIcon(this, popupWindowView, ScreenUtils.getScreenWidth(this),
                ScreenUtils.getScreenHeight(this) / 3, true);

        // A PopupWindow needs a background so that outside touches and the back key can dismiss it
        // on older platform versions.
        mSelectPicPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mSelectPicPopupWindow.setAnimationStyle(R.style.AnimBottom);
        mSelectPicPopupWindow.showAtLocation(mImg_icon, Gravity.BOTTOM, 0, 0);

        mSelectPicPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Runs however the popup closes and undoes the dimming applied in onClick.
                setActivityBgDarkOrLight(2);
            }
        });

        mSelectPicPopupWindow.setFileUpLoadSuccessListener(new PopupWindowSelectUserIcon.FileUpLoadSuccessListener() {

            @Override
            public void uploadFileSuccess(int responseCode, String message, String mUploadFileTag) {

                // Success requires both the tag this activity passed to toUploadFile (its simple
                // class name) and response code 1. In that case the message carries the uploaded
                // file's URL.
                if (mUploadFileTag.equals(ModifyUserInfoActivity.class.getSimpleName()) && responseCode == 1) {
                    // 头像上传成功，更新头像地址
                    mFileUrl = message;
                    modifyUserInfo(1, 0);
                } else {
                    // Closes the loading dialog opened when the crop result arrived.
                    closeProgress();
                    ToastUtils.showToastByStringId(ModifyUserInfoActivity.this, R.string.upload_pic_failed);
                }
            }
        });
    }

    private void initModifySexPopupWindow() {
        View popupWindowView = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popupwindow_modify_sex, null);

        // Two thirds of the screen width with wrapped height; the last constructor argument makes
        // the popup focusable.
        this.mSexPopupWindow = new PopupWindow(popupWindowView, ScreenUtils.getScreenWidth(this) * 2 / 3,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.mSexPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.mSexPopupWindow.setAnimationStyle(R.style.AnimLeftRight);
        this.mSexPopupWindow.showAtLocation(mImg_icon, Gravity.CENTER, 0, 0);
        this.mSexPopupWindow.setOutsideTouchable(true);

        ImageView male = (ImageView) popupWindowView.findViewById(R.id.img_popupwindow_modify_sex_male_select);
        ImageView female = (ImageView) popupWindowView.findViewById(R.id.img_popupwindow_modify_sex_female_select);
        // Casts the stored value straight to int. A stored 1 shows the male check mark and 0 the
        // female one; any other value shows neither.
        male.setVisibility((int) SpUtils.get(this, "user_sex_key", 1) == 1 ? View.VISIBLE : View.GONE);
        female.setVisibility((int) SpUtils.get(this, "user_sex_key", 1) == 0 ? View.VISIBLE : View.GONE);

        RelativeLayout rl_male = (RelativeLayout) popupWindowView.findViewById(R.id.rl_popupwindow_male);
        RelativeLayout rl_female = (RelativeLayout) popupWindowView.findViewById(R.id.rl_popupwindow_female);

        // The row taps reach onClick as rl_popupwindow_male and rl_popupwindow_female.
        rl_male.setOnClickListener(this);
        rl_female.setOnClickListener(this);

        mSexPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                setActivityBgDarkOrLight(2);
            }
        });
    }

    /**
     * modifyField 1 sends the avatar URL from mFileUrl and ignores sex; 3 sends sex, for example a
     * female choice calls modifyUserInfo(3, 0) and posts sex "0". Any other value posts only the
     * token.
     */
    private void modifyUserInfo(final int modifyField, final int sex) {
        Map<String, String> params = new HashMap<>();

        switch (modifyField) {
            case 1:
                // 头像
                params.put("img_url", mFileUrl);
                break;
            case 3:
                // 修改性别
                params.put("sex", String.valueOf(sex));
                break;
        }

        // The token is sent with every field change.
        params.put("token", SpUtils.get(this, "token_key", "").toString());

        HttpUtils.startVolley(
                new NormalPostRequest(
                        "https://api.service.example/app/checktoken/edituser",
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    // Closes the dialog that the caller opened, from the sex rows
                                    // in onClick or from the crop result.
                                    closeProgress();
                                    String ret = response.getString("status");

                                    switch (Integer.valueOf(ret)) {
                                        case 1:
                                            // 请求成功
                                            switch (modifyField) {
                                                // On success the new URL is stored, then the local
                                                // "action_flush_talks" broadcast tells any
                                                // registered receivers to reload, then the avatar
                                                // view is redrawn from the new URL.
                                                case 1:
                                                    // 头像
                                                    SpUtils.put(ModifyUserInfoActivity.this, "user_icon_key", mFileUrl);

                                                    // 通知刷新说说
                                                    Intent intent = new Intent();
                                                    intent.setAction("action_flush_talks");
                                                    LocalBroadcastManager.getInstance(ModifyUserInfoActivity.this).sendBroadcast(intent);

                                                    ImgLoaderMgr.getInstance(ModifyUserInfoActivity.this).display(
                                                            ModifyUserInfoActivity.this,
                                                            mImg_icon,
                                                            mFileUrl,
                                                            0, 0, 3,
                                                            null,
                                                            false);
                                                    break;
                                                case 3:
                                                    // Stored first, then the label is re-derived from
                                                    // the stored value using the same 1-means-male
                                                    // mapping as initViews.
                                                    SpUtils.put(ModifyUserInfoActivity.this, "user_sex_key", sex);

                                                    // 修改性别
                                                    mTv_sex.setText(
                                                            Integer.valueOf(SpUtils.get(
                                                                    ModifyUserInfoActivity.this,
                                                                    "user_sex_key", 1).toString()) == 1 ?
                                                                    getResources().getString(R.string.male) :
                                                                    getResources().getString(R.string.female));
                                                    break;
                                            }
                                            break;
                                        default:
                                            // For any non-1 status the server's message is shown
                                            // and nothing stored is changed.
                                            String message = response.getString("message");
                                            // 错误处理
                                            ToastUtils.showToast(ModifyUserInfoActivity.this, message);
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
                                ToastUtils.showToast(ModifyUserInfoActivity.this, VolleyErrorHelper.getMessage(error, ModifyUserInfoActivity.this));
                            }
                        }, params
                ),
                TAG
        );
    }

    /**
     * Case 1 sets the window to half alpha. Case 2 restores full alpha and sets dimAmount to zero.
     * Any other value reapplies the attributes unchanged.
     */
    private void setActivityBgDarkOrLight(int operateType) {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        switch (operateType) {
            case 1:
                // 变暗
                params.alpha = 0.5f;
                break;
            case 2:
                // 变亮
                params.alpha = 1.0f;
                params.dimAmount = 0.0f;
                break;
        }

        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The popup is shown first and the window dimmed after; the popup's dismiss listener
            // later reverses the dimming.
            case R.id.ly_modifyuserinfoActivity_icon:
                initSelectPicPopupWindow();
                setActivityBgDarkOrLight(1);
                break;
            case R.id.img_modifyuserinfoActivity_icon:
                // Tapping the avatar image itself, rather than its row, opens a full view of the
                // stored avatar URL.
                Intent picIntent = new Intent(ModifyUserInfoActivity.this, ViewImageActivity.class);
                picIntent.putExtra("picUrl", SpUtils.get(ModifyUserInfoActivity.this, "user_icon_key", "").toString());
                startActivity(picIntent);
                break;
            case R.id.ly_modifyuserinfoActivity_nick:
                Intent intent = new Intent(ModifyUserInfoActivity.this, ModifyNickActivity.class);
                // The request code sends the result to onActivityResult, which refreshes the
                // nickname label.
                startActivityForResult(intent, ResPonseCodeConstant.REQUEST_CODE_MODIFY_NICK);
                break;
            case R.id.ly_modifyuserinfoActivity_sex:
                initModifySexPopupWindow();
                setActivityBgDarkOrLight(1);
                break;
            case R.id.ly_modifyuserinfoActivity_admo:
                Intent intent_admo = new Intent(ModifyUserInfoActivity.this, ModifyAdmonishActivity.class);
                startActivityForResult(intent_admo, ResPonseCodeConstant.REQUEST_CODE_MODIFY_ADMONISH);
                break;
            case R.id.img_common_head_back:
            case R.id.tv_common_head_back:
                finish();
                break;
            case R.id.rl_popupwindow_male:
                mSexPopupWindow.dismiss();

                // A request is made only when the choice differs from the stored value, compared
                // as the string "0" or "1". Since the default is 1, picking male with nothing
                // stored sends nothing.
                if ((SpUtils.get(ModifyUserInfoActivity.this, "user_sex_key", 1)).toString().equals("0")) {
                    createLoadingDialog();
                    modifyUserInfo(3, 1);
                }
                break;
            case R.id.rl_popupwindow_female:
                mSexPopupWindow.dismiss();

                // Mirror of the male case: the request is sent only when the stored value reads
                // "1".
                if ((SpUtils.get(ModifyUserInfoActivity.this, "user_sex_key", 1)).toString().equals("1")) {
                    createLoadingDialog();
                    modifyUserInfo(3, 0);
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled camera, pick, crop or edit screen leaves the
        // popup and labels untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ResPonseCodeConstant.REQUEST_CODE_FROM_CAMERA:
                    // Camera and gallery results are delegated to the popup, with the flag passed
                    // as false.
                    this.mSelectPicPopupWindow.onActivityResult(requestCode, resultCode, data, false);
                    break;
                case Crop.REQUEST_PICK:
                    mSelectPicPopupWindow.onActivityResult(requestCode, resultCode, data, false);
                    break;
                // 剪切相片
                case Crop.REQUEST_CROP:
                    // The dialog opened here is closed either by the upload listener's failure
                    // branch or by modifyUserInfo's callbacks.
                    createLoadingDialog();
                    // The path returned by ImageUtils.getSaveImage for the cropped temp file
                    // "user_icon.png" is the file that gets uploaded.
                    mFilePath = ImageUtils.getSaveImage(TuobaConstant.CROP_PIC_TEMP_PATH + "user_icon.png", TuobaConstant.SAVE_USER_ICON);
                    // The class-name tag passed here is the one the upload listener checks; the
                    // number 2 is passed through as it stands.
                    mSelectPicPopupWindow.toUploadFile(mFilePath, ModifyUserInfoActivity.class.getSimpleName(), 2);
                    break;
                // 修改昵称
                case ResPonseCodeConstant.REQUEST_CODE_MODIFY_NICK:
                    // The label is re-read from stored preferences rather than taken from the
                    // returned intent.
                    mTv_nick.setText(SpUtils.get(this, "user_nick_key", "").toString());
                    break;

                // 修改宣言
                case ResPonseCodeConstant.REQUEST_CODE_MODIFY_ADMONISH:
                    // Re-read from preferences with an empty-string fallback, unlike the default
                    // target text used in initViews.
                    mTv_MyTarget.setText(SpUtils.get(this, "useradmonish_key", "").toString());
                    break;
            }
        }
    }
}
